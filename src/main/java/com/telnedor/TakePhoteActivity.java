/*
 * Runs the camera screen on top of a GLSurf view, which does the actual preview, photo capture,
 * recording, camera switching, flash and focusing, while this activity keeps the mode flags and
 * button states and forwards user actions to it. The shutter button either takes a picture or
 * starts and stops a recording, depending on the isVideo flag flipped by the mode button; onStart
 * puts everything back into photo mode. Three broadcast receivers live from onCreate to onDestroy
 * and report video progress, finishing and permission problems. The Home-key and video-stop
 * receivers, together with the accelerometer listener that asks GLSurf to refocus, are only active
 * between onResume and onPause.
 */
package com.telnedor;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telnedor.camare.FocusView;
import com.telnedor.utils.Utils;
import com.lx.triptogether.CreateActivity;
import com.lx.triptogether.GalleryActivity;
import com.lx.triptogether.R;

import dbUtils.DBUtil;

import utils.Methodstatic;

import view.GLSurf;

/**
 * ***************************************************************************
 * File: TakePhoteActivity.java
 * <p>
 ***************************************************************************
 * <p>
 * 简介 ： 相机界面Activity
 * 功能 ： 1）拍照
 * 2) 录像
 * 3) 切换前后置摄像头
 * 4) 闪光灯
 * 5）聚焦
 * 6) 选择相册
 * <p>
 ***************************************************************************
 **/

public class TakePhoteActivity extends Activity implements View.OnClickListener, SensorEventListener{

    private static final String TAG = "TakePhoteActivity";

    public static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final String PATH = Environment.getExternalStorageDirectory().toString() + "/AndroidMedia/";

    /**
     * Created in onCreate, which then deletes every record item, so each new instance of this
     * screen starts with that table empty.
     */
    DBUtil dbUtil;

    /**
     * Tracks the camera chosen through cha_btn only; each press switches GLSurf to the opposite
     * facing and then flips this flag.
     */
    private boolean isFront = false;


    private boolean isFlashed = false;

    /**
     * Passed to GLSurf.startRecord as the sound on/off choice; audio_btn toggles it, and a
     * RECORD_AUDIO denial or rationale forces it to false.
     */
    private boolean audio = true;

    private boolean normalEnd = false;

    private GLSurf glSurfaceView;
    private RelativeLayout take_layout;
    private Button xiangce_btn;
    private Button paizhao_btn;

    private Button luxiang_btn;
    private Button cha_btn;
    private Button audio_btn;
    private TextView next_tv;
    private Button quxiao_tv;
    private CheckBox blbl_chb;
    private TextView paizhao_tv;

    private ProgressBar progressBar;
    private ProgressBar video_progress_bar;

    private SensorManager mSensorManager;
    private Sensor mAccel;

    /**
     * The progress, finish and permission receivers are registered in onCreate and unregistered in
     * onDestroy. homeReciver and stopObserver are recreated in every onResume and unregistered in
     * onPause.
     */
    ProgressReciver reciver;
    private FinishReceiver finishReceiver;
    private FocusView mFocusView;
    private PermissionReciver permissionReciver;
    private VideoStopReceiver stopObserver;
    private HomeReciver homeReciver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_phote);
        // Must follow setContentView, because initView looks up every view in that layout by id.
        initView();
        dbUtil = new DBUtil(this);
        dbUtil.deleteRecordItemAll();

        reciver = new ProgressReciver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("video_progress");
        registerReceiver(reciver,filter);

        finishReceiver = new FinishReceiver();
        registerReceiver(finishReceiver,new IntentFilter("activity_finish"));

        permissionReciver = new PermissionReciver();
        registerReceiver(permissionReciver,new IntentFilter("video_permission"));
    }

    /**
     * 初始化View，界面
     */
    public void initView() {
        glSurfaceView = (GLSurf) findViewById(R.id.gl_surfaceview);
        take_layout = (RelativeLayout) findViewById(R.id.take_layout);
        xiangce_btn = (Button) findViewById(R.id.xiangce_btn);
        paizhao_btn = (Button) findViewById(R.id.paizhao_btn);
        luxiang_btn = (Button) findViewById(R.id.luxiang_btn);
        cha_btn = (Button) findViewById(R.id.cha_btn);
        audio_btn = (Button) findViewById(R.id.audio_btn);
        next_tv = (TextView) findViewById(R.id.next_tv);
        quxiao_tv = (Button) findViewById(R.id.quxiao_tv);
        blbl_chb = (CheckBox) findViewById(R.id.blbl_chb);
        paizhao_tv = (TextView) findViewById(R.id.paizhao_tv);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mFocusView = (FocusView)findViewById(R.id.view_focus);
        video_progress_bar = (ProgressBar)findViewById(R.id.video_progress_bar);
        // The preview is made a square of screen width by screen width. The controls area gets the
        // leftover height, less a 45-unit strip converted by Methodstatic.dip2px; for example,
        // with a 1920 px tall, 1080 px wide screen and a strip of 135 px, 1920 - 1080 - 135 = 705
        // px.
        int width = Utils.getWidthInPx(this);
        RelativeLayout.LayoutParams glParams = new RelativeLayout.LayoutParams(width, width);
        glSurfaceView.setLayoutParams(glParams);
        glSurfaceView.setFocusView(mFocusView);
        glSurfaceView.setRecording(false);
        int height = Utils.getHeightInPx(this) - width - Methodstatic.dip2px(this, 45.0F);
        take_layout.setGravity(RelativeLayout.ALIGN_PARENT_BOTTOM);
        take_layout.setMinimumWidth(width);
        take_layout.setMinimumHeight(height);
        // Only fetched here; the activity starts receiving accelerometer events in onResume.
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        mAccel = mSensorManager
                .getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        xiangce_btn.setOnClickListener(this);
        paizhao_btn.setOnClickListener(this);
        luxiang_btn.setOnClickListener(this);
        next_tv.setOnClickListener(this);
        quxiao_tv.setOnClickListener(this);
        cha_btn.setOnClickListener(this);
        audio_btn.setOnClickListener(this);
        // Checking the box turns the flash on in GLSurf, unchecking turns it off, and isFlashed is
        // set to match either way.
        blbl_chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    switchFlash(true);
                    isFlashed = true;
                }else {
                    switchFlash(false);
                    isFlashed = false;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each time the screen becomes visible it is reset to photo mode with idle recording
        // flags. This matters because onStop stops any recording and releases the camera.
        isVideo = false;
        isRecording = false;
        normalEnd = false;
        paizhao_tv.setText("拍照");
        blbl_chb.setVisibility(View.VISIBLE);
        cha_btn.setVisibility(View.VISIBLE);
        audio_btn.setVisibility(View.VISIBLE);
        video_progress_bar.setVisibility(View.GONE);
        luxiang_btn.setBackgroundResource(R.drawable.button_luxiang_bg);
        paizhao_btn.setBackgroundResource(R.drawable.button_paizhao_bg);
        // Re-enables both buttons. VideoStopReceiver disables the shutter and a press on the mode
        // button during recording disables luxiang_btn, and neither is re-enabled anywhere else.
        paizhao_btn.setClickable(true);
        luxiang_btn.setClickable(true);
        progressBar.setProgress(0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        glSurfaceView.onPause();
        // Stops the accelerometer refocus triggers while the screen is not in the foreground.
        mSensorManager.unregisterListener(this);
        if (homeReciver != null){
            // Unregisters the instance created in the matching onResume; a new one is registered
            // on the next resume, so each instance is registered once.
            unregisterReceiver(homeReciver);
        }

        if (stopObserver != null){
            unregisterReceiver(stopObserver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        glSurfaceView.onResume();
        // SENSOR_DELAY_UI gives a moderate event rate, and each event is compared with the one
        // before it in onSensorChanged.
        mSensorManager.registerListener(this, mAccel,
                SensorManager.SENSOR_DELAY_UI);

        homeReciver = new HomeReciver();
        registerReceiver(homeReciver,new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

        stopObserver = new VideoStopReceiver();
        registerReceiver(stopObserver,new IntentFilter("video_stop"));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 2 comes from the RECORD_AUDIO request made by the shutter, and code 4 from the
        // READ_EXTERNAL_STORAGE request made by the gallery button.
        switch (requestCode){
            case 2:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Granting audio only re-enables sound; recording does not start, so the user
                    // has to press the shutter again.
                    audio = true;
                    audio_btn.setClickable(true);
                }else {
                    audio = false;
                    audio_btn.setClickable(false);
                }
                break;
            case 4:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    // Same path as a direct gallery press when permission is already held: release
                    // the camera, then open GalleryActivity.
                    release();
                    Intent galleryIntent = new Intent(this,GalleryActivity.class);
                    startActivity(galleryIntent);
                }else {
                    Toast.makeText(this,"相册未授权，无法打开相册",Toast.LENGTH_SHORT).show();
                }
                break;
                default:
         }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.xiangce_btn:
                // If storage permission is missing and the system says a rationale should be
                // shown, the code only shows a toast. Otherwise it asks with request code 4, and
                // onRequestPermissionsResult opens the gallery if the permission is granted.
                int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                if (readPermission != PackageManager.PERMISSION_GRANTED){
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.READ_EXTERNAL_STORAGE)){
                        Toast.makeText(this,"相册未授权，无法打开相册",Toast.LENGTH_SHORT).show();
                    }else{
                        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},4);
                    }
                }else{
                    release();
                    Intent galleryIntent = new Intent(this,GalleryActivity.class);
                    startActivity(galleryIntent);
                }
                break;
            case R.id.paizhao_btn:
                // In video mode the shutter toggles recording; in photo mode it takes a picture.
                if (isVideo) {
                    if (isRecording) {
                        paizhao_btn.setBackgroundResource(R.drawable.button_video_bg);
                        // Stopping from the shutter passes true to setNormalEnd, while cancel and
                        // back pass false before releasing.
                        glSurfaceView.setNormalEnd(true);
                        stopRecord();
                        // The flag is flipped after the stop call, and its new value (false) is
                        // then pushed to GLSurf.
                        isRecording = !isRecording;
                        glSurfaceView.setRecording(isRecording);
                    } else {
                        int audioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
                        if (audioPermission != PackageManager.PERMISSION_GRANTED){
                            // With the rationale case, recording goes ahead without sound: audio
                            // is forced to false before startRecord reads it, and the audio button
                            // is disabled.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,Manifest.permission.RECORD_AUDIO)){
                                Toast.makeText(TakePhoteActivity.this,"录音未授权，视频无声音",Toast.LENGTH_SHORT).show();
                                audio_btn.setClickable(false);
                                this.audio = false;
                                paizhao_btn.setBackgroundResource(R.mipmap.video_stop);
                                final long dateTaken = System.currentTimeMillis();
                                // The file name comes from the current time, and "kk" is the 1–24
                                // hour field, so a clip started at 14:05:09 gets a name ending in
                                // "14.05.09".
                                String filename = DateFormat.format("yyyy-MM-dd kk.mm.ss", dateTaken).toString();
                                startRecord(filename);
                                isRecording = !isRecording;
                                glSurfaceView.setRecording(isRecording);
                            }else {
                                // No recording starts on this path; the result only updates the
                                // audio flag under request code 2.
                                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.RECORD_AUDIO},2);
                            }
                        }else {
                            // With permission held, the current audio toggle is used as it is.
                            audio_btn.setClickable(true);
                            paizhao_btn.setBackgroundResource(R.mipmap.video_stop);
                            final long dateTaken = System.currentTimeMillis();
                            String filename = DateFormat.format("yyyy-MM-dd kk.mm.ss", dateTaken).toString();
                            startRecord(filename);
                            isRecording = !isRecording;
                            glSurfaceView.setRecording(isRecording);
                        }
                    }
                } else {
                    takePicture();
                }
                break;
            case R.id.luxiang_btn:
                // While recording, the mode cannot change; the button is made unclickable, and
                // only onStart makes it clickable again.
                if (isRecording){
                    luxiang_btn.setClickable(false);
                }else {
                    luxiang_btn.setClickable(true);
                    if (isVideo) {
                        paizhao_tv.setText("拍照");
                        blbl_chb.setVisibility(View.VISIBLE);
                        cha_btn.setVisibility(View.VISIBLE);
                        audio_btn.setVisibility(View.VISIBLE);
                        luxiang_btn.setBackgroundResource(R.drawable.button_luxiang_bg);
                        paizhao_btn.setBackgroundResource(R.drawable.button_paizhao_bg);
                    } else {
                        paizhao_tv.setText("录视频");
                        blbl_chb.setVisibility(View.GONE);
                        cha_btn.setVisibility(View.GONE);
                        audio_btn.setVisibility(View.GONE);
                        luxiang_btn.setBackgroundResource(R.drawable.swich_photo_bg);
                        paizhao_btn.setBackgroundResource(R.drawable.button_video_bg);
                    }
                    // The flag flips after the labels and icons change, and the new mode is then
                    // passed to GLSurf.setRecord.
                    isVideo = !isVideo;
                    setRecord(isVideo);
                }

                break;
                case R.id.cha_btn:
                if (isFront) {
                    switchCamera(CameraInfo.CAMERA_FACING_BACK);
                    isFront = false;
                }else {
                    switchCamera(CameraInfo.CAMERA_FACING_FRONT);
                    isFront = true;
                }
                break;
            case R.id.next_tv:
                // Moving on to CreateActivity is refused while isRecording is true.
                if (isRecording){
                    Toast.makeText(this,"请停止视频录制",Toast.LENGTH_SHORT).show();
                }else {
                    Intent intent = new Intent(this,CreateActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.quxiao_tv:
                // Cancel ends with false for setNormalEnd, releases the camera and closes the
                // screen without stopping a recording first.
                glSurfaceView.setNormalEnd(false);
                release();
                finish();
                break;
                case R.id.audio_btn:
                // The icon shows the state after the toggle: if sound was on, the no-audio icon
                // appears and audio becomes false.
                if (audio) {
                    audio_btn.setBackgroundResource(R.mipmap.no_audio);
                } else {
                    audio_btn.setBackgroundResource(R.mipmap.audio);
                }
                audio = !audio;
                break;
        }
    }

    /**
     * Called from cancel, back, gallery, Home key, onStop and onDestroy, so it can run more than
     * once for one instance. The null check covers calls made before initView has assigned the
     * view.
     */
    public void release() {
        if (null != glSurfaceView) {
            glSurfaceView.release();
        }
    }

    /**
     * Each of these helpers passes straight through to the matching GLSurf method with no state of
     * its own; startRecord also supplies the current audio flag.
     */
    public void setRecord(boolean video) {
        glSurfaceView.setRecord(video);
    }

    public void startRecord(String fileName) {
        glSurfaceView.startRecord(fileName,audio);
    }

    public void stopRecord() {
        glSurfaceView.stopRecord();
    }

    public void switchCamera(int cameraId) {
        glSurfaceView.switchCamera(cameraId);
    }

    public void takePicture() {
        glSurfaceView.takePicture();
    }

    public void switchFlash(boolean isOpen) {
        glSurfaceView.switchFlash(isOpen);
    }

    @Override
    public void onBackPressed() {
        // Back behaves like cancel: false for setNormalEnd, a release, then the normal back
        // handling.
        glSurfaceView.setNormalEnd(false);
        release();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An active recording is stopped before the camera is released. onStart later resets
        // isRecording and isVideo to false.
        if (isRecording){
            stopRecord();
        }
        release();
    }

    /**
     * isVideo selects what the shutter does. isRecording is changed only by the shutter toggles
     * and by onStart, and it blocks mode switching and the next button.
     */
    private boolean isVideo = false;
    private boolean isRecording = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera again and removes the three receivers registered in onCreate, then
        // calls the static frame cleanup in PreviewFrameBuffer.
        release();

        if (reciver != null){
            unregisterReceiver(reciver);
        }

        if (finishReceiver != null){
            unregisterReceiver(finishReceiver);
        }

        if (permissionReciver != null){
            unregisterReceiver(permissionReciver);
        }
        PreviewFrameBuffer.realeseFrame();
    }


    /**
     * Last accelerometer reading. It becomes the baseline for the next event, so each event is
     * compared only with the one before it.
     */
    private float mLastX = 0;
    private float mLastY = 0;
    private float mLastZ = 0;
    private boolean mInitialized = false;


    /**
     * 监听聚焦
     */
    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        float x = sensorEvent.values[0];
        float y = sensorEvent.values[1];
        float z = sensorEvent.values[2];

        // The first event seeds the baseline, so its deltas are zero and it cannot trigger a
        // refocus.
        if (!mInitialized) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        }

        float deltaX = Math.abs(mLastX - x);
        float deltaY = Math.abs(mLastY - y);
        float deltaZ = Math.abs(mLastZ - z);

        // A refocus happens when any axis changes by more than 0.8 between two events. For
        // example, x going from 0.1 to 1.0 gives a delta of 0.9 and calls setFocus, while a slow
        // drift of 0.5 per event never does.
        if (deltaX > 0.8 //变化的阀值
                || deltaY > 0.8
                || deltaZ > 0.8) {
            glSurfaceView.setFocus();
        }

        // The baseline is updated whether or not a refocus happened.
        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Last value from a "video_progress" broadcast, read as a fraction and scaled by 100 with
     * truncation, so 0.375 becomes 37. A missing extra gives 0.
     */
    double progress = 0;

    class ProgressReciver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("video_progress")){
                progress = intent.getDoubleExtra("progress",0);
                progressBar.setProgress((int) (progress * 100));
            }
        }
    }

    class FinishReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("activity_finish")){
                // Hides the bar shown by VideoStopReceiver before closing the screen.
                video_progress_bar.setVisibility(View.GONE);
                finish();
            }
        }
    }

    class PermissionReciver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("video_permission")){
                // "video" shows the camera-permission toast and "audio" shows the
                // recording-permission toast; any other value is ignored.
                if (intent.getStringExtra("permission").equals("video")){
                    Toast.makeText(TakePhoteActivity.this,"请给应用设置相机权限",Toast.LENGTH_SHORT).show();
                }else if (intent.getStringExtra("permission").equals("audio")){
                    Toast.makeText(TakePhoteActivity.this,"请给应用设置录音权限",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * 录像广播
     */
    class VideoStopReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("video_stop")){
                // On an external stop signal, GLSurf is told recording is off, the shutter gets
                // the video icon and is disabled until onStart, and the progress bar is shown
                // until FinishReceiver hides it.
                glSurfaceView.setRecording(false);
                paizhao_btn.setBackgroundResource(R.drawable.button_video_bg);
                paizhao_btn.setClickable(false);
                video_progress_bar.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 监听Home键广播
     */
    class HomeReciver extends BroadcastReceiver{
        /**
         * Extra key and reason values carried by ACTION_CLOSE_SYSTEM_DIALOGS; only SYSTEM_HOME_KEY
         * is checked below.
         */
        String SYSTEM_REASON = "reason";
        String SYSTEM_HOME_KEY = "homekey";//home key
        String SYSTEM_HOME_KEY_LONG = "recentapps";//long home key

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)){
                String reason = intent.getStringExtra(SYSTEM_REASON);
                // Only a Home key press releases the camera; the recent-apps reason does nothing.
                if (TextUtils.equals(reason,SYSTEM_HOME_KEY)){
                    release();
                }
            }
        }
    }
}
