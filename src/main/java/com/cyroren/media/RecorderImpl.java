/*
 * Drives an Android camera preview and records it, with optional audio. startPreview opens and
 * configures the camera and registers this object as the buffered preview callback. Each frame
 * reaching onPreviewFrame is converted to RGBA in a pooled frame from PreviewFrameBuffer; without
 * a GLSurf it is also passed to a TaskThread as a sample while recording. begin, pause, resume,
 * cancel and end move the shared mState and queue start, cancel or stop tasks, and both the audio
 * and frame paths check mState before adding samples. TaskThread results come back to the observer
 * through a Handler, and static helpers handle orientation math and pixel-array reshaping.
 */
package com.cyroren.media;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import bean.RGBFrame;

import com.telnedor.PreviewFrameBuffer;
import com.telnedor.camare.CameraPreview;

import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageNativeLibrary;

import view.GLSurf;

public class RecorderImpl implements Camera.PreviewCallback, IRecorder {

	private static final String TAG = "RecorderImpl";

	/**
	 * Message codes used to pass TaskThread completion and errors from its thread to mHandler.
	 */
	private static final int msg_complete = 100;
	private static final int msg_error = 101;

	/**
	 * States are ordered so that mState <= status_preview means "not recording or paused"; the
	 * orientation listener relies on this.
	 */
	public static final int status_uninit = 0;
	public static final int status_preview = 1;
	public static final int status_recording = 2;
	public static final int status_pause = 3;

	private CameraPreview cameraPreview;
	private SampleInfo sample;
	FileOutputStream outputStream;
	/**
	 * Target preview rate in frames per second, also passed to the TaskThread; camera fps ranges
	 * use this value times 1000.
	 */
	private int mFps = 15;

	/**
	 * Read by the audio thread, the camera callback and the orientation listener, so it is
	 * volatile.
	 */
	protected volatile Integer mState = status_uninit;

	protected Context mContext = null;
	protected int mCameraIndex = Camera.CameraInfo.CAMERA_FACING_BACK;
	protected Camera mCamera = null;
	protected Surface mSurface = null;
	protected SurfaceHolder mSurfaceHolder = null;
	protected IRecorderObserver mRecorderCallback = null;
	private MyOrientationEventListener mOrientationListener = null;
	private boolean isRecord = false;

	private OnCameraStatusListener listener = null;

	@Override
	public void setOnCameraStatusListener(OnCameraStatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setObserver(IRecorderObserver callback) {
		mRecorderCallback = callback;
	}

	@Override
	public void setRecord(boolean record) {
		this.isRecord = record;
	}

	/**
	 * Maps the display's Surface.ROTATION_* constant to degrees; any other value leaves 0.
	 */
	private static int getDisplayRotation(Context aContext) {
		int degrees = 0;
		WindowManager aWndManager = (WindowManager) aContext.getSystemService(Context.WINDOW_SERVICE);

		int rotation = aWndManager.getDefaultDisplay().getRotation();
		switch (rotation) {
		case android.view.Surface.ROTATION_0:
			degrees = 0;
			break;
		case android.view.Surface.ROTATION_90:
			degrees = 90;
			break;
		case android.view.Surface.ROTATION_180:
			degrees = 180;
			break;
		case android.view.Surface.ROTATION_270:
			degrees = 270;
			break;
		}

		return degrees;
	}

	/**
	 * Rounds a sensor angle to the nearest multiple of 90 in 0..270, e.g. 130 gives 175/90*90 =
	 * 90, and 350 gives 360 % 360 = 0.
	 */
	public static int roundOrientation(int orientation) {
		return ((orientation + 45) / 90 * 90) % 360;
	}

	/**
	 * Angle passed to setDisplayOrientation so the preview appears upright: e.g. a back camera
	 * with orientation 90 on a display at 0 gives 90, and a front camera with orientation 270 on a
	 * display at 90 gives (360 - 0) % 360 = 0.
	 */
	public static int calcCameraDisplayOrientation(Context aContext, int cameraId) {
		int result;

		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);

		int degrees = getDisplayRotation(aContext);

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360; // compensate the mirror
		} else { // back-facing
			result = (info.orientation - degrees + 360) % 360;
		}

		return result;
	}

	/**
	 * Tracks the device angle into mPhoneOrientation, which startVideoRecord combines with the
	 * display orientation for the recording's rotation.
	 */
	private class MyOrientationEventListener extends OrientationEventListener {
		public MyOrientationEventListener(Context aContext) {
			super(aContext);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			// Updates stop while recording or paused, so the rotation stays the one captured when
			// recording began.
			if (mState <= status_preview) {
				if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
					return;
				}

				// The sum can reach 360 or more; startVideoRecord reduces it with % 360.
				mPhoneOrientation = roundOrientation(orientation) + getDisplayRotation(mContext);
			}
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Chosen in startPreview; used to size every frame buffer and passed to the TaskThread, so it
	 * must be set before begin.
	 */
	private Camera.Size mPreviewSize;
	ByteBuffer frameBuffer;
	
	GLSurf glSurf;
	/**
	 * The listener is enabled at construction, so orientation is tracked even before startPreview.
	 */
	public RecorderImpl(Context aContext) {
		mContext = aContext;
		mOrientationListener = new MyOrientationEventListener(mContext);
		mOrientationListener.enable();
	}
	/**
	 * Passing a GLSurf makes frames stay in PreviewFrameBuffer.ARGBList for it instead of being
	 * recorded here, and forces preview onto the SurfaceTexture.
	 */
	public RecorderImpl(Context aContext, GLSurf glSurf) {
		mContext = aContext;
		mOrientationListener = new MyOrientationEventListener(mContext);
		mOrientationListener.enable();
		this.glSurf = glSurf;
	}
	@Override
	public void stopCameraPreview() {
		if (mCamera != null) {
			mOrientationListener.disable();
			mCamera.setPreviewCallbackWithBuffer(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	public SurfaceTexture surfaceTexture;
	byte[] yuvBuffer;
	@Override
	@SuppressWarnings("deprecation")
	public void startPreview() {
		int cameraNum = getCameraCount();
		Log.i("cameraNum=",cameraNum+"");

		if (mCamera == null)
			openCamera();

		if (mCamera != null) {
			if (glSurf != null)
				glSurf.setmCamera(mCamera);
			Camera.Parameters parameters = mCamera.getParameters();

			// The picture size is set to the preview size, which lets the picture callback report
			// mPreviewSize as the picture dimensions.
			mPreviewSize = CamParaUtil.getInstance().getPropPreviewSize(parameters.getSupportedPreviewSizes());
			parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
			parameters.setPictureSize(mPreviewSize.width, mPreviewSize.height);

			List<String> whites = parameters.getSupportedWhiteBalance();
			if (whites != null && whites.contains(Camera.Parameters.WHITE_BALANCE_AUTO)){
				parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			}

			int[] range = new int[2];
			parameters.getPreviewFpsRange(range);

			List<Integer> fpss = parameters.getSupportedPreviewFrameRates();
			if (fpss != null && fpss.contains(mFps) && isFixedFpsSupported(parameters, mFps * 1000)) {
				// Fps ranges are in units of 1/1000 fps: 15 becomes 15000. Otherwise the current
				// range's maximum is fixed as both bounds. A fixed range the camera does not list
				// is not set, as setParameters would refuse it; the current range then stays.
				parameters.setPreviewFpsRange(mFps * 1000, mFps * 1000);
			} else if (isFixedFpsSupported(parameters, range[1])) {
				parameters.getPreviewFpsRange(range);
				parameters.setPreviewFpsRange(range[1], range[1]);
			}
			vData = new byte[mPreviewSize.height*mPreviewSize.height*3];
			PreviewFrameBuffer.initRGBBuffer(4, mPreviewSize.width, mPreviewSize.height);
			frameBuffer = ByteBuffer.allocate(mPreviewSize.height*mPreviewSize.height*3);
			rgb = new int[mPreviewSize.width*mPreviewSize.height];
			if (parameters.isAutoExposureLockSupported()) {
				parameters.setAutoExposureLock(false);
			}
			List<String> modes = parameters.getSupportedFocusModes();
			// Continuous-video focus is used when recording and continuous-picture focus
			// otherwise, each only when the camera lists it.
			if (isRecord && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}else if(!isRecord && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			}

			try {
				mCamera.setParameters(parameters);
				if(surfaceTexture==null) {
					int[] textures = new int[1];
					GLES20.glGenTextures(1,textures,0);
					surfaceTexture = new SurfaceTexture(textures[0]);
				}
				// A SurfaceHolder is used only when there is no GLSurf; otherwise frames go to the
				// SurfaceTexture.
				if (glSurf == null && mSurfaceHolder != null)
					mCamera.setPreviewDisplay(mSurfaceHolder);
				else
					mCamera.setPreviewTexture(surfaceTexture);
				mOrientationListener.enable();
				// A single callback buffer is queued; NV21 needs 1.5 bytes per pixel, so
				// width*height*4 is ample. Buffers are allocated only when still null.
				if(yuvBuffer == null) {
					yuvBuffer = new byte[mPreviewSize.width*mPreviewSize.height*4];
				}
				mCamera.addCallbackBuffer(yuvBuffer);
				mCamera.setPreviewCallbackWithBuffer(this);
				if(rotationBuffer == null) {
					rotationBuffer = new int[mPreviewSize.height*mPreviewSize.height];
				}
				if(croppedBuffer == null) {
					croppedBuffer = IntBuffer.allocate(mPreviewSize.height*mPreviewSize.height);
				}
				if(rgb24Buffer == null){
					rgb24Buffer = new byte[mPreviewSize.height*mPreviewSize.height*4];
				}
				mCamera.startPreview();
			} catch (Exception ex) {
					// On any failure the status stays unchanged, so begin refuses to record.
					return;
			}

			setStatus(status_preview);
		}
	}

	/**
	 * True when the camera lists the fixed preview fps range fps..fps (in 1/1000 fps).
	 */
	private static boolean isFixedFpsSupported(Camera.Parameters parameters, int fps) {
		List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
		if (ranges != null) {
			for (int[] r : ranges) {
				if (r[0] == fps && r[1] == fps)
					return true;
			}
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	protected void openCamera() {
		if (mCamera != null) {
			mCamera.release();
			mCamera = null;
		}

		try {
			mCamera = Camera.open(mCameraIndex);

			if (mCamera != null) {
				mCamera.reconnect();
			}

			mDisplayOrientation = calcCameraDisplayOrientation(mContext, mCameraIndex);
			mCamera.setDisplayOrientation(mDisplayOrientation);
		} catch (Exception ex ) {
			Intent intent = new Intent("video_permission");
			intent.putExtra("permission","video");
			mContext.sendBroadcast(intent);
			if (mRecorderCallback != null)
				mRecorderCallback.onRecordError(-1);
		}
	}

	@Override
	public Camera getmCamera() {
		return mCamera;
	}

	@Override
	public void switchToCamera(int aCameraId) {
		if (mCameraIndex != aCameraId && (aCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT || aCameraId == Camera.CameraInfo.CAMERA_FACING_BACK)) {
			if (mCamera != null) {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}
			mCameraIndex = aCameraId;
			startPreview();
		}
	}

	private void setStatus(int state) {
		// Setting and reading the status lock on the mState object.
		synchronized (mState) {
			mState = state;
		}
	}

	@Override
	public int getStatus() {
		synchronized (mState) {
			return mState;
		}
	}

	private int mDisplayOrientation = 0;
	private int mPhoneOrientation = 0;

	public int getCameraCount(){
		return Camera.getNumberOfCameras();
	}

	@Override
	public void openFlash(){
		if (mCamera != null) {
			Camera.Parameters parameter = mCamera.getParameters();
			List<String> flashModes = parameter.getSupportedFlashModes();
			if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
				parameter.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
				mCamera.setParameters(parameter);
			}
		}
	}

	@Override
	public boolean isFlashOpen(){
		boolean isOpen = false;
		if (mCamera != null) {
			Camera.Parameters param = mCamera.getParameters();
			if(Camera.Parameters.FLASH_MODE_TORCH.equals(param.getFlashMode())){
				isOpen = true;
			}
		}
		return isOpen;
	}

	@Override
	public void closeFlash(){
		if (mCamera != null) {
			Camera.Parameters parameter = mCamera.getParameters();
			List<String> flashModes = parameter.getSupportedFlashModes();
			if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
				parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(parameter);
			}
		}
	}

	private AudioThread mAudioThread ;
	/**
	 * Audio samples are queued only while status_recording, so audio read during pause is dropped.
	 */
	private void startAudioRecord() {
		mAudioThread = new AudioThread(new AudioThread.AudioThreadObserver() {
			@Override
			public void onReadAudioData(SampleInfo sample) {
				if (getStatus() == status_recording) {
					addTask(TaskThread.task_addAudio, sample, mCameraIndex, null);
				}
			}
		});

		mAudioThread.start();
	}

	private TaskThread mTaskThread ;
	public TaskThread getTaskThread() {
		return mTaskThread;
	}

	/**
	 * Combines the camera display angle with the device angle: for a back camera, display 90 and
	 * phone 90 give 180; a front camera uses 360 - display instead.
	 */
	private void startVideoRecord() {
		mDisplayOrientation = calcCameraDisplayOrientation(mContext, mCameraIndex);
		Integer orientation;
		if (mCameraIndex == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			orientation = new Integer((360 - mDisplayOrientation + mPhoneOrientation) % 360);
		} else {
			orientation = new Integer((mDisplayOrientation + mPhoneOrientation) % 360);
		}

		addTask(TaskThread.task_start, orientation, mCameraIndex, null);
	}

	/**
	 * Silently does nothing if no TaskThread has been started.
	 */
	private void addTask(int task_code, Object aExData0, int aExData1, Buffer buffer) {
		if (mTaskThread != null)
			mTaskThread.addTask(task_code, aExData0, aExData1, buffer);
	}

	/**
	 * TaskThread callbacks run on its own thread; they are forwarded through mHandler so observer
	 * calls happen on the Handler's thread.
	 */
	private void startTaskThread() {
		mTaskThread = new TaskThread(new TaskThread.TaskThreadObserver() {
			@Override
			public void onComplete() {
				mHandler.sendEmptyMessage(msg_complete);
			}

			@Override
			public void onError(int code) {
				mHandler.sendMessage(mHandler.obtainMessage(msg_error, code, 0));
			}
		}, mPreviewSize, mFps, VideoHelper.mSampleRate, VideoHelper.mPcmByteCount, VideoHelper.mChannelCount, mFileName, true);

		mTaskThread.start();
	}

	@Override
	public void begin(boolean audio) {
		if (mState == status_preview) {
			// start task Thread
			startTaskThread();
			mTaskThread.setAudio(audio);
			// start recording video
			startVideoRecord();

			if (audio) {
				// start recording audio
				startAudioRecord();
			}

			setStatus(status_recording);

			if (mRecorderCallback != null)
				mRecorderCallback.onRecordStart();
		} else {
			Log.v("AVRecorder", "error:not ready for record");
			return;
		}
	}

	/**
	 * Only tells the audio thread to stop; video tasks are handled by the caller.
	 */
	private void stopRecorder_internal() {
		int status = getStatus();
		if (status == status_recording || status == status_pause) {
			if (mAudioThread != null) {
				mAudioThread.setStop();
			}

		} else {
			Log.v("AVRecorder", "error:state error,not in Recording");
			return;
		}
	}

	@Override
	public void cancel() {
		int status = getStatus();
		if (status == status_recording || status == status_pause) {
			stopRecorder_internal();

			if (mTaskThread != null) {
				mTaskThread.clearTask();
			}

			addTask(TaskThread.task_cancel, null, mCameraIndex, null);

			setStatus(status_preview);

			if (mRecorderCallback != null)
				mRecorderCallback.onRecordCancel();
		}
	}

	@Override
	public void pause() {
		if (getStatus() == status_recording) {
			setStatus(status_pause);

			if (mRecorderCallback != null)
				mRecorderCallback.onRecordPause();
		}
	}

	@Override
	public void resume() {
		if (getStatus() == status_pause) {
			setStatus(status_recording);

			if (mRecorderCallback != null)
				mRecorderCallback.onRecordResume();
		}
	}

	@Override
	public void end() {
		int status = getStatus();
		if (status == status_recording || status == status_pause) {
			stopRecorder_internal();

			setStatus(status_preview);

			if (mCamera != null) {
				mCamera.setPreviewCallbackWithBuffer(null);
				mCamera.stopPreview();
			}

			addTask(TaskThread.task_stop, null, mCameraIndex, null);

			if (mRecorderCallback != null) {
				mRecorderCallback.onRecordStop();
			}
		}
	}

	protected String mFileName;

	@Override
	public void setOutputFile(String strFileName) {
		mFileName = strFileName;
	}


	@Override
	public void setPreviewSuface(Surface sf) {
		mSurface = sf;
	}

	@Override
	public void setPreviewDisplay(SurfaceHolder aHolder) {
		mSurfaceHolder = aHolder;
	}

	private long recorder_begintime = 0;
	@Override
	public void addSample(Buffer buffer, long times) {
		if (mTaskThread != null) {
			SampleInfo sample = mTaskThread.getSampleForUse();
			if (sample != null) {
				sample.present = 0;
				sample.duration = 0;
				if(recorder_begintime==0){
					recorder_begintime = timestamp;
				}
				sample.systime = times*1000;
				addTask(TaskThread.task_addframe, sample, mCameraIndex, buffer);
			}
		}

	}

	@Override
	public void takePicture() {
		if (mCamera != null) {
			try {
				// The third callback receives the JPEG data.
				mCamera.takePicture(shutterCallback, rawCallback, pictureCallback);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {
		//快门按下的时候onShutter()
		@Override
		public void onShutter() {

		}
	};
	private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (listener != null) {
				// Width and height are the preview size, which startPreview also set as the
				// picture size.
				listener.onCameraStopped(data, mPreviewSize.width, mPreviewSize.height);
			}
		}
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		//非压缩图片数据
		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

	/**
	 * Created with the default constructor, so it uses the looper of the thread that builds this
	 * object, and observer callbacks run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == msg_complete) {
				if (mRecorderCallback != null)
					mRecorderCallback.onRecordCompleteSave(mFileName);
			} else if (msg.what == msg_error) {
				if (mRecorderCallback != null)
					mRecorderCallback.onRecordError(msg.arg1);
			}
		}
	};


	int[] rotationBuffer = null;
	byte[] rgb24Buffer = null;
	IntBuffer croppedBuffer = null;
	byte[] colorBlock = new byte[1280*720];
	int counter = 0;
	/**
	 * Takes a free RGBFrame from the PreviewFrameBuffer pool; when none is free the frame is
	 * skipped. The native call writes RGBA into the frame's buffer, which is tagged with the time
	 * and camera side and added to ARGBList.
	 */
	public byte[] YUV_NV21_TO_RGB(int[] argb, byte[] yuv, int width, int height, long times) {
		RGBFrame frame = PreviewFrameBuffer.getRGBFrameSimple();
		if(frame !=null){
			GPUImageNativeLibrary.YUVtoRBGA(yuv, width, height, frame.rgbBuffer.array());
			frame.timestamp = times;
			if(mCameraIndex==Camera.CameraInfo.CAMERA_FACING_FRONT){
				frame.isBack = false;
			}else{
				frame.isBack = true;
			}
			PreviewFrameBuffer.ARGBList.add(frame);
			if (glSurf == null) {
				// No GLSurf takes the frames (VideoRecordActivity): record and free each one here.
				if (getStatus() == status_recording)
					addSample(frame.rgbBuffer, times);
				PreviewFrameBuffer.ARGBList.remove(frame);
			}
		}

		return rgb24Buffer;
	}

	/**
	 * Cuts a centered height-by-height square from each row, so width must be at least height: for
	 * 1280x720, row i starts at i*1280 + 280.
	 */
	public int[] crop(int[] argb, int width, int height){
		int[] cropped = new int[height*height];
		for(int i=0; i< height; i++){
			int start = width*(i+1) - (width-height)/2 -height;
			System.arraycopy(argb,start,cropped,height*i,height);
		}

		return cropped;
	}

	/**
	 * Same centered crop into a caller-supplied array of at least height*height ints.
	 */
	public void crop(int[] argb, int width, int height, int[] result){
		for(int i = 0; i< height; i++){
			int start = width*(i+1) - (width-height)/2 -height;
			System.arraycopy(argb,start,result,height*i,height);
		}
	}

	// keepOrder == false writes each row in reverse (mirrored) order
	byte[] rgb24=null;
	/**
	 * Packs each ARGB int into three R, G, B bytes, dropping alpha. The output array is allocated
	 * on the first call from data.length*3 and reused afterwards.
	 */
	public byte[] translate(int[] data, int width, int height, boolean keepOrder){
		int size = data.length*3;

		int k=0;

		if(rgb24 == null){
			rgb24 = new byte[size];
		}
		int offset;
		for(int i=0;i<height;i++){
			if(keepOrder){
				for(int j=0; j<width; j++){
					k = i*width+j;
					int r=(data[k]&0x00ff0000);
					int g=(data[k]&0x0000ff00);
					int b=(data[k]&0x000000ff);
					rgb24[k*3+0]=(byte) (r>>16);
					rgb24[k*3+1]=(byte) (g>>8);
					rgb24[k*3+2]=(byte) (b);
				}
			}else{
				int x = 0;
				for(int j=width-1;j>=0;j--){
					k = i*width+j;
					offset = i*width*3;
					int r=(data[k]&0x00ff0000);
					int g=(data[k]&0x0000ff00);
					int b=(data[k]&0x000000ff);

					rgb24[offset + x*3 + 0] = (byte) (r >> 16);
					rgb24[offset + x*3 + 1] = (byte) (g >> 8);
					rgb24[offset + x*3 + 2] = (byte) (b);
					x++;
				}
			}

		}

		return rgb24;
	}


	/**
	 * Swaps each row's pixels end to end in place; with an odd width the middle pixel stays.
	 */
	public static void mirrorImage(int[] data, int imgWidth, int imgHeight)
	{
		int i, j, tmp;
		int offset1, offset2;

		for (i=0, offset1=0; i<imgHeight; i++)
		{
			for (j=0; j < imgWidth/2; j++)
			{
				tmp = data[offset1 + j];

				data[offset1 + j] = data[offset1 + imgWidth - 1 - j];

				data[offset1 + imgWidth - 1 - j] = tmp;
			}

			offset1 += imgWidth;
		}
	}

	int[] rgb;
	/**
	 * Writes each ARGB int as four bytes in B, G, R, A order into rgb24, which must hold at least
	 * data.length*4 bytes.
	 */
	public static void newTranslate(int[] data, byte[] rgb24, int width, int height){
		int size = data.length*4;

		int r,g,b,alpha,k=0;
		if(rgb24 == null){
			rgb24 = new byte[size];
		}
		for(int i=0;i<height;i++){
			for(int j=0;j<width;j++){
				k=i*width+j;
				r=(data[k]&0x00ff0000);
				g=(data[k]&0x0000ff00);
				b=(data[k]&0x000000ff);
				alpha=(data[k]&0xff000000);
				rgb24[k*4+0]=(byte) b;
				rgb24[k*4+1]=(byte) (g>>8);
				rgb24[k*4+2]=(byte) (r>>16);
				rgb24[k*4+3]=(byte) (alpha>>24);
			}
		}
	}

	/**
	 * Rotates a width-by-height image 90 degrees clockwise into an image with imgWidth rows of
	 * imgHeight pixels.
	 */
	public static void rotateImage(int[] data, int[] rotatedData, int imgWidth, int imgHeight)
	{
		int y, x;

		for(y=0; y<imgHeight; ++y)
		{
			for(x=0; x<imgWidth; ++x)
			{
				rotatedData[x*imgHeight + y] = data[(imgHeight-1-y) * imgWidth + x];
			}
		}
	}

	/**
	 * Like rotateImage, but source columns are read from right to left, so the output rows come in
	 * reverse order.
	 */
	public static void rotateImageRtoL(int[] data, int[] rotatedData, int imgWidth, int imgHeight)
	{
		int y, x;

		for(y=0; y<imgHeight; ++y)
		{
			int pos = 0;
			for(x=imgWidth-1 ; x>=0; --x)
			{
				rotatedData[pos*imgHeight + y] = data[(imgHeight-1-y) * imgWidth + x];
				pos++;
			}
		}
	}

	byte[] dataBuffer = new byte[691200];
	/**
	 * Copies 3-byte-per-pixel rows into dataBuffer bottom row first, flipping the image
	 * vertically; width*3*height must fit in dataBuffer.
	 */
	public void transform(byte[] data, int width, int height) {
		int length = width * 3;
		int pixelStrideTemp = 0;
		for (int i = 0; i < height; i++) {
			System.arraycopy(data, (height - 1 - i) * length, dataBuffer, pixelStrideTemp, length);
			pixelStrideTemp += length;
		}

	}

	byte[] vData;
	long timestamp = 0;
	long convertTime = 0;
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		int previewWidth = mPreviewSize.width;
		int previewHeight = mPreviewSize.height;
		timestamp = System.currentTimeMillis();
		long start = System.currentTimeMillis();
		vData = YUV_NV21_TO_RGB(rgb,data, previewWidth, previewHeight,timestamp);
		convertTime = System.currentTimeMillis() - start;

		mCamera.addCallbackBuffer(yuvBuffer);
	}

}
