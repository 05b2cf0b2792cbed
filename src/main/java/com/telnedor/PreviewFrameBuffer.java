package com.telnedor;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import bean.RGBFrame;

/**
 * Static pool of converted preview frames. The camera thread takes a free frame, fills it and adds
 * it to ARGBList; the GL thread draws the oldest queued frame and removes it, which frees it.
 */
public class PreviewFrameBuffer {

    /**
     * Frames waiting to be drawn, oldest first. A frame in this list is in use.
     */
    public static List<RGBFrame> ARGBList = Collections.synchronizedList(new ArrayList<RGBFrame>());

    private static final List<RGBFrame> frames = new ArrayList<RGBFrame>();
    private static int frameWidth = 0;
    private static int frameHeight = 0;

    /**
     * Makes count frames of w*h pixels, each an array-backed IntBuffer. The pool is kept as it is
     * when the size and count are unchanged.
     */
    public static void initRGBBuffer(int count, int w, int h) {
        synchronized (ARGBList) {
            if (w == frameWidth && h == frameHeight && frames.size() == count) {
                return;
            }
            ARGBList.clear();
            frames.clear();
            for (int i = 0; i < count; i++) {
                RGBFrame frame = new RGBFrame();
                frame.rgbBuffer = IntBuffer.allocate(w * h);
                frames.add(frame);
            }
            frameWidth = w;
            frameHeight = h;
        }
    }

    /**
     * Returns a frame that is not queued in ARGBList, or null when every frame is queued.
     */
    public static RGBFrame getRGBFrameSimple() {
        synchronized (ARGBList) {
            for (RGBFrame frame : frames) {
                if (!ARGBList.contains(frame)) {
                    return frame;
                }
            }
            return null;
        }
    }

    public static int getFrameWidth() {
        return frameWidth;
    }

    public static int getFrameHeight() {
        return frameHeight;
    }

    /**
     * Drops every frame and the queue.
     */
    public static void realeseFrame() {
        synchronized (ARGBList) {
            ARGBList.clear();
            frames.clear();
            frameWidth = 0;
            frameHeight = 0;
        }
    }
}
