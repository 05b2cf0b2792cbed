/*
 * Holds fixed recording settings and builds output paths for the recorder: 44100 Hz stereo audio
 * at 2 bytes per sample, a maximum time of 15, and the encoder format and bitrates.
 */
package com.cyroren.media;

import android.util.Log;

import java.io.File;

import utils.Constants;

public class VideoHelper {
    private static final int max_time = 15;
    public static final int mSampleRate = 44100;
    public static final int mPcmByteCount = 2;
    public static final int mChannelCount = 2;
    /**
     * Timestamp ticks per second; TaskThread uses it for the default frame duration.
     */
    public static int AV_TIME_BASE = 1000000;

    public VideoHelper() {
    }

    public static int getMaxTime() {
        return max_time;
    }

    public static int getNewVideoFps() {
        return 10;
    }

    public static int getOutputVideoFormat() {
        return 101;
    }

    public static int getOutputVideoBitrate() {
        return 2000000;
    }

    public static int getOutputAudioBitrate() {
        return 96000;
    }

    /**
     * The name becomes the video path plus separator, name and .mp4. The same name always gives
     * the same path, and a null name gives null.mp4.
     */
    public static String createNewPath(String videoname) {
        File file = new File(Constants.getVideoPath() + File.separator + videoname + ".mp4");
        Log.i("VideoHelper---->",file.getPath());
        return file.getPath();
    }
}
