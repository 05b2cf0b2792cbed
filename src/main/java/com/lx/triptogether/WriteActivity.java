/*
 * Runs a square camera screen that either takes a photo or records a video and then hands the
 * result to GalleryActivity. A RecorderImpl wraps the camera. The surface callbacks pass it the
 * CameraPreview's holder, and clicks switch the flash, the camera facing and the photo/video mode.
 * Captured image bytes arrive in onCameraStopped, which crops them to a square, saves them and
 * registers them with MediaStore before opening the gallery. The accelerometer listener is
 * registered only between onResume and onPause, and it asks the preview to refocus when the phone
 * moves. ProgressTimer callbacks end recording when the timer completes.
 */
package com.lx.triptogether;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telnedor.camare.CameraPreview;
import com.telnedor.camare.FocusView;
import com.telnedor.utils.Utils;
import com.cyroren.media.IRecorder;
import com.cyroren.media.ProgressTimer;
import com.cyroren.media.RecorderImpl;
import com.cyroren.media.VideoHelper;

import dbUtils.DBUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import utils.Constants;
import utils.Methodstatic;

public class WriteActivity extends AppCompatActivity implements View.OnClickListener, IRecorder.OnCameraStatusListener, SensorEventListener, IRecorder.IRecorderObserver, SurfaceHolder.Callback, ProgressTimer.RecordTimerObserver, ProgressTimer.VideoStopObserver {
    CheckBox blbl_chb;
    RelativeLayout surface_layout;
    RelativeLayout take_layout;
    TextView jixu_tv;
    TextView quxiao_tv;
    Button xiangce_btn;
    Button paizhao_btn;
    Button cha_btn;
    Button luxiang_btn;
    CameraPreview cameraPreview;
    SurfaceHolder holder;
    private Sensor mAccel;
    private SensorManager mSensorManager;
    private static final String TAG = "WriteActivity";
    private float mLastX = 0;
    private float mLastY = 0;
    private float mLastZ = 0;
    /**
     * Stays false until the first accelerometer sample arrives; that sample seeds the last values,
     * so its own deltas are all zero and it never triggers a refocus.
     */
    private boolean mInitialized = false;
    /**
     * Remembers the flash choice so onStart can put the checkbox and the recorder's flash back
     * into the same state.
     */
    private boolean isFlashed = false;
    private static final int WRITE_NOTE_PHOTO = 1;
    private static final int WRITR_NOTE_VIDEO = 2;
    private static final int WRITE_NOTE_ALBUM = 3;
    /**
     * True while the front camera is active; cha_btn flips this flag each time it switches facing.
     */
    private boolean isFont = false;
    /**
     * isVideo decides whether paizhao_btn records or takes a picture; isRecord is true only
     * between begin(true) and end().
     */
    private boolean isVideo = false;
    private boolean isRecord = false;
    /**
     * Media封装接口
     */
    private IRecorder mRecorder = null;
    /**
     * 进度定时器
     */
    private ProgressTimer mRecordTimer = new ProgressTimer(this, this);
    /**
     * Constructed with this activity for both observer roles, so its timer callbacks reach
     * onTimerProgress, onTimerComplete and onVideoStop here.
     */
    boolean isRotated=false;
    public static final Uri IMAGE_URI = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * PATH ends with "/", so insertImage can join it to the file name by plain concatenation.
     */
    public static final String PATH =
            Environment.getExternalStorageDirectory().toString()
                    + "/AndroidMedia/";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write);
        initUi();
        // Each time this screen is created, every record item stored through DBUtil is deleted and
        // the database is closed again.
        DBUtil dbUtil=new DBUtil(this);
        dbUtil.deleteRecordItemAll();
        dbUtil.closeDB();
    }

    private void initUi() {
        cameraPreview = (CameraPreview) findViewById(R.id.cameraPreview);
        jixu_tv = (TextView) findViewById(R.id.next_tv);
        jixu_tv.setVisibility(View.GONE);
        quxiao_tv = (TextView) findViewById(R.id.quxiao_tv);
        xiangce_btn = (Button) findViewById(R.id.xiangce_btn);
        paizhao_btn = (Button) findViewById(R.id.paizhao_btn);
        blbl_chb = (CheckBox) findViewById(R.id.blbl_chb);
        cha_btn = (Button) findViewById(R.id.cha_btn);
        luxiang_btn = (Button) findViewById(R.id.luxiang_btn);
        FocusView focusView= (FocusView) findViewById(R.id.view_focus);
        surface_layout= (RelativeLayout) findViewById(R.id.surface_layout);
        take_layout= (RelativeLayout) findViewById(R.id.take_layout);
        mRecorder = new RecorderImpl(this);
        mRecorder.setObserver(this);
        mRecorder.setOnCameraStatusListener(this);
        holder = cameraPreview.getHolder();
        holder.addCallback(this);
        // The push-buffers surface type is needed for camera preview on very old Android releases
        // and is ignored on later ones.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        cameraPreview.setFocusView(focusView);

        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // The preview is a width-by-width square and the controls get the rest of the screen; with
        // a 1080×1920 px screen that rest is 840 px minus Methodstatic.dip2px(this, 45).
        int width=Utils.getWidthInPx(this);
        int height=Utils.getHeightInPx(this)-width- Methodstatic.dip2px(this, 45);
        Log.i("width===",""+width);
        Log.i("height===",""+height);
        RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(width,width);
        cameraPreview.setLayoutParams(params);
        take_layout.setGravity(RelativeLayout.ALIGN_PARENT_BOTTOM);
        take_layout.setMinimumWidth(width);
        take_layout.setMinimumHeight(height);
        jixu_tv.setOnClickListener(this);
        quxiao_tv.setOnClickListener(this);
        xiangce_btn.setOnClickListener(this);
        paizhao_btn.setOnClickListener(this);
        cha_btn.setOnClickListener(this);
        luxiang_btn.setOnClickListener(this);
        // Checking the box opens the flash and unchecking closes it; the state is kept in
        // isFlashed so onStart can reapply it.
        blbl_chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    mRecorder.openFlash();
                    isFlashed = true;
                } else {
                    mRecorder.closeFlash();
                    isFlashed = false;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Calling setChecked also fires the checkbox listener, so openFlash or closeFlash may run
        // twice here; both calls set the same state.
        if (isFlashed) {
            blbl_chb.setChecked(true);
            mRecorder.openFlash();
        } else {
            blbl_chb.setChecked(false);
            mRecorder.closeFlash();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register a listener for the sensor.
        mSensorManager.registerListener(this, mAccel, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Be sure to unregister the sensor
        mSensorManager.unregisterListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.quxiao_tv:
                finish();
                break;
            case R.id.next_tv:
                Intent intent = new Intent(this, CreateActivity.class);
                startActivity(intent);
                break;

            case R.id.cha_btn:
                // Toggles between the back and the front camera, keeping isFont in step with the
                // facing that was requested.
                if (isFont) {
                    mRecorder.switchToCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
                    isFont = false;
                } else {
                    mRecorder.switchToCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
                    isFont = true;
                }
                break;
            case R.id.paizhao_btn:
                if (mRecorder != null) {
                    // In video mode the first press starts recording into a new path from
                    // VideoHelper; the second press ends it and opens GalleryActivity with
                    // isrecord=1 and a url built from Constants.getVideoPath() plus video.mp4,
                    // then closes this screen.
                    if (isVideo) {
                        if (!isRecord) {
                            fileName = VideoHelper.createNewPath("video");
                            mRecorder.setOutputFile(fileName);
                            mRecorder.begin(true);
                            isRecord = true;
                        } else {
                            mRecorder.end();
                            isRecord = false;
                            Intent i = new Intent(this, GalleryActivity.class);
                            i.putExtra("isrecord", 1);
                            i.putExtra("url", Constants.getVideoPath() + File.separator+"video.mp4");
                            startActivity(i);
                            finish();

                        }
                    } else {
                        // In photo mode the picture's bytes are handled later, in onCameraStopped,
                        // which decodes them as an image.
                        mRecorder.takePicture();
                    }
                }
                break;
            case R.id.xiangce_btn:
                Intent i = new Intent(this, GalleryActivity.class);
                startActivity(i);
                finish();
                break;
            case R.id.luxiang_btn:
                // Leaving video mode while a recording runs ends that recording first, so the
                // recorder isn't left recording after the mode flag changes.
                if (isVideo) {
                    if (isRecord) {
                        mRecorder.end();
                        isRecord = false;
                    }
                    isVideo = false;
                } else {
                    isVideo = true;
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.e(TAG, "==surfaceCreated==");
        if (holder != null) {
            mRecorder.setPreviewDisplay(holder);
            mRecorder.startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (holder != null) {
            mRecorder.setPreviewDisplay(holder);
            mRecorder.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.e(TAG, "==surfaceDestroyed==");
        mRecorder.stopCameraPreview();
    }

    @Override
    public void onCameraStopped(byte[] data, int w, int h) {
        // Portrait frames keep the top width×width square; landscape frames keep the left
        // height×height square, rotated 90°. A 1280×720 frame becomes a rotated 720×720 image, and
        // a 720×1280 frame becomes its top 720×720.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        long dateTaken = System.currentTimeMillis();
        // The file name comes from the capture time in the form "yyyy-MM-dd kk.mm.ss" followed by
        // .jpg.
        String filename = DateFormat.format("yyyy-MM-dd kk.mm.ss", dateTaken).toString()
                + ".jpg";
        int width=bitmap.getWidth();
        int height=bitmap.getHeight();
        if(width<height){
            bitmap= Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getWidth());
        }else{
            Matrix matrix=new Matrix();
            matrix.postRotate(90);
           bitmap=Bitmap.createBitmap(bitmap, 0, 0, bitmap.getHeight(), bitmap.getHeight(),matrix,true);
        }
        // The bitmap is never null here, so insertImage writes the cropped bitmap as a JPEG rather
        // than the raw captured bytes; the returned Uri is not used.
        insertImage(getContentResolver(), filename, dateTaken, PATH, filename,
                bitmap, data);
        // The gallery gets the saved file's path, and this screen finishes so that going back
        // doesn't return to the camera.
        try {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("url", PATH + File.separator + filename);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.e(TAG,e.getMessage());
        }

    }

    /**
     * Writes the image only if createNewFile creates a new file; if a file with that name already
     * exists, nothing is written, but the MediaStore row is still inserted. An IOException returns
     * null and inserts no row. On success the Uri of the new MediaStore row is returned.
     */
    private Uri insertImage(ContentResolver cr, String name,
                            long dateTaken, String directory, String filename, Bitmap source, byte[] jpegData) {
        OutputStream outputStream = null;
        String filePath = directory + filename;
        try {
            File dir = new File(directory);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File file = new File(directory, filename);
            if (file.createNewFile()) {
                outputStream = new FileOutputStream(file);
                if (source != null) {
                    // Quality 100 asks JPEG compression for its highest quality.
                    source.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                } else {
                    outputStream.write(jpegData);
                }
            }
        } catch (FileNotFoundException ex) {
            Log.e(TAG,ex.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(TAG,e.getMessage());
            return null;
        } finally {
            try {
                if (outputStream != null)
                    outputStream.close();
            } catch (Throwable t) {
            }
        }

        // The 7 is only an initial capacity; five values are put.
        ContentValues values = new ContentValues(7);
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATA,
                filePath);

        return cr.insert(IMAGE_URI, values);
    }
    /**
     * Holds the output path of the most recent video recording, set when recording begins.
     */
    String fileName = "";
    @Override
    public void onRecordStart() {
        // The progress timer runs only while recording; pause and cancel stop it, and
        // onTimerComplete ends the recording.
        mRecordTimer.startTimer();
    }

    @Override
    public void onRecordPause() {
        mRecordTimer.stopTimer();
    }

    @Override
    public void onRecordStop() {

    }

    @Override
    public void onRecordCancel() {
        mRecordTimer.stopTimer();
    }

    @Override
    public void onRecordResume() {

    }

    @Override
    public void onRecordError(int aErrorCode) {
        // 发现错误，结束录像
        mRecorder.end();
    }

    @Override
    public void onRecordCompleteSave(String path) {

    }

    @Override
    public void onTimerProgress(double percent) {

    }

    @Override
    public void onTimerComplete() {
        // 进度达到100%，关闭录像
        mRecorder.end();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each reading is compared with the previous sample, not with a fixed baseline. For
        // example, x moving from 0.1 to 1.0 gives a delta of 0.9, which is above 0.8 on that axis,
        // so the preview refocuses.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        if (!mInitialized) {
            mLastX = x;
            mLastY = y;
            mLastZ = z;
            mInitialized = true;
        }
        float deltaX = Math.abs(mLastX - x);
        float deltaY = Math.abs(mLastY - y);
        float deltaZ = Math.abs(mLastZ - z);
        if (deltaX > 0.8 || deltaY > 0.8 || deltaZ > 0.8) {
            cameraPreview.setFocus();
        }
        // The last values are updated on every event, so slow drift made of small steps never
        // crosses the threshold.
        mLastX = x;
        mLastY = y;
        mLastZ = z;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onVideoStop() {

    }
}
