/*
 * Hosts a camera screen that previews, records and offers to keep a clip, through an IRecorder
 * built as RecorderImpl. Surface callbacks attach the preview. The record button, steered by the
 * isRecord flag, alternates between starting a take and ending it. Recorder callbacks start and
 * stop the ProgressTimer, and the timer's completion ends the take. When a take is saved, a dialog
 * asks whether to keep it; confirming returns the file path as the mediaUrl extra with result code
 * 5 and closes the activity.
 */
package com.cyroren.media;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.lx.triptogether.R;

import renmerix.DialogUtils;

public class VideoRecordActivity extends Activity implements SurfaceHolder.Callback, IRecorder.IRecorderObserver, View.OnClickListener, ProgressTimer.RecordTimerObserver, ProgressTimer.VideoStopObserver {
    private final static String TAG = "VideoRecordActivity";
    private Button mButtonSwithCamera = null;
    public Button mButtonStart = null;
    public Button mButtonCancel = null;
    private IRecorder mRecorder = null;
    private Surface mSurface = null;
    private SurfaceView mSurfaceView = null;
    private int mCameraId = 0;

    /**
     * Created with this activity as both its record-timer and its video-stop observer; it exists
     * before onCreate runs.
     */
    private ProgressTimer mRecordTimer = new ProgressTimer(this,this);
    private static final int mode_preview = 0;
    private static final int mode_recording = 1;
    /**
     * Starts at -1 so the first setMode call always stores its mode.
     */
    private int mMode = -1;
    /**
     * Button-side state that picks a start or onPauseClick on the next press. Only onClick and
     * onBackPressed change it; recorder callbacks do not.
     */
    private boolean isRecord = false;
    String videoName = "";
    String fileName = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_layout);
        // Null when the launching intent has no videoName extra, in which case the path ends in
        // null.mp4.
        videoName = this.getIntent().getStringExtra("videoName");
        initCtrl();
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mRecorder = new RecorderImpl(this);
        mRecorder.setObserver(this);
        // Camera 0 is the back-facing camera, matching the initial mCameraId.
        mRecorder.switchToCamera(0);
        setRecordProgress(0.01);
        setMode(mode_preview);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A take still running when the activity is destroyed is cancelled, not ended.
        if (isRecording()) {
            mRecorder.cancel();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder aSurfaceHolder, int format, int width, int height) {
        // Both surfaceCreated and surfaceChanged attach the holder and start preview, so preview
        // is set up again after each size or format change.
        if (aSurfaceHolder != null) {
            mRecorder.setPreviewDisplay(aSurfaceHolder);
            mRecorder.startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder aSurfaceHolder) {
        // Kept for startRecorder, which hands it to the recorder before each take.
        mSurface = aSurfaceHolder.getSurface();
        if (aSurfaceHolder != null) {
            mRecorder.setPreviewDisplay(aSurfaceHolder);
            mRecorder.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mRecorder.stopCameraPreview();
    }

    public void initCtrl() {
        mButtonStart = (Button) findViewById(R.id.button_record);
        mButtonSwithCamera = (Button) findViewById(R.id.button_switchcamera);
        mButtonCancel = (Button)findViewById(R.id.button_cancel);

        mButtonStart.setOnClickListener(this);
        mButtonSwithCamera.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);
        SurfaceView v = (SurfaceView) findViewById(R.id.surfaceView);
        if (v != null) {
            v.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            v.getHolder().addCallback(this);
            mSurfaceView = v;
            v.getHolder().setKeepScreenOn(true);
        }
    }
    public void setRecord() {
        if(isRecord)
            mButtonStart.setText("PAUSE");
        else
            mButtonStart.setText("RECORD");
    }
    private void setRecordProgress(double nRate) {
    }

    /**
     * Recording and paused both count as recording. onPauseClick resumes a pause and ends a
     * recording.
     */
    private boolean isRecording() {
        int nState = mRecorder.getStatus();
        return nState == RecorderImpl.status_recording ||
                nState == RecorderImpl.status_pause;
    }

    public void startRecorder() {
        if (!isRecording()) {
            // Recomputed for each take from videoName, so repeated takes with one name share a
            // path; for example, trip gives the video path plus trip.mp4.
            fileName = VideoHelper.createNewPath(videoName);
            mRecorder.setPreviewSuface(mSurface);
            mRecorder.setOutputFile(fileName);
            mRecorder.begin(true);
        }
    }

    public void stopRecorder() {
        if (isRecording()) {
            mRecorder.end();
        }
    }

    public void onStartClick() {
        Log.v("DemoCamera", "click record button");
        if (!isRecording()) {
            startRecorder();
        }
    }
    private void setMode(int aMode) {
        if (mMode != aMode) {
            mMode = aMode;
        }
    }
    public void onCancelClick() {
        Log.v("DemoCamera", "click cancel button");
        if (this.isRecording()) {
            mRecorder.cancel();
        }
    }

    public void onPauseClick() {
        int status = mRecorder.getStatus();
        // While recording this calls end(), the same call stopRecorder makes, so the recording is
        // finished rather than held.
        if(status==RecorderImpl.status_pause) {
            mRecorder.resume();
        } else if(status==RecorderImpl.status_recording){
            mRecorder.end();
        }
    }

    public void onClickComplete() {
        if (this.isRecording()) {
            this.stopRecorder();
        }
    }

    public void onSwitchCamera() {
        if (!isRecording()) {
            // Toggles only between back and front, and restarts preview around the switch; it is
            // ignored while recording or paused.
            if (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK){
                mCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
            }else if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT){
                mCameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
            }
            mRecorder.stopCameraPreview();
            mRecorder.switchToCamera(mCameraId);
            mRecorder.startPreview();
        }
    }

    @Override
    public void onRecordStop() {
        mRecordTimer.stopTimer();
    }

    @Override
    public void onRecordCompleteSave(String aPathName) {
        // end() stopped the preview; it runs again for a next take should this one not be kept.
        mRecorder.startPreview();
        showDialog();
    }

    @Override
    public void onRecordStart() {
        this.setMode(mode_recording);
        mRecordTimer.startTimer();
    }

    @Override
    public void onRecordCancel() {
        // Cancel also resets progress and mode, while stop and pause only halt the timer.
        mRecordTimer.stopTimer();
        this.setRecordProgress(0.01);
        this.setMode(mode_preview);
    }

    @Override
    public void onRecordPause() {
        mRecordTimer.stopTimer();
    }

    @Override
    public void onRecordResume() {
        // Uses the timer's resume, not startTimer as onRecordStart does.
        mRecordTimer.resume();
    }

    @Override
    public void onRecordError(int aErrorCode) {
        // stopRecorder does nothing unless it is recording or paused.
        this.stopRecorder();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button_record:
                // isRecord flips on every press whatever the recorder's status, and the label
                // follows it.
                if(isRecord){
                    onPauseClick();
                }else{
                    onStartClick();
                }
                isRecord=!isRecord;
                setRecord();
                break;
            case R.id.button_switchcamera:
                // Resets the label to the start state even when the switch is refused during a
                // take.
                isRecord = false;
                setRecord();
                onSwitchCamera();
                break;
            case R.id.button_cancel:
                onCancelClick();
                break;
            default:break;
        }
    }

    @Override
    public void onTimerComplete() {
        // The timer running out finishes the take the same way as a manual stop.
        this.stopRecorder();
    }

    @Override
    public void onTimerProgress(double nRate) {
        this.setRecordProgress(nRate);
    }

    @Override
    public void onVideoStop() {

    }
    /**
     * 捕获返回按钮
     **/
    @Override
    public void onBackPressed() {
        // Back first closes an open dialog. If none is open and isRecord is set, it goes through
        // onPauseClick; only otherwise does it leave the screen.
        if (DialogUtils.popIsShowing()) {
            DialogUtils.dismiss_dialog();
        } else {
            if(isRecord){
                onPauseClick();
                isRecord = !isRecord;
                setRecord();
            }else{
                super.onBackPressed();
            }
        }
    }
    /**
     * 是否存储视频
     **/

    public void showDialog(){
        // The second button only dismisses the dialog, so the screen stays open for another take.
        DialogUtils.show_twoButton_dialog(this, "提示", "保存视频？", "确定", "取消", true, new DialogUtils.BtnClick_callback() {
            @Override
            public void onBtn1Click(String editstring) {
                DialogUtils.dismiss_dialog();
                Intent intent = new Intent();
                // fileName is the path that startRecorder built for the latest take.
                intent.putExtra("mediaUrl",fileName);
                setResult(5, intent);
                finish();
            }

            @Override
            public void onBtn2Click() {
                DialogUtils.dismiss_dialog();
            }
        });
    }
}
