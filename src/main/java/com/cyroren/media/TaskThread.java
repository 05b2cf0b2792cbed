/*
 * Runs one worker thread that turns queued start, frame, audio, stop and cancel tasks into calls
 * on an AVFileWriter that produces one media file. Producers call getSampleForUse for a buffer,
 * fill it and pass it to addTask. For frames, addTask converts the camera image into the sample
 * under the task-list lock before queuing it. run polls the list, takes tasks head first and keeps
 * the writer and timestamp state in locals, so a start task must come before any stop or cancel.
 * Frame samples go back to the pool after run handles them; stop and cancel close the file and end
 * the thread.
 */
package com.cyroren.media;

import android.hardware.Camera;
import android.util.Log;

import java.io.File;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.LinkedList;

import utils.Methodstatic;

public class TaskThread extends Thread {
    private TaskThreadObserver mObserver;
    /**
     * Pending tasks, head first. The list is also the lock that serializes addTask's conversion
     * work, clearTask and run's removal.
     */
    private LinkedList<TaskThread.Task> mTaskList = new LinkedList();
    private Camera.Size mPreviewSize;
    private float mFps;
    private int mSampleRate;
    private int mPcmByteCount;
    private int mChannelCount;
    private String mFileName;
    private boolean mSupportVideo = true;
    /**
     * Reusable sample buffers with their own lock, because producers take from the pool while the
     * worker thread returns frames to it.
     */
    private LinkedList<SampleInfo> mSamplePool = new LinkedList();
    private static final int POOL_SIZE = 16;
    /**
     * Scratch buffers for frame conversion, sized from the preview height. At height 480 they hold
     * 230,400 ints for the square crop and its rotation, and 921,600 bytes for the converted
     * pixels, which equals a pool sample's 1440*640 bytes.
     */
    private int[] rotationBuffer;
    private IntBuffer croppedBuffer;
    private byte[] rgb24Buffer;
    public volatile int state = 0;
    /**
     * When false, audio tasks are still dequeued but nothing is written for them; setAudio changes
     * it.
     */
    public boolean audio = true;

    /**
     * Task type codes checked by run; a task with any other value is dequeued and ignored.
     */
    public static final int task_start = 0;
    public static final int task_addframe = 1;
    public static final int task_addAudio = 2;
    public static final int task_stop = 3;
    public static final int task_cancel = 4;

    public void setAudio(boolean aud)
    {
        audio = aud;
    }

    public TaskThread(TaskThreadObserver aObserver, Camera.Size aSize, float fps, int nSampleRate, int nPcmByteCount, int nChannel, String file, boolean bsupportVideo) {
        this.mObserver = aObserver;
        this.mPreviewSize = aSize;
        this.mFps = fps;
        this.mSampleRate = nSampleRate;
        this.mPcmByteCount = nPcmByteCount;
        this.mChannelCount = nChannel;
        this.mFileName = file;
        this.mSupportVideo = bsupportVideo;
        // The pool is filled before the thread runs, so the first 16 getSampleForUse calls
        // allocate nothing.
        this.initSamplePool(POOL_SIZE);
        if (this.rotationBuffer == null) {
            this.rotationBuffer = new int[this.mPreviewSize.height*this.mPreviewSize.height];
        }
        if (this.croppedBuffer == null) {
            this.croppedBuffer = IntBuffer.allocate(this.mPreviewSize.height*this.mPreviewSize.height);
        }
        if (this.rgb24Buffer == null) {
            this.rgb24Buffer = new byte[this.mPreviewSize.height*this.mPreviewSize.height*4];
        }
    }

    /**
     * Adds count new samples of 921,600 bytes each (1440*640) with zero length, and always returns
     * 0.
     */
    public int initSamplePool(int count) {
        Log.i("simList", "===init");
        for (int i=0; i<count; i++) {
            SampleInfo s = new SampleInfo();
            s.size = 1440*640;
            s.actualLength = 0;
            s.data = new byte[s.size];
            this.mSamplePool.add(s);
        }
        return 0;
    }

    /**
     * Nulls the data of each pooled sample before clearing the pool, so those arrays can be
     * collected; run calls this on stop.
     */
    public void releaseSamplePool() {
        synchronized(this.mSamplePool) {
            for (int i=0; i<this.mSamplePool.size(); i++) {
                mSamplePool.get(i).data = null;
            }
            mSamplePool.clear();
        }
    }



    /**
     * Zeroes the length and timing fields before pooling the sample, so a reused sample carries no
     * values from its last frame; the data bytes are left as they were.
     */
    public void recyleSample(SampleInfo s) {
        Log.i("simRecyle", "===recycle" + this.mSamplePool.size());
        s.actualLength = 0;
        s.systime = 0;
        s.duration = 0;
        s.present = 0;
        synchronized(this.mSamplePool) {
            this.mSamplePool.add(s);
        }
    }

    /**
     * Hands out the pool's first sample. When the pool is empty it first grows by 8 new samples,
     * so it never returns null.
     */
    public SampleInfo getSampleForUse() {
        synchronized(this.mSamplePool) {
            if (this.mSamplePool.size() <= 0) {
                Log.i("SampleInfo", "===get" + this.mSamplePool.size());
                for (int i=0; i<8; i++) {
                    SampleInfo s = new SampleInfo();
                    s.size = 1440*640;
                    s.actualLength = 0;
                    s.data = new byte[s.size];
                    this.mSamplePool.add(s);
                }
            }
            else {
                Log.i("SampleInfo", "===ger" + this.mSamplePool.size());
            }
            SampleInfo s = mSamplePool.get(0);
            mSamplePool.remove(0);
            return s;
        }
    }

    /**
     * Queues a task of type aType with aArg. When yv12 is given, it must be an array-backed
     * IntBuffer holding a 640 by 480 frame, and aArg must be a SampleInfo whose data receives the
     * converted 480 by 480 image before queuing.
     */
    public void addTask(int aType, Object aArg, int cameraId, Buffer yv12) {
        // The whole conversion runs inside the lock because the crop, rotation and output buffers
        // are shared fields reused by every frame.
        synchronized(this.mTaskList) {
            TaskThread.Task t = new TaskThread.Task();
            t.type = aType;

            if(yv12!=null){
                long start = System.currentTimeMillis();

                // The frame is cropped to 480 by 480, mirrored only for the front camera, rotated,
                // then converted into rgb24Buffer. These sizes are fixed and are not taken from
                // mPreviewSize.
                Methodstatic.crop(((IntBuffer)yv12).array(), 640, 480,croppedBuffer.array());
                if(cameraId==Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    Methodstatic.mirrorImage(croppedBuffer.array(), 480, 480);
                }

                Methodstatic.rotateImage(croppedBuffer.array(), rotationBuffer, 480, 480);

                Methodstatic.newTranslate(rotationBuffer, rgb24Buffer, 480, 480);
                // Copies rgb24Buffer.length bytes, 921,600 at preview height 480, which fits a
                // pool sample of 1440*640 bytes.
                System.arraycopy(rgb24Buffer, 0, ((SampleInfo) aArg).data, 0, rgb24Buffer.length);
                Log.i("transEnd--",""+(System.currentTimeMillis()-start));
            }

            t.arg = aArg;
            this.mTaskList.add(t);
            this.mTaskList.notifyAll();
        }
    }

    /**
     * Drops queued tasks without recycling their samples.
     */
    public void clearTask() {
        synchronized(this.mTaskList) {
            this.mTaskList.clear();
        }
    }

    /**
     * One queued job: type is a task_* code, and arg is the SampleInfo for frame and audio tasks.
     */
    public class Task {
        int type;
        Object arg;
    }

    public interface TaskThreadObserver {
        /**
         * Called on the worker thread after a stop task has closed the file and freed the pool.
         */
        void onComplete();
        /**
         * The output file could not be created; the thread has ended without writing it.
         */
        void onError(int code);
    }

    public void run() {
        // Sets the calling thread's Linux nice value to -4, a higher priority than the default 0;
        // run executes on this thread.
        android.os.Process.setThreadPriority(-4);
        AVFileWriter writer = null;
        long last_frame_pts = 0L;
        long begin_time = 0L;

        while(true) {
            // Polls every 1 ms instead of waiting on the list.
            while(this.mTaskList.size() == 0) {
                try {
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            TaskThread.Task task;
            // Checked again under the lock because clearTask may empty the list between the poll
            // and this point.
            synchronized(this.mTaskList) {
                if (this.mTaskList.size() == 0) {
                    continue;
                }
                task = this.mTaskList.get(0);
                if (this.mTaskList.size() > 0) {
                    this.mTaskList.remove(0);
                }
            }

            if (task == null) {
                continue;
            }

            if (task.type == task_start) {//start
                if (writer != null){
                    writer.release();
                }
                writer = new AVFileWriter();
                writer.initialize();
                // Milliseconds times 1000 gives microseconds, the unit of
                // VideoHelper.AV_TIME_BASE; frame timestamps are measured from this value.
                begin_time = System.currentTimeMillis() * 1000L;
                if (this.mSupportVideo) {
                    // Input and output video are both fixed at 480 by 480, matching the square
                    // frames addTask produces.
                    VideoMediaType aVideoInType = new VideoMediaType();
                    aVideoInType.setWidth(480);
                    aVideoInType.setHeight(480);
                    aVideoInType.setFrameRate(this.mFps);
                    aVideoInType.setType(0);
                    VideoMediaType aVideoOutType = new VideoMediaType();
                    aVideoOutType.setWidth(480);
                    aVideoOutType.setHeight(480);
                    aVideoOutType.setFrameRate(this.mFps);
                    aVideoOutType.setType(VideoHelper.getOutputVideoFormat());
                    writer.setInputVideoMediaType(aVideoInType);
                    writer.setOutputVideoMediaType(aVideoOutType);
                } else {
                    // Without video the writer gets null media types and no video bitrate.
                    writer.setInputVideoMediaType(null);
                    writer.setOutputVideoMediaType(null);
                }

                AudioMediaType aAudioInType = new AudioMediaType();
                // Input bits per sample come from bytes per sample; for example, 2 bytes gives 16.
                aAudioInType.setBitsPerSample(this.mPcmByteCount * 8);
                aAudioInType.setChannels(this.mChannelCount);
                aAudioInType.setSampleRate(this.mSampleRate);
                aAudioInType.setType(0);
                AudioMediaType aOutAudioType = new AudioMediaType();
                aOutAudioType.setBitsPerSample(this.mPcmByteCount);
                aOutAudioType.setChannels(this.mChannelCount);
                aOutAudioType.setSampleRate(this.mSampleRate);
                aOutAudioType.setType(1);
                writer.setInputAudioMediaType(aAudioInType);
                writer.setOutputAudioMediaType(aOutAudioType);
                writer.setAudioBitrate(VideoHelper.getOutputAudioBitrate());
                if(this.mSupportVideo){
                	writer.setVideoBitrate(VideoHelper.getOutputVideoBitrate());
                }
                // A nonzero result is reported and ends this thread, so no later task writes to
                // this writer or completes the file.
                int ret = writer.createFile(this.mFileName);
                if(ret!=0){
                    Log.e("create file", "create video file error***********"+ret);
                    this.mObserver.onError(ret);
                    break;
                }
            }else if (task.type == task_addframe) {//writerVideo
                SampleInfo sample = (SampleInfo)task.arg;
                // On the first frame last_frame_pts becomes the absolute begin_time, so the gap
                // below goes negative and falls back to the default. If a frame's present is
                // clamped to 0, the next frame takes this branch again.
                if(last_frame_pts==0) {
                    last_frame_pts = begin_time;
                    sample.present = 0;
                    sample.duration = 0;
                }
                // present is the frame's offset from the start, so systime must use the same
                // microsecond wall-clock scale as begin_time. Frames stamped before the start are
                // clamped to 0.
                sample.present = sample.systime - begin_time;
                if(sample.present<=0){
                    sample.present = 0;
                }
                // Duration is the gap from the previous frame; for example, 300,000 minus 200,000
                // gives 100,000. A zero or negative gap uses AV_TIME_BASE divided by the
                // whole-number fps, which is 100,000 at 10 fps.
                sample.duration = sample.present - last_frame_pts;
                if(sample.duration<=0){
                    sample.duration = VideoHelper.AV_TIME_BASE/(int)mFps;
                }
                if(writer != null) {
                    long start = System.currentTimeMillis();
                    // Stream id 2 carries video here, and 1 carries audio below.
                    writer.writeSample(2, sample.present, sample.duration, sample.data,sample.data.length);
                    Log.i("writeEnd-----",""+(System.currentTimeMillis()-start));
                }
                last_frame_pts = sample.present;
                // The sample returns to the pool even when there is no writer.
                this.recyleSample(sample);
            } else if (task.type == task_addAudio) {//writerAudio
                // Audio samples keep the present and duration set by their producer and are not
                // returned to the pool here.
                SampleInfo sample = (SampleInfo)task.arg;
                if(writer != null&&audio) {
                    writer.writeSample(1, sample.present, sample.duration, sample.data, sample.data.length);
                }

            } else if (task.type == task_stop) {//stop
                // Stop finishes the file, frees the pool, notifies the observer and ends the
                // thread.
                writer.closeFile();
                writer.release();
                this.releaseSamplePool();
                Log.i("stop-----", "stop");
                this.mObserver.onComplete();
                break;
            }else if (task.type == task_cancel) {//cancel
                // Cancel closes and deletes the output file and ends the thread without calling
                // the observer.
                writer.closeFile();
                writer.release();
                File aFile = new File(this.mFileName);
                if (aFile != null) {
                    aFile.delete();
                }

                break;
            }
        }
    }

    /**
     * Holds only the timing fields of a SampleInfo, copied by fromSampleInfo.
     */
    public class video_frame_info {
        public long systime = 0L;
        public long present = 0L;
        public long duration = 0L;

        public void fromSampleInfo(SampleInfo s) {
            this.systime = s.systime;
            this.present = s.present;
            this.duration = s.duration;
        }

        public video_frame_info() {
        }
    }
}
