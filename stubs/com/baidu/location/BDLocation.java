/*
 * Stand-in for the Baidu location SDK (com.baidu.location): one location result. getLocType()
 * is 61 (GPS) or 161 (network) for a fix from the stand-in LocationClient; other codes are
 * failures.
 */
package com.baidu.location;

public class BDLocation {

    private double latitude;
    private double longitude;
    private int locType;

    public BDLocation() {
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getLocType() {
        return locType;
    }

    public void setLocType(int locType) {
        this.locType = locType;
    }
}
