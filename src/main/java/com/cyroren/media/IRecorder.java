/*
 * Contract for a camera recorder with preview, flash and picture control, and a
 * begin/pause/resume/end/cancel recording lifecycle whose events go to an IRecorderObserver.
 * Buffers are fed in through addSample, and the output path is set with setOutputFile.
 */
package com.cyroren.media;

import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.Buffer;

public interface IRecorder {

	public interface IRecorderObserver {
		void onRecordStart();
		void onRecordCancel();
		void onRecordStop();
		void onRecordCompleteSave(String filePath);
		void onRecordPause();
		void onRecordResume();
		void onRecordError(int MSG);
	}
	public interface OnCameraStatusListener{
		/**
		 * Receives image bytes with their width and height.
		 */
		public void onCameraStopped(byte[] imgData,int width,int height);
	}
	void setPreviewSuface(Surface surface);
	void setRecord(boolean record);
	int getStatus();
	void setPreviewDisplay(SurfaceHolder sh);
	void openFlash();
	void closeFlash();
	void startPreview();
    boolean isFlashOpen();
	void takePicture();
    void resume();
	void setOnCameraStatusListener(OnCameraStatusListener listener);
    void stopCameraPreview();
	void begin(boolean isUseMergeAudio);
	void pause();
	void end();
	void cancel();
	void addSample(Buffer byteBuf, long size);
	void setOutputFile(String fileName);
	Camera getmCamera();
	void setObserver(IRecorderObserver obser);
	void switchToCamera(int index);
}
