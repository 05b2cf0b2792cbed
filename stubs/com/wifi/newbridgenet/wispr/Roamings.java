// Stand-in for the WISPr hotspot sign-in SDK's client interface; impl.AuthWiFi implements it.
package com.wifi.newbridgenet.wispr;

public interface Roamings {
}
