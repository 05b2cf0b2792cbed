package com.lx.triptogether;

import android.app.Application;
import android.graphics.Bitmap;

import com.mapbox.mapboxsdk.MapboxAccountManager;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.youzan.sdk.YouzanSDK;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.im.android.api.JMessageClient;
import cn.sharesdk.framework.ShareSDK;
import renmerix.WLanLoginCacheController;
import utils.Constants;

/**
 * The application: the Context every screen reaches through getInstance(), the set-up of the
 * image loader and the outside SDKs, and the Wi-Fi controller the Wi-Fi screens share.
 */
public class TripTogetherApplication extends Application {

    private static final String YOUZAN_USER_AGENT = "kdtUnion_YOUR_UA";

    private static TripTogetherApplication instance;

    private WLanLoginCacheController mWLanController;

    public static TripTogetherApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        Constants.PIC_FILE_NOSD = getFilesDir().getAbsolutePath();
        Constants.getPicPath();
        Constants.getVideoPath();

        initImageLoader();
        JPushInterface.init(this);
        JMessageClient.init(this);
        ShareSDK.initSDK(this);
        YouzanSDK.init(this, YOUZAN_USER_AGENT);
        MapboxAccountManager.start(this, getString(R.string.access_token));
    }

    /**
     * Images are cached in memory and on disk, also when a caller passes no options.
     */
    private void initImageLoader() {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCache(new LruMemoryCache(4 * 1024 * 1024))
                .diskCacheSize(50 * 1024 * 1024)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * The one Wi-Fi controller of the app, built on first use; screens set their own handler on
     * it.
     */
    public WLanLoginCacheController getWLanController() {
        if (mWLanController == null) {
            mWLanController = new WLanLoginCacheController(this);
        }
        return mWLanController;
    }
}
