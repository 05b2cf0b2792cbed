/*
 * Holds one audio or video sample's data and timing for recording.
 */
package com.cyroren.media;

public class SampleInfo {
    public long present;
    public byte[] data;
    public int size;
    public long duration;
    public long systime;
    public int actualLength = 0;
}
