package view;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;

import com.cyroren.media.IRecorder;
import com.cyroren.media.ProgressTimer;
import com.cyroren.media.RecorderImpl;
import com.cyroren.media.VideoHelper;
import com.lx.triptogether.GalleryActivity;
import com.telnedor.PreviewFrameBuffer;
import com.telnedor.TakePhoteActivity;
import com.telnedor.camare.FocusView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import bean.RGBFrame;

/**
 * The camera screen's engine: a square camera preview drawn with OpenGL ES 2, photo capture and
 * video recording through RecorderImpl. A finished photo or video is handed on to GalleryActivity
 * ("url", and "isrecord" 1 for a video).
 *
 * The preview starts when the view is resumed. The camera fills PreviewFrameBuffer.ARGBList; the
 * GL thread draws the oldest frame, passes it to the recorder while recording and removes it.
 * Until the GL thread draws (and wherever it never does), the main thread takes the frames at the
 * recording rate instead, so recording does not depend on the display.
 */
public class GLSurf extends GLSurfaceView implements IRecorder.IRecorderObserver, IRecorder.OnCameraStatusListener,
        ProgressTimer.RecordTimerObserver, ProgressTimer.VideoStopObserver {

    private static final String TAG = "GLSurf";

    private static final long FRAME_INTERVAL_MS = 1000 / 15;

    private RecorderImpl recorder;
    private ProgressTimer timer;
    private FocusView focusView;
    private Camera mCamera;
    private int cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
    private volatile boolean recording = false;
    private boolean normalEnd = false;
    private boolean focusing = false;

    /**
     * True while the GL thread has a surface to draw on, and so takes the frames.
     */
    private volatile boolean glDrawing = false;
    private final Object frameLock = new Object();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public GLSurf(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(new FrameRenderer());
        setRenderMode(RENDERMODE_CONTINUOUSLY);
        recorder = new RecorderImpl(getContext(), this);
        recorder.setObserver(this);
        recorder.setOnCameraStatusListener(this);
        timer = new ProgressTimer(this, this);
    }

    public void setFocusView(FocusView focusView) {
        this.focusView = focusView;
    }

    /**
     * While true, every drawn frame is also passed to the recorder.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /**
     * True when the coming end of the recording is wanted: the video is then handed on, otherwise
     * deleted.
     */
    public void setNormalEnd(boolean normalEnd) {
        this.normalEnd = normalEnd;
    }

    /**
     * Video mode (true) or photo mode; chooses the focus mode of the next preview start.
     */
    public void setRecord(boolean record) {
        recorder.setRecord(record);
    }

    /**
     * Called by RecorderImpl with the camera it opened.
     */
    public void setmCamera(Camera camera) {
        mCamera = camera;
        focusing = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The camera is closed at first and after release(). It is opened here rather than on the
        // GL thread: RecorderImpl's SurfaceTexture is only the camera's target and is never
        // updated, so its texture name needs no GL context.
        if (recorder.getmCamera() == null) {
            recorder.startPreview();
        }
        handler.removeCallbacks(framePump);
        handler.postDelayed(framePump, FRAME_INTERVAL_MS);
    }

    @Override
    public void onPause() {
        super.onPause();
        glDrawing = false;
        handler.removeCallbacks(framePump);
    }

    /**
     * Stops the progress timer and closes the camera. Safe to call repeatedly.
     */
    public void release() {
        timer.stopTimer();
        recorder.stopCameraPreview();
        mCamera = null;
        focusing = false;
    }

    /**
     * Autofocuses once and shows the focus frame meanwhile.
     */
    public void setFocus() {
        if (mCamera == null || focusing) {
            return;
        }
        focusing = true;
        if (focusView != null) {
            focusView.startFocus();
        }
        try {
            mCamera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    focusing = false;
                    if (focusView != null) {
                        focusView.endFocus(success);
                    }
                }
            });
        } catch (RuntimeException e) {
            // The camera refuses while it does not preview, e.g. while a video is being saved.
            Log.e(TAG, "autoFocus: " + e.getMessage());
            focusing = false;
            if (focusView != null) {
                focusView.endFocus(false);
            }
        }
    }

    public void startRecord(String name, boolean audio) {
        recorder.setOutputFile(VideoHelper.createNewPath(name));
        recorder.begin(audio);
    }

    public void stopRecord() {
        recorder.end();
        timer.stopTimer();
    }

    public void switchCamera(int cameraId) {
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT || cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            this.cameraId = cameraId;
        }
        recorder.switchToCamera(cameraId);
    }

    public void switchFlash(boolean open) {
        if (open) {
            recorder.openFlash();
        } else {
            recorder.closeFlash();
        }
    }

    /**
     * The photo arrives in onCameraStopped.
     */
    public void takePicture() {
        recorder.takePicture();
    }

    // Frames

    private static RGBFrame oldestFrame() {
        synchronized (PreviewFrameBuffer.ARGBList) {
            return PreviewFrameBuffer.ARGBList.isEmpty() ? null : PreviewFrameBuffer.ARGBList.get(0);
        }
    }

    /**
     * Passes a shown frame to the recorder while recording, then frees it.
     */
    private void passOn(RGBFrame frame) {
        if (recording) {
            recorder.addSample(frame.rgbBuffer, frame.timestamp);
        }
        PreviewFrameBuffer.ARGBList.remove(frame);
    }

    /**
     * Takes the queued frames on the main thread while the GL thread does not draw.
     */
    private final Runnable framePump = new Runnable() {
        @Override
        public void run() {
            if (!glDrawing) {
                synchronized (frameLock) {
                    RGBFrame frame;
                    while ((frame = oldestFrame()) != null) {
                        passOn(frame);
                    }
                }
            }
            handler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    private class FrameRenderer implements GLSurfaceView.Renderer {

        private static final String VERTEX_SHADER =
                "attribute vec4 aPosition;\n"
                        + "attribute vec2 aTexCoord;\n"
                        + "varying vec2 vTexCoord;\n"
                        + "void main() {\n"
                        + "  gl_Position = aPosition;\n"
                        + "  vTexCoord = aTexCoord;\n"
                        + "}\n";

        // The frame's ints 0xFFRRGGBB reach GL as the bytes B, G, R, A.
        private static final String FRAGMENT_SHADER =
                "precision mediump float;\n"
                        + "uniform sampler2D uTexture;\n"
                        + "varying vec2 vTexCoord;\n"
                        + "void main() {\n"
                        + "  vec4 c = texture2D(uTexture, vTexCoord);\n"
                        + "  gl_FragColor = vec4(c.b, c.g, c.r, 1.0);\n"
                        + "}\n";

        // Triangle strip: bottom left, bottom right, top left, top right.
        private final float[] positions = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
        private final FloatBuffer positionBuffer = floatBuffer(8);
        private final FloatBuffer texCoordBuffer = floatBuffer(8);

        private int program;
        private int texture;
        private int aPosition;
        private int aTexCoord;
        private int uTexture;
        private int texWidth = 0;
        private int texHeight = 0;
        private Boolean texBack = null;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            program = GLES20.glCreateProgram();
            GLES20.glAttachShader(program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
            GLES20.glAttachShader(program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            GLES20.glLinkProgram(program);
            aPosition = GLES20.glGetAttribLocation(program, "aPosition");
            aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
            uTexture = GLES20.glGetUniformLocation(program, "uTexture");

            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            texture = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            texWidth = 0;
            texHeight = 0;
            texBack = null;

            positionBuffer.clear();
            positionBuffer.put(positions).position(0);
            glDrawing = true;
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            synchronized (frameLock) {
                RGBFrame frame = oldestFrame();
                if (frame != null) {
                    upload(frame);
                    passOn(frame);
                }
            }
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (texWidth == 0) {
                return;
            }
            GLES20.glUseProgram(program);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            GLES20.glUniform1i(uTexture, 0);
            GLES20.glEnableVertexAttribArray(aPosition);
            GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, positionBuffer);
            GLES20.glEnableVertexAttribArray(aTexCoord);
            GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(aPosition);
            GLES20.glDisableVertexAttribArray(aTexCoord);
        }

        private void upload(RGBFrame frame) {
            int width = PreviewFrameBuffer.getFrameWidth();
            int height = PreviewFrameBuffer.getFrameHeight();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
            frame.rgbBuffer.position(0);
            if (width != texWidth || height != texHeight) {
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frame.rgbBuffer);
                texWidth = width;
                texHeight = height;
                texBack = null;
            } else {
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, frame.rgbBuffer);
            }
            if (texBack == null || texBack != frame.isBack) {
                setTexCoords(width, height, frame.isBack);
                texBack = frame.isBack;
            }
        }

        /**
         * Shows the centred height x height square of the landscape frame turned 90 degrees
         * clockwise, mirrored for the front camera: the picture TaskThread records.
         */
        private void setTexCoords(int width, int height, boolean isBack) {
            float s0 = (width - height) / 2f / width;
            float s1 = 1f - s0;
            float[] coords;
            if (isBack) {
                coords = new float[]{s1, 1f, s1, 0f, s0, 1f, s0, 0f};
            } else {
                coords = new float[]{s0, 1f, s0, 0f, s1, 1f, s1, 0f};
            }
            texCoordBuffer.clear();
            texCoordBuffer.put(coords).position(0);
        }

        private int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e(TAG, "shader: " + GLES20.glGetShaderInfoLog(shader));
            }
            return shader;
        }
    }

    private static FloatBuffer floatBuffer(int count) {
        return ByteBuffer.allocateDirect(count * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    // Photo

    /**
     * Receives the JPEG of a photo: crops it to the square the preview shows, saves it under
     * TakePhoteActivity.PATH, adds it to the MediaStore and opens it in GalleryActivity.
     */
    @Override
    public void onCameraStopped(byte[] data, int width, int height) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        long dateTaken = System.currentTimeMillis();
        String filename = DateFormat.format("yyyy-MM-dd kk.mm.ss", dateTaken).toString() + ".jpg";
        if (bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            if (w < h) {
                bitmap = Bitmap.createBitmap(bitmap, 0, (h - w) / 2, w, w);
            } else {
                // Landscape sensor picture: the centred square turned upright, mirrored for the
                // front camera like the preview.
                Matrix matrix = new Matrix();
                if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    matrix.postScale(-1f, 1f);
                }
                matrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, (w - h) / 2, 0, h, h, matrix, true);
            }
        }
        insertImage(getContext().getContentResolver(), filename, dateTaken, TakePhoteActivity.PATH, filename,
                bitmap, data);
        Intent intent = new Intent(getContext(), GalleryActivity.class);
        intent.putExtra("url", TakePhoteActivity.PATH + filename);
        getContext().startActivity(intent);
    }

    /**
     * Writes the picture to directory/filename (the bitmap as JPEG, or the camera's bytes when it
     * could not be decoded) and adds it to the MediaStore. An existing file is not overwritten.
     */
    private Uri insertImage(ContentResolver cr, String name, long dateTaken, String directory, String filename,
                            Bitmap source, byte[] jpegData) {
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
                    source.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                } else {
                    outputStream.write(jpegData);
                }
            }
        } catch (FileNotFoundException ex) {
            Log.e(TAG, ex.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            return null;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (Throwable t) {
            }
        }

        ContentValues values = new ContentValues(7);
        values.put(MediaStore.Images.Media.TITLE, name);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
        values.put(MediaStore.Images.Media.DATE_TAKEN, dateTaken);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The MediaStore no longer takes a file path (_data): the row gets its own copy.
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/AndroidMedia");
            // The copy is written to the row's own path, which Android 11 and later let the app
            // that made the row write to directly.
            Uri uri = cr.insert(TakePhoteActivity.IMAGE_URI, values);
            if (uri != null) {
                Cursor cursor = cr.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        try {
                            File copy = new File(cursor.getString(0));
                            copy.getParentFile().mkdirs();
                            Files.copy(new File(filePath).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage());
                        }
                    }
                    cursor.close();
                }
            }
            return uri;
        }
        values.put(MediaStore.Images.Media.DATA, filePath);
        return cr.insert(TakePhoteActivity.IMAGE_URI, values);
    }

    // Recording

    @Override
    public void onRecordStart() {
        timer.startTimer();
    }

    @Override
    public void onRecordCancel() {
        timer.stopTimer();
    }

    @Override
    public void onRecordStop() {
    }

    @Override
    public void onRecordPause() {
        timer.stopTimer();
    }

    @Override
    public void onRecordResume() {
    }

    @Override
    public void onRecordError(int code) {
        recorder.end();
    }

    /**
     * The file is complete: hand it on after a wanted end, delete it otherwise.
     */
    @Override
    public void onRecordCompleteSave(String path) {
        if (normalEnd) {
            normalEnd = false;
            Intent intent = new Intent(getContext(), GalleryActivity.class);
            intent.putExtra("isrecord", 1);
            intent.putExtra("url", path);
            getContext().startActivity(intent);
        } else {
            new File(path).delete();
        }
    }

    @Override
    public void onTimerProgress(double progress) {
        Intent intent = new Intent("video_progress");
        intent.putExtra("progress", progress);
        getContext().sendBroadcast(intent);
    }

    /**
     * The longest video (15 s) is reached: it ends like a stop by the user.
     */
    @Override
    public void onTimerComplete() {
        normalEnd = true;
        stopRecord();
    }

    @Override
    public void onVideoStop() {
        getContext().sendBroadcast(new Intent("video_stop"));
    }
}
