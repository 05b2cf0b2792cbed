/*
 * Holds one stateless static formula; callers pass Baidu latitude and longitude and get a Maps
 * LatLng back.
 */
package map.core;

import com.google.android.gms.maps.model.LatLng;

/**
 * 坐标转换
 */
public class CoordinateTransform {

    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * 百度坐标(BD-09)转火星坐标(GCJ-02)
     */
    public static LatLng bd_decrypt(double bdLat, double bdLng) {
        double x = bdLng - 0.0065;
        double y = bdLat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        // The corrected radius z and angle theta become latitude through sine and longitude
        // through cosine.
        return new LatLng(z * Math.sin(theta), z * Math.cos(theta));
    }
}
