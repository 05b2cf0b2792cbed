package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in for GPUImage's native helper (gpuimage-library 1.4.0 ships it only as an Android .so):
 * the one conversion the app uses, done in Java. Converts an NV21 preview frame into one opaque
 * 0xFFRRGGBB int per pixel, row-major. Like the native code, it reads the first byte of each
 * chroma pair as the blue difference (U) and the second as the red difference (V). Nothing is
 * allocated per call.
 */
public class GPUImageNativeLibrary {

    public static void YUVtoRBGA(byte[] yuv, int width, int height, int[] out) {
        int frameSize = width * height;
        for (int j = 0; j < height; j++) {
            int yp = j * width;
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = (0xff & yuv[yp]) - 16;
                if (y < 0) {
                    y = 0;
                }
                if ((i & 1) == 0) {
                    u = (0xff & yuv[uvp++]) - 128;
                    v = (0xff & yuv[uvp++]) - 128;
                }
                // BT.601 with 10-bit fixed point coefficients.
                int y1192 = 1192 * y;
                int r = y1192 + 1634 * v;
                int g = y1192 - 833 * v - 400 * u;
                int b = y1192 + 2066 * u;

                if (r < 0) {
                    r = 0;
                } else if (r > 262143) {
                    r = 262143;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 262143) {
                    g = 262143;
                }
                if (b < 0) {
                    b = 0;
                } else if (b > 262143) {
                    b = 262143;
                }

                out[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }
}
