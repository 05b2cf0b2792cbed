/*
 * Stand-in for Google Play services (com.google.android.gms.common): the result handed to
 * OnConnectionFailedListener. The stand-in LocationClient always connects, so none is made.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
