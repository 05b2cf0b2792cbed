package utils;

import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files: pictures and videos on external storage, and PIC_FILE_NOSD,
 * which exists even without an SD card.
 */
public class Constants {

    /** The app's files directory; TripTogetherApplication sets it in onCreate. */
    public static String PIC_FILE_NOSD;

    /** The picture directory, created if needed; no trailing separator. */
    public static String getPicPath() {
        return makeDir(basePath() + "/pic");
    }

    /** The video directory, created if needed; no trailing separator. */
    public static String getVideoPath() {
        return makeDir(basePath() + "/video");
    }

    private static String basePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/triptogether";
    }

    private static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return path;
    }
}
