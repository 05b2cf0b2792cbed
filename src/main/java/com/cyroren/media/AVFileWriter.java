package com.cyroren.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes TaskThread's samples to an MP4 file: video frames (4 bytes per pixel, B, G, R, A) are
 * converted to YUV 4:2:0 and encoded to H.264, PCM blocks are encoded to AAC, both with MediaCodec,
 * and the two streams are muxed with MediaMuxer. Used on TaskThread's worker thread only.
 *
 * The muxer starts once the format of every stream that will be written is known. Encoded samples
 * that come before are kept and written after the start. Audio that has not begun when the video
 * has run for a second is taken to be absent (TaskThread.setAudio(false)), and the file is
 * written with video alone.
 */
public class AVFileWriter {

    private static final String TAG = "AVFileWriter";

    private static final int STREAM_AUDIO = 1;
    private static final int STREAM_VIDEO = 2;

    private static final long TIMEOUT_US = 10000;

    private VideoMediaType inputVideoType;
    private VideoMediaType outputVideoType;
    private AudioMediaType inputAudioType;
    private AudioMediaType outputAudioType;
    private int audioBitrate = 96000;
    private int videoBitrate = 2000000;

    private MediaMuxer muxer;
    private boolean muxerStarted = false;
    private Stream video;
    private Stream audio;
    private int videoColorFormat;
    private byte[] yuvFrame;
    private int videoFramesFed = 0;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private final List<PendingSample> pending = new ArrayList<PendingSample>();

    /**
     * One encoder and its track in the muxer.
     */
    private static class Stream {
        MediaCodec codec;
        MediaFormat format;
        int track = -1;
        boolean fed = false;
    }

    /**
     * An encoded sample kept until the muxer starts.
     */
    private static class PendingSample {
        Stream stream;
        byte[] data;
        long ptsUs;
        int flags;
    }

    public int initialize() {
        muxerStarted = false;
        videoFramesFed = 0;
        pending.clear();
        return 0;
    }

    public void setInputVideoMediaType(VideoMediaType type) {
        inputVideoType = type;
    }

    public void setOutputVideoMediaType(VideoMediaType type) {
        outputVideoType = type;
    }

    public void setInputAudioMediaType(AudioMediaType type) {
        inputAudioType = type;
    }

    public void setOutputAudioMediaType(AudioMediaType type) {
        outputAudioType = type;
    }

    public void setAudioBitrate(int bitrate) {
        audioBitrate = bitrate;
    }

    public void setVideoBitrate(int bitrate) {
        videoBitrate = bitrate;
    }

    /**
     * Opens the MP4 file and starts an encoder for each stream whose types are set. Returns 0, or
     * -1 when the file or an encoder cannot be opened.
     */
    public int createFile(String path) {
        try {
            File parent = new File(path).getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            if (inputVideoType != null && outputVideoType != null) {
                video = new Stream();
                video.codec = createVideoEncoder();
                yuvFrame = new byte[inputVideoType.getWidth() * inputVideoType.getHeight() * 3 / 2];
            }
            if (inputAudioType != null && outputAudioType != null) {
                audio = new Stream();
                audio.codec = createAudioEncoder();
            }
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "createFile " + path + ": " + e.getMessage());
            return -1;
        } catch (RuntimeException e) {
            Log.e(TAG, "createFile " + path + ": " + e.getMessage());
            return -1;
        }
    }

    private MediaCodec createVideoEncoder() throws IOException {
        String mime = MediaFormat.MIMETYPE_VIDEO_AVC;
        // Take the first H.264 encoder that accepts a YUV 4:2:0 buffer layout we can write.
        String name = null;
        videoColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder() || !supports(info, mime)) {
                continue;
            }
            int[] formats = info.getCapabilitiesForType(mime).colorFormats;
            if (contains(formats, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                videoColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
            } else if (contains(formats, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar)) {
                videoColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
            } else if (contains(formats, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)) {
                // Flexible buffers of the platform's software encoders are laid out planar.
                videoColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
            } else {
                continue;
            }
            name = info.getName();
            break;
        }
        MediaCodec codec = name != null ? MediaCodec.createByCodecName(name) : MediaCodec.createEncoderByType(mime);

        MediaFormat format = MediaFormat.createVideoFormat(mime, outputVideoType.getWidth(), outputVideoType.getHeight());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, videoColorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, videoBitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(outputVideoType.getFrameRate()));
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        return codec;
    }

    private MediaCodec createAudioEncoder() throws IOException {
        String mime = MediaFormat.MIMETYPE_AUDIO_AAC;
        MediaCodec codec = MediaCodec.createEncoderByType(mime);
        MediaFormat format = MediaFormat.createAudioFormat(mime, outputAudioType.getSampleRate(), outputAudioType.getChannels());
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        return codec;
    }

    private static boolean supports(MediaCodecInfo info, String mime) {
        for (String type : info.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mime)) {
                return true;
            }
        }
        return false;
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Encodes one sample: stream 2 is one video frame, stream 1 one block of PCM. Returns 0, or -1
     * when the stream is not written.
     */
    public int writeSample(int stream, long ptsUs, long durationUs, byte[] data, int len) {
        if (stream == STREAM_VIDEO && video != null) {
            toYuv(data, inputVideoType.getWidth(), inputVideoType.getHeight());
            feed(video, yuvFrame, yuvFrame.length, ptsUs, 0);
            videoFramesFed++;
            return 0;
        }
        if (stream == STREAM_AUDIO && audio != null) {
            if (muxerStarted && audio.track < 0) {
                // The file was started without sound.
                return -1;
            }
            int bytesPerFrame = inputAudioType.getChannels() * inputAudioType.getBitsPerSample() / 8;
            feed(audio, data, len, ptsUs, bytesPerFrame);
            return 0;
        }
        return -1;
    }

    /**
     * Queues len bytes of data to the stream's encoder, in as many input buffers as they need.
     * For audio (bytesPerFrame > 0) each buffer gets the time of its first PCM frame.
     */
    private void feed(Stream s, byte[] data, int len, long ptsUs, int bytesPerFrame) {
        s.fed = true;
        int offset = 0;
        while (offset < len) {
            int index = s.codec.dequeueInputBuffer(TIMEOUT_US);
            if (index < 0) {
                drain(s, false);
                continue;
            }
            ByteBuffer in = s.codec.getInputBuffer(index);
            in.clear();
            int size = Math.min(in.remaining(), len - offset);
            in.put(data, offset, size);
            long pts = ptsUs;
            if (bytesPerFrame > 0) {
                pts += (long) (offset / bytesPerFrame) * 1000000L / inputAudioType.getSampleRate();
            }
            s.codec.queueInputBuffer(index, 0, size, pts, 0);
            offset += size;
            drain(s, false);
        }
    }

    /**
     * Takes the encoder's output. With endOfStream it waits until the encoder reports the end.
     */
    private void drain(Stream s, boolean endOfStream) {
        while (true) {
            int index = s.codec.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                s.format = s.codec.getOutputFormat();
                startMuxerIfReady(false);
            } else if (index >= 0) {
                ByteBuffer out = s.codec.getOutputBuffer(index);
                boolean config = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Codec config is in the track format already.
                if (!config && bufferInfo.size > 0) {
                    out.position(bufferInfo.offset);
                    out.limit(bufferInfo.offset + bufferInfo.size);
                    writeEncoded(s, out, bufferInfo);
                }
                s.codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void writeEncoded(Stream s, ByteBuffer out, MediaCodec.BufferInfo info) {
        if (muxerStarted) {
            if (s.track >= 0) {
                muxer.writeSampleData(s.track, out, info);
            }
            return;
        }
        PendingSample sample = new PendingSample();
        sample.stream = s;
        sample.data = new byte[info.size];
        out.get(sample.data);
        sample.ptsUs = info.presentationTimeUs;
        sample.flags = info.flags;
        pending.add(sample);
        startMuxerIfReady(false);
    }

    /**
     * Starts the muxer when the formats are known: the video's, and the audio's unless no audio
     * came during the first second of video. On closing, starts it with whatever has a format.
     */
    private void startMuxerIfReady(boolean closing) {
        if (muxerStarted) {
            return;
        }
        boolean videoReady = video == null || video.format != null;
        boolean audioReady = audio == null || audio.format != null
                || (video != null && !audio.fed
                && videoFramesFed >= Math.max(1, Math.round(inputVideoType.getFrameRate())));
        if (!closing && !(videoReady && audioReady)) {
            return;
        }
        if (video != null && video.format != null && video.fed) {
            video.track = muxer.addTrack(video.format);
        }
        if (audio != null && audio.format != null && audio.fed) {
            audio.track = muxer.addTrack(audio.format);
        }
        if ((video == null || video.track < 0) && (audio == null || audio.track < 0)) {
            // Nothing was recorded.
            pending.clear();
            return;
        }
        muxer.start();
        muxerStarted = true;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (PendingSample sample : pending) {
            if (sample.stream.track < 0) {
                continue;
            }
            info.set(0, sample.data.length, sample.ptsUs, sample.flags);
            muxer.writeSampleData(sample.stream.track, ByteBuffer.wrap(sample.data), info);
        }
        pending.clear();
    }

    /**
     * Ends both encoders, writes what they still hold and finishes the file. Returns 0, or -1 when
     * nothing was written.
     */
    public int closeFile() {
        if (muxer == null) {
            return -1;
        }
        if (video != null) {
            endStream(video);
        }
        if (audio != null && audio.fed && (!muxerStarted || audio.track >= 0)) {
            endStream(audio);
        }
        startMuxerIfReady(true);
        int ret = -1;
        if (muxerStarted) {
            muxer.stop();
            muxerStarted = false;
            ret = 0;
        }
        muxer.release();
        muxer = null;
        return ret;
    }

    private void endStream(Stream s) {
        int index;
        while ((index = s.codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
            drain(s, false);
        }
        s.codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(s, true);
    }

    /**
     * Frees the encoders and the muxer.
     */
    public void release() {
        if (video != null) {
            video.codec.stop();
            video.codec.release();
            video = null;
        }
        if (audio != null) {
            audio.codec.stop();
            audio.codec.release();
            audio = null;
        }
        if (muxer != null) {
            muxer.release();
            muxer = null;
        }
        muxerStarted = false;
        pending.clear();
    }

    /**
     * Converts a B, G, R, A frame to the encoder's YUV 4:2:0 layout (BT.601, video range) in
     * yuvFrame. Chroma comes from the top left pixel of each 2x2 block.
     */
    private void toYuv(byte[] bgra, int width, int height) {
        int frameSize = width * height;
        boolean semiPlanar = videoColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
        int uIndex = frameSize;
        int vIndex = semiPlanar ? frameSize + 1 : frameSize + frameSize / 4;
        int chromaStep = semiPlanar ? 2 : 1;
        int yIndex = 0;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int k = (j * width + i) * 4;
                int b = bgra[k] & 0xff;
                int g = bgra[k + 1] & 0xff;
                int r = bgra[k + 2] & 0xff;
                yuvFrame[yIndex++] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    yuvFrame[uIndex] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuvFrame[vIndex] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    uIndex += chromaStep;
                    vIndex += chromaStep;
                }
            }
        }
    }
}
