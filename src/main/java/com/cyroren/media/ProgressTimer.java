/*
 * Reports recording progress as a fraction of a limit of mMaxRecordTime seconds (15). A Timer
 * posts an empty message every 100 ms to a Handler, which runs on the looper of the thread that
 * built this object. While not paused, the Handler adds the elapsed wall-clock time to mDuration
 * and calls the observer.
 */
package com.cyroren.media;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressTimer {

	public interface RecordTimerObserver {
		void onTimerProgress(double progress);
		void onTimerComplete();
	}
	
	public interface VideoStopObserver {
		void onVideoStop();
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!mPause) {
				long curTime = System.currentTimeMillis();
				long duration = curTime - mLastTime;
				mLastTime = curTime;
				mDuration = mDuration + duration;
				// Past the limit, onTimerComplete fires on every tick until stopTimer is called.
				if (mDuration > mMaxRecordTime * 1000) {
					mObserver.onTimerComplete();
				}else {
					// e.g. 7500 ms of 15000 gives 0.5.
					double progress = mDuration / (double)(mMaxRecordTime * 1000);
					mObserver.onTimerProgress(progress);
				}
			}
		}
	};
	
	private Timer mTimer;
	private RecordTimerObserver mObserver;
	private VideoStopObserver stopObserver;
	private int mMaxRecordTime = 15;
	private long mLastTime = 0;
	private long mDuration = 0;
	private boolean mPause = false;
	
	
	public ProgressTimer(RecordTimerObserver observer,VideoStopObserver videoStopObserver) {
		mObserver = observer;
		stopObserver = videoStopObserver;
	}

	public void startTimer() {
		// Cancels any earlier Timer, so only one ticks.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mTimer = new Timer();
		mLastTime = System.currentTimeMillis();
		mDuration = 0;
		
		mObserver.onTimerProgress(0);
		mTimer.schedule(new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(0);
			}
		}, 0, 100);
	}
	
	public void stopTimer() {
		if (mTimer != null) {
			// stopObserver is notified only while a timer exists.
			stopObserver.onVideoStop();
			mTimer.cancel();
			mTimer = null;
			
		}
	}
	
	public void pause() {
		mPause = true;
	}
	
	public void resume() {
		mPause = false;
		// Resetting mLastTime keeps time spent paused out of mDuration.
		mLastTime = System.currentTimeMillis();
	}
}
