/*
 * Records stereo 16-bit PCM from the microphone on its own thread and passes each filled buffer to
 * an observer as a timestamped sample. The constructor sizes the buffer and starts recording at
 * once; if startRecording throws, it broadcasts a "video_permission" intent with extra "audio"
 * instead. run() reads buffers until another thread calls setStop, then stops and releases the
 * recorder.
 */
package com.cyroren.media;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.lx.triptogether.TripTogetherApplication;

public class AudioThread extends Thread {

	private AudioRecord mAudioRecord;
	private int mAudioBuffSize = 0;
	private AudioThreadObserver mObserver;
	private Boolean mStop = false;
	
	public interface AudioThreadObserver {
		void onReadAudioData(SampleInfo sample);
	}
	
	public AudioThread(AudioThreadObserver observer) {
		mObserver = observer;
		// The buffer is four times the minimum, then rounded up to a multiple of 4096; e.g. 14000
		// gives (14000/4096 + 1) * 4096 = 16384.
		mAudioBuffSize = AudioRecord.getMinBufferSize(VideoHelper.mSampleRate,
				AudioFormat.CHANNEL_IN_STEREO,
        		AudioFormat.ENCODING_PCM_16BIT) * 4;
				
		if (mAudioBuffSize %  4096 != 0) {
			mAudioBuffSize = (mAudioBuffSize / 4096 + 1) * 4096;
		}
    	
        mAudioRecord = new AudioRecord(
			MediaRecorder.AudioSource.MIC,
			VideoHelper.mSampleRate,
			AudioFormat.CHANNEL_IN_STEREO,
        	AudioFormat.ENCODING_PCM_16BIT, 
            mAudioBuffSize);
        try {
        	mAudioRecord.startRecording();
        } catch (Exception e) {
        	Intent intent = new Intent("video_permission");
        	intent.putExtra("permission", "audio");
        	TripTogetherApplication.getInstance().sendBroadcast(intent);
        }
	}
	
	public void setStop() {
		synchronized(mStop) {
			mStop = true;
		}
	}
	
	private boolean isStop() {
		synchronized(mStop) {
			return mStop;
		}
	}

	public void run() {
		try {
			long audio_present = 0;
						
			// bytes per second: 44100 Hz, 2 channels, 2 bytes per sample
			double temp =  ((double)mAudioBuffSize) /  (VideoHelper.mSampleRate
					* VideoHelper.mChannelCount * VideoHelper.mPcmByteCount);
			// One buffer's play time in AV_TIME_BASE units, from buffer bytes divided by bytes per
			// second.
			long audio_duration = (long)(temp * VideoHelper.AV_TIME_BASE);

			while(true) {
				// A new array each pass, so a buffer already handed to the observer is never
				// overwritten by the next read.
				byte[] audio_buffer = new byte[mAudioBuffSize];
				int size = mAudioRecord.read(audio_buffer, 0, mAudioBuffSize);
				// Stop is checked after the blocking read, so the buffer just read is dropped, and
				// the recorder is released on this thread.
				if (isStop()) {
					mAudioRecord.stop();
					mAudioRecord.release();
					mAudioRecord = null;
					break;
				}
				
				if (size > 0) {
					SampleInfo sample = new SampleInfo();
					sample.data = audio_buffer;
					// present advances by the fixed full-buffer duration per sample, whatever size
					// read returned.
					sample.present = audio_present;
					sample.duration = audio_duration;
					// Wall-clock time in microseconds.
					sample.systime = System.currentTimeMillis() * 1000;
					audio_present += audio_duration;

					this.mObserver.onReadAudioData(sample);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
