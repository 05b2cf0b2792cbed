package location;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

/**
 * 百度定位控制类: starts locating when created and reports each result to the LocationCallBack
 * on the main thread, in BD-09 coordinates (bd09ll).
 */
public class BaiduLocationController {

    private static final String TAG = "BaiduLocationController";

    /** start(2) retries allowed in a row before the controller gives up until start(1). */
    private static final int MAX_RETRIES = 3;

    private final LocationClient locationClient;
    private final LocationCallBack locationCallBack;
    private int retries;
    private final BDLocationListener listener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            int type = location.getLocType();
            // 61 GPS, 161 network, 66 offline, 65 cache
            if (type == 61 || type == 161 || type == 66 || type == 65) {
                retries = 0;
                locationCallBack.locationSuccess(location);
            } else {
                Log.w(TAG, "location failed, loc type " + type);
                locationCallBack.locationFail(location);
            }
        }
    };

    public BaiduLocationController(Context context, LocationCallBack locationCallBack) {
        this.locationCallBack = locationCallBack;
        locationClient = new LocationClient(context.getApplicationContext());
        LocationClientOption option = new LocationClientOption();
        option.setCoorType("bd09ll");
        locationClient.setLocOption(option);
        locationClient.registerLocationListener(listener);
        locationClient.start();
    }

    /**
     * 重新定位
     *
     * @param mode 1 = the user asked to locate again, 2 = retry after a failure
     */
    public void start(int mode) {
        if (mode == 2) {
            if (retries >= MAX_RETRIES) {
                Log.w(TAG, "giving up after " + retries + " retries");
                return;
            }
            retries++;
        } else {
            retries = 0;
        }
        // stop() may have dropped the listener: register it once again before restarting.
        locationClient.stop();
        locationClient.unRegisterLocationListener(listener);
        locationClient.registerLocationListener(listener);
        locationClient.start();
    }

    public void stop() {
        locationClient.unRegisterLocationListener(listener);
        locationClient.stop();
    }
}
