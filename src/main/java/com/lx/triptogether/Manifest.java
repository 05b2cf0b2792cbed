/*
 * Holds the app's custom permission name as a string constant.
 */
package com.lx.triptogether;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.lx.triptogether.permission.JPUSH_MESSAGE";
    }
}
