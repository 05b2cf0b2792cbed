/*
 * Stores the latest position in shared preferences as three strings: latitude, longitude and a
 * millisecond timestamp. Both public overloads funnel into save, so a Baidu result and an Android
 * Location land under the same keys.
 */
package location;

import android.content.Context;
import android.location.Location;

import com.baidu.location.BDLocation;

import utils.SharedPreferencesUtils;

/**
 * 保存最近一次定位结果
 */
public class LocationCommon {

    private static final String KEY_LAT = "location_lat";
    private static final String KEY_LNG = "location_lng";
    private static final String KEY_TIME = "location_time";

    public static void saveLocationData(Context context, BDLocation location) {
        // A BDLocation carries no fix time here, so the time of saving is kept.
        save(context, location.getLatitude(), location.getLongitude(), System.currentTimeMillis());
    }

    public static void saveLocationData(Context context, Location location) {
        // Location.getTime is the fix time in milliseconds since the epoch.
        save(context, location.getLatitude(), location.getLongitude(), location.getTime());
    }

    private static void save(Context context, double lat, double lng, long time) {
        // Each number is written as text through String.valueOf, so readers have to parse it back.
        SharedPreferencesUtils.setValues(context, KEY_LAT, String.valueOf(lat));
        SharedPreferencesUtils.setValues(context, KEY_LNG, String.valueOf(lng));
        SharedPreferencesUtils.setValues(context, KEY_TIME, String.valueOf(time));
    }
}
