package com.cyroren.media;

/**
 * Video stream description for AVFileWriter. Type 0 is the raw input (4 bytes per pixel in B, G,
 * R, A order, as RecorderImpl.newTranslate writes it); VideoHelper.getOutputVideoFormat() (101) is
 * the encoded output, H.264.
 */
public class VideoMediaType {

    private int width;
    private int height;
    private float frameRate;
    private int type;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public float getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(float frameRate) {
        this.frameRate = frameRate;
    }

    public void setType(int type) {
        this.type = type;
    }
}
