/*
 * Stand-in for the Baidu location SDK (com.baidu.location): the options of a LocationClient.
 * Only the coordinate type is kept: "bd09ll" gives BD-09 results, anything else GCJ-02 (the
 * SDK's default).
 */
package com.baidu.location;

public class LocationClientOption {

    String coorType = "gcj02";

    public LocationClientOption() {
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }
}
