package com.cyroren.media;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks the camera preview size. TaskThread crops a fixed 640x480 input, so 640x480 is taken when
 * the camera offers it; otherwise the 4:3 landscape size nearest to it in area.
 */
public class CamParaUtil {

    private static final int WIDTH = 640;
    private static final int HEIGHT = 480;

    private static CamParaUtil instance;

    private CamParaUtil() {
    }

    public static synchronized CamParaUtil getInstance() {
        if (instance == null) {
            instance = new CamParaUtil();
        }
        return instance;
    }

    public Camera.Size getPropPreviewSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        for (Camera.Size size : sizes) {
            if (size.width == WIDTH && size.height == HEIGHT) {
                return size;
            }
            if (size.width * 3 == size.height * 4) {
                if (best == null || Math.abs(size.width * size.height - WIDTH * HEIGHT)
                        < Math.abs(best.width * best.height - WIDTH * HEIGHT)) {
                    best = size;
                }
            }
        }
        return best != null ? best : sizes.get(0);
    }
}
