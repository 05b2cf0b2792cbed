package com.cyroren.media;

/**
 * Audio stream description for AVFileWriter. Type 0 is the raw input (16-bit PCM from
 * AudioThread); type 1 is the encoded output, AAC.
 */
public class AudioMediaType {

    private int bitsPerSample;
    private int channels;
    private int sampleRate;
    private int type;

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setType(int type) {
        this.type = type;
    }
}
