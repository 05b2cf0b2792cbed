package location;

import com.baidu.location.BDLocation;

/**
 * Results of BaiduLocationController, on the main thread. A success carries BD-09 coordinates.
 */
public abstract class LocationCallBack {

    public abstract void locationSuccess(BDLocation location);

    public abstract void locationFail(BDLocation location);
}
