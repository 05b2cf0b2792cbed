/*
 * Robolectric tests for the camera screen (TakePhoteActivity), the gallery, the one-page publish
 * form (CreateActivity) and the write tab's list of the user's notes; the static helpers here also
 * serve PublishingEditorJobsTest. The class-wide JpegCamera shadow and devices() build the phone:
 * two cameras, an accelerometer, an audio source that delivers bytes at real-time rate, and a
 * MediaStore answered from the files that photo() writes. Tests drive activities by clicks and
 * lifecycle calls, then check the RecordItem and Record rows through DBUtil, toasts,
 * SharedPreferences and the backend's JSON from get(). Recording steps run in real time: frames()
 * feeds preview frames, and slowlyStarted() sleeps and idles the looper until the next screen
 * opens.
 */
package com.lx.triptogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.EditText;
import android.widget.TextView;

import com.cyroren.media.RecorderImpl;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telnedor.TakePhoteActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import bean.CityModel;
import bean.Record;
import bean.RecordItem;
import dbUtils.DBUtil;
import utils.SharedPreferencesUtils;
import view.GLSurf;

/**
 * Publishing: the camera screen (photo, video), the gallery, publishing a note, my notes. The
 * device: two cameras whose shutter delivers a 640x480 JPEG, an accelerometer, a microphone and a
 * MediaStore answered from files the tests write.
 */
@Config(shadows = PublishingJobsTest.JpegCamera.class)
public class PublishingJobsTest extends BackendTestBase {

    /**
     * The account that signIn, draft and the backend queries use.
     */
    static final String DEMO = "demo@triptogether.example";
    /** Bytes of one recorded 480x480 frame as it reaches the file (YUV 4:2:0). */
    static final int FRAME_BYTES = 480 * 480 * 3 / 2;

    /**
     * The camera's shutter: the sensor's picture as a landscape JPEG. As a phone's camera, it
     * refuses parameters with a preview fps range that it does not list.
     */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera this shadow stands behind, handed back to the JPEG callback as the real
         * device would pass it.
         */
        @RealObject Camera real;

        /**
         * Accepts parameters only when their preview fps range equals one listed pair, compared as
         * min and max. For example, with (10000,30000) and (30000,30000) listed, a range of
         * 15000,15000 throws and a range of 10000,30000 passes.
         */
        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            int[] range = new int[2];
            parameters.getPreviewFpsRange(range);
            for (int[] listed : parameters.getSupportedPreviewFpsRange()) {
                if (Arrays.equals(listed, range)) {
                    super.setParameters(parameters);
                    return;
                }
            }
            throw new RuntimeException("setParameters failed");
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                Camera.PictureCallback jpeg) {
            // The shutter and raw callbacks are ignored. The JPEG callback gets a 640x480 picture
            // at quality 90, synchronously on the caller's thread.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The picture is landscape, so the 480x480 file that takeASquarePhotoFromTheReadTab
            // expects must come from the app's own cropping.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), real);
        }
    }

    /** The device's MediaStore: the images written by {@link #photo}, newest first. */
    static class MediaStoreProvider extends ContentProvider {
        final List<File> images = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor has exactly the requested columns. Selection, arguments and sort order
            // are ignored.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Thumbnail queries always get an empty cursor, so the app finds no ready thumbnails.
            if (uri.getPath().contains("thumbnails")) {
                return cursor;
            }
            // Ids are 1-based list positions, visited from the last image added down to the first.
            // With images [a, b], a query for media/1 returns one row with a's path and _id 1,
            // while the base images URI returns b (2) and then a (1). Every other requested column
            // is 0.
            for (int id = images.size(); id >= 1; id--) {
                if (uri.getLastPathSegment().equals(String.valueOf(id)) || uri.equals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)) {
                    Object[] row = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        row[i] = projection[i].equals(MediaStore.Images.Media.DATA)
                                ? images.get(id - 1).getPath() : projection[i].equals("_id") ? id : 0;
                    }
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; the list is filled directly by the tests.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports JPEG, because the provider only ever holds JPEG files.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes through the resolver change nothing. The image list is changed only by adding
            // to images.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * A fresh provider per test, so images from one test never appear in another.
     */
    MediaStoreProvider mediaStore = new MediaStoreProvider();
    Application app;

    @Before
    public void device() {
        app = RuntimeEnvironment.getApplication();
        // devices() is static so that PublishingEditorJobsTest can install the same device.
        devices(mediaStore);
    }

    static void devices(MediaStoreProvider mediaStore) {
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Back camera at id 0, front camera at id 1. takeASquarePhotoFromTheReadTab compares the
        // last opened id with the facing constants, which relies on these ids.
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // One accelerometer, so the camera screen's movement listener has a sensor to register on.
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // 44.1 kHz 16-bit stereo arrives in real time.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // 44100 samples × 2 bytes × 2 channels = 176400 bytes per second. A 4096-byte read
                // sleeps 4096000 / 176400 = 23 ms, using integer division. The whole requested
                // size is reported as read, so the recorder never sees a short read.
                sleep(size * 1000L / 176400);
                return size;
            }
        });
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
    }

    static void sleep(long ms) {
        try {
            // An interrupt becomes an AssertionError, so callers need neither a throws clause nor
            // a catch.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes a JPEG to the device's storage and adds it to the MediaStore. */
    File photo(String path, int width, int height) throws IOException {
        // Paths are relative to external storage, for example DCIM/Camera/IMG_1.jpg.
        File file = jpeg(new File(Environment.getExternalStorageDirectory(), path), width, height);
        // Appending makes the newest photo the last in the list, so it gets the highest id and
        // comes first in full listings.
        mediaStore.images.add(file);
        return file;
    }

    static File jpeg(File file, int width, int height) throws IOException {
        // Creates the missing folders first. A failure to create them is ignored here and shows up
        // as the FileOutputStream failing.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // A solid blue picture; only its dimensions matter to the tests.
            bitmap.eraseColor(Color.BLUE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The camera GLSurf's recorder has open. */
    static Camera camera(TakePhoteActivity take) {
        GLSurf gl = take.findViewById(R.id.gl_surfaceview);
        // The recorder is a private field of GLSurf and is read by reflection.
        // pickUpToSixPhotosByFolder expects null once the camera screen has let the camera go.
        return ((RecorderImpl) ReflectionHelpers.getField(gl, "recorder")).getmCamera();
    }

    /** The camera delivers preview frames at about 15 fps. */
    static void frames(Camera camera, int count) {
        for (int i = 0; i < count; i++) {
            // Each frame is an empty 640x480 YUV 4:2:0 buffer of 460800 bytes, followed by 70 ms
            // of looper time, about 14 frames per second.
            shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(70));
        }
    }

    /** Runs the looper in real time until the activity starts another one (at most 30 s). */
    static Intent slowlyStarted(Activity from) {
        // A real-time deadline 30 s ahead, because recording and encoding run on threads that the
        // paused looper does not drive.
        long end = System.currentTimeMillis() + 30000;
        Intent next;
        while ((next = shadowOf(from).getNextStartedActivity()) == null) {
            assertTrue("nothing started", System.currentTimeMillis() < end);
            // Real sleep lets the background threads progress, and the matching 50 ms of looper
            // time runs whatever they posted to the main thread.
            sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return next;
    }

    static List<RecordItem> items() {
        // Every entry in the table, whatever note it belongs to; the tests treat these as the
        // entries currently picked.
        return new DBUtil(RuntimeEnvironment.getApplication()).queryAllRecordItem();
    }

    /** The backend's MsgData for a GET, as the app's requests reach it. */
    static JsonElement get(String query) throws IOException {
        // Reads the backend's reply for the query and returns its MsgData member. A reply that is
        // not a JSON object fails the cast, and a missing MsgData gives null.
        try (InputStream in = new URL("http://api.example:8080/yms/" + query).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().get("MsgData");
        }
    }

    /** Clicks the grid or list cell at position, as the user taps it. */
    static void tap(AdapterView<?> view, int position) {
        // Runs pending layout first, so the cell exists as a child. The child index is offset by
        // the first visible position, and the position doubles as the row id.
        shadowOf(Looper.getMainLooper()).idle();
        View cell = view.getChildAt(position - view.getFirstVisiblePosition());
        view.performItemClick(cell, position, position);
    }

    /** Picks the city in the PlaceActivity the activity started for a result, and returns it. */
    static void pickCity(Activity from, String name) {
        // Launches the PlaceActivity that was requested and clicks every row whose CityModel name
        // matches. It then hands the place screen's result code and intent back to the caller, as
        // the system would.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        PlaceActivity place = launch(intent);
        ListView cities = place.findViewById(R.id.place_lv);
        for (int i = 0; i < cities.getCount(); i++) {
            if (((CityModel) cities.getItemAtPosition(i)).getCityName().equals(name)) {
                cities.performItemClick(null, i, i);
            }
        }
        shadowOf(from).receiveResult(intent, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
    }

    /** Waits until the gallery shows a folder. */
    static GridView grid(GalleryActivity gallery) {
        GridView grid = gallery.findViewById(R.id.gallery_gridview);
        // The adapter is set only once the album has been read, which happens off the main thread.
        waitUntil(() -> grid.getAdapter() != null);
        return grid;
    }

    /** Shows the gallery's folder of that name. */
    static void folder(GalleryActivity gallery, String name) {
        Spinner spinner = gallery.findViewById(R.id.spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Selects the matching spinner entry, if any. With no match, the selection is left
            // unchanged.
            if (spinner.getItemAtPosition(i).equals(name)) {
                spinner.setSelection(i);
            }
        }
        // Runs the selection listener, which swaps the grid to that folder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the newest photos in the gallery, and opens CreateActivity with them. */
    static CreateActivity createWith(int photos) {
        // Opens the gallery directly with no extras, so it shows the whole album, and taps the
        // first cells in grid order.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        GridView grid = grid(gallery);
        for (int i = 0; i < photos; i++) {
            tap(grid, i);
        }
        gallery.findViewById(R.id.next_tv).performClick();
        // Next stores the picked photos and starts CreateActivity, which is launched here.
        return launch(shadowOf(gallery).getNextStartedActivity());
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads from the decor view, so ids inside the activity's window resolve the same way as in a
     * dialog.
     */
    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Publishes, and returns the toast. */
    static String publish(CreateActivity create) {
        // Clearing earlier toasts makes the wait end on the toast this click produces, either an
        // error or a success.
        ShadowToast.reset();
        create.findViewById(R.id.next_tv).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** A local note as CreateNotesActivity stores it; returns its idFlag. */
    static String draft(String title, String createTime) {
        DBUtil db = new DBUtil(RuntimeEnvironment.getApplication());
        Record record = new Record();
        record.setAccount(DEMO);
        record.setTitle(title);
        record.setCreateTime(createTime);
        // Every draft is set in Beijing with code CN010, and the start time equals the create
        // time.
        record.setTravelCity("北京");
        record.setTravelCityCode("CN010");
        record.setTravelStartTime(createTime);
        record.setPraiseTotal(0);
        record.setViewTotal(0);
        // Status 0: a local draft, not yet uploaded.
        record.setStatus(0);
        db.insertRecord(record);
        // Returns getRecordId() after the insert as a string. The tests pass it as the recordID
        // extra and query by it as the idFlag.
        return String.valueOf(db.getRecordId());
    }

    /** The local copy of the seed's published note 2, as an upload from this device leaves it. */
    static void publishedCopy() {
        HashMap<String, Object> map = new HashMap<>();
        // Marks the stored draft as uploaded and links it to the backend's note 2.
        map.put("status", 1);
        map.put("travelNoteId", "2");
        new DBUtil(RuntimeEnvironment.getApplication()).updateRecord(map, "idFlag", draft("故宫一日游", "2016-05-03 21:00:00"));
    }

    /** The write tab of a new main screen. */
    static View writeTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The write tab is a fragment. Switching the tab host to it attaches the fragment, whose
        // view is then looked up by the same tag.
        main.tabhost.setCurrentTabByTag("write");
        waitUntil(() -> true);
        return main.getFragmentManager().findFragmentByTag("write").getView();
    }

    static View row(ListView list, int position) {
        // Lays out pending rows first, so the child at that position exists.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    @Test
    public void takeASquarePhotoFromTheReadTab() throws Exception {
        signIn(DEMO, "demo123");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A leftover entry from an earlier pick, which opening the camera must discard.
        RecordItem left = new RecordItem();
        left.setMediaUrl("/left/over.jpg");
        new DBUtil(app).insertRecordItem(left);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.write).performClick();
        TakePhoteActivity take = launch(waitForStarted(main));
        // Opening the camera drops the entries picked before; the preview is a square.
        assertTrue(items().isEmpty());
        View preview = take.findViewById(R.id.gl_surfaceview);
        // The preview's layout width and height must be equal.
        assertEquals(preview.getLayoutParams().width, preview.getLayoutParams().height);

        Camera camera = camera(take);
        take.findViewById(R.id.blbl_chb).performClick();
        take.findViewById(R.id.blbl_chb).performClick();
        // Two taps cycle the flash to off, and a third tap sets it to auto.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        take.findViewById(R.id.blbl_chb).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, camera.getParameters().getFlashMode());

        take.findViewById(R.id.cha_btn).performClick();
        // Switching cameras opens the front camera and releases the back one. Switching again
        // opens the back camera anew, so camera() is re-read before the preview is checked.
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isReleased());
        take.findViewById(R.id.cha_btn).performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        camera = camera(take);
        assertTrue(shadowOf(camera).isPreviewing());

        // The phone is moved: the camera focuses again.
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 0f, 9.8f}).build());
        assertFalse(shadowOf(camera).hasRequestedAutoFocus());
        // A change of 0.9 on the z axis is treated as movement and requests autofocus.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 0f, 8.9f}).build());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());

        take.findViewById(R.id.paizhao_btn).performClick();
        Intent previewIntent = waitForStarted(take);
        String url = previewIntent.getStringExtra("url");
        Bitmap photo = BitmapFactory.decodeFile(url);
        // The 640x480 shot arrives in the preview as a 480x480 file.
        assertEquals(480, photo.getWidth());
        assertEquals(480, photo.getHeight());

        GalleryActivity gallery = launch(previewIntent);
        // A single picture hides the folder spinner.
        assertEquals(View.GONE, gallery.findViewById(R.id.spinner).getVisibility());
        gallery.findViewById(R.id.next_tv).performClick();
        Intent createIntent = shadowOf(gallery).getNextStartedActivity();
        // The gallery hands a single photo to CreateActivity with tag 1, and stores it as an entry
        // of cType 0.
        assertEquals(1, createIntent.getIntExtra("tag", 0));
        RecordItem item = items().get(0);
        assertEquals(url, item.getMediaUrl());
        assertEquals(0, (int) item.getcType());
        CreateActivity create = launch(createIntent);
        assertNotNull(((ImageView) create.findViewById(R.id.pz_iv)).getDrawable());

        // Next on the camera screen, with no take in progress, goes straight to the publish form.
        take.findViewById(R.id.next_tv).performClick();
        assertEquals(CreateActivity.class.getName(),
                shadowOf(take).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPhotoTakenWhilePickedPhotosAreStoredIsItsOwnNote() throws Exception {
        signIn(DEMO, "demo123");
        photo("DCIM/Camera/IMG_1.jpg", 640, 480);
        // A picked photo stays stored when its note's add cell opens a gallery that is cancelled.
        CreateActivity create = createWith(1);
        // One photo plus the add cell, so position 1 is the add cell. It opens a gallery that is
        // then cancelled.
        tap(create.findViewById(R.id.gv), 1);
        launch(shadowOf(create).getNextStartedActivity()).findViewById(R.id.quxiao_tv).performClick();
        // Back on the camera screen, a photo is taken.
        File shot = jpeg(new File(Environment.getExternalStorageDirectory(), "shot.jpg"), 480, 480);
        // The camera screen would open the gallery with the shot's path in the url extra, as done
        // here.
        GalleryActivity gallery = launch(new Intent(app, GalleryActivity.class).putExtra("url", shot.getPath()));
        gallery.findViewById(R.id.next_tv).performClick();
        assertEquals(1, shadowOf(gallery).getNextStartedActivity().getIntExtra("tag", 0));
        List<RecordItem> stored = items();
        // The shot replaces the photo picked before, instead of joining it.
        assertEquals(1, stored.size());
        assertEquals(shot.getPath(), stored.get(0).getMediaUrl());
    }

    @Test
    public void aCameraWithoutAFixedFifteenFpsRangePreviews() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // This phone's back camera offers 15 fps only within a range.
        Camera back = Camera.open(0);
        back.getParameters().set("preview-fps-range", "10000,30000");
        back.getParameters().set("preview-fps-range-values", "(10000,30000),(30000,30000)");
        back.release();
        TakePhoteActivity take = Robolectric.buildActivity(TakePhoteActivity.class).setup().get();
        assertTrue(shadowOf(camera(take)).isPreviewing());
    }

    @Test
    public void recordAVideoWithSoundAndPreviewIt() throws Exception {
        signIn(DEMO, "demo123");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        TakePhoteActivity take = Robolectric.buildActivity(TakePhoteActivity.class).setup().get();
        // Switches to video mode; the next shutter tap starts recording.
        take.findViewById(R.id.luxiang_btn).performClick();
        take.findViewById(R.id.paizhao_btn).performClick();
        // Leaving while recording is refused with a toast.
        take.findViewById(R.id.next_tv).performClick();
        assertEquals("请停止视频录制", ShadowToast.getTextOfLatestToast());
        frames(camera(take), 10);
        // Real time passes so that the audio thread writes and the progress bar advances. Idling
        // the looper then applies the posted progress.
        sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        int progress = ((ProgressBar) take.findViewById(R.id.progressBar)).getProgress();
        assertTrue(progress > 0 && progress < 100);

        // The second shutter tap ends the take. The progress view stays visible while the file is
        // finished off.
        take.findViewById(R.id.paizhao_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, take.findViewById(R.id.video_progress_bar).getVisibility());
        Intent previewIntent = slowlyStarted(take);
        assertEquals(1, previewIntent.getIntExtra("isrecord", 0));
        File video = new File(previewIntent.getStringExtra("url"));
        assertTrue(video.getName().endsWith(".mp4"));
        // Ten frames, and the sound besides.
        assertTrue(video.length() > 10L * FRAME_BYTES);

        // Gives the file a first frame, so the gallery can write the cover picture.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000, Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
        GalleryActivity gallery = launch(previewIntent);
        gallery.findViewById(R.id.next_tv).performClick();
        Intent createIntent = shadowOf(gallery).getNextStartedActivity();
        // A video goes to CreateActivity with tag 2 and is stored as an entry of cType 1, with a
        // cover file.
        assertEquals(2, createIntent.getIntExtra("tag", 0));
        RecordItem item = items().get(0);
        assertEquals(video.getPath(), item.getMediaUrl());
        assertEquals(1, (int) item.getcType());
        assertTrue(new File(item.getCoverPic()).exists());
        CreateActivity create = launch(createIntent);
        assertEquals(View.VISIBLE, create.findViewById(R.id.video).getVisibility());
    }

    @Test
    public void theModeSwitchTappedWhileRecordingWorksAfterTheTake() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ActivityController<TakePhoteActivity> controller = Robolectric.buildActivity(TakePhoteActivity.class).setup();
        TakePhoteActivity take = controller.get();
        View mode = take.findViewById(R.id.luxiang_btn);
        mode.performClick();
        take.findViewById(R.id.paizhao_btn).performClick();
        // The mode switch is tapped mid-take; it must not change the mode, and the shutter label
        // still says video.
        mode.performClick();
        assertEquals("录视频", text(take, R.id.paizhao_tv));
        take.findViewById(R.id.paizhao_btn).performClick();
        slowlyStarted(take);
        // Back from the video's preview.
        controller.pause().stop().restart().start().resume();
        assertTrue(mode.isClickable());
    }
    @Test
    public void refusedMicrophoneRecordsMuteAndFifteenSecondsEndTheTake() throws Exception {
        signIn(DEMO, "demo123");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        TakePhoteActivity take = Robolectric.buildActivity(TakePhoteActivity.class).setup().get();
        take.findViewById(R.id.luxiang_btn).performClick();
        // Never asked: the shutter asks for the microphone and records nothing yet.
        take.findViewById(R.id.paizhao_btn).performClick();
        // With the microphone never asked for, the shutter requests it with code 2 and does not
        // start a take, so Next still opens the publish form.
        assertEquals(2, shadowOf(take).getLastRequestedPermission().requestCode);
        shadowOf(take).clearNextStartedActivities();
        take.findViewById(R.id.next_tv).performClick();
        assertEquals(CreateActivity.class.getName(),
                shadowOf(take).getNextStartedActivity().getComponent().getClassName());
        // The refusal disables the audio toggle.
        take.onRequestPermissionsResult(2, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(take.findViewById(R.id.audio_btn).isClickable());

        // Refused before: the next tap records without sound.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        long start = System.currentTimeMillis();
        take.findViewById(R.id.paizhao_btn).performClick();
        assertEquals("录音未授权，视频无声音", ShadowToast.getTextOfLatestToast());
        frames(camera(take), 3);
        Intent previewIntent = slowlyStarted(take);
        // No second tap is made, so the take must end by itself after at least 15000 ms. The
        // progress bar must reach 90 or more by then.
        assertTrue(System.currentTimeMillis() - start >= 15000);
        assertTrue(((ProgressBar) take.findViewById(R.id.progressBar)).getProgress() >= 90);
        // No audio is written, so the file holds exactly the three frames: 3 × 345600 = 1,036,800
        // bytes.
        assertEquals(3L * FRAME_BYTES, new File(previewIntent.getStringExtra("url")).length());
    }

    @Test
    public void pickUpToSixPhotosByFolder() throws Exception {
        signIn(DEMO, "demo123");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        photo("Pictures/Trip/bund.jpg", 800, 600);
        photo("Pictures/Trip/tower.jpg", 600, 800);
        for (int i = 1; i <= 5; i++) {
            // Seven photos in total: two in Pictures/Trip and five in DCIM/Camera.
            photo("DCIM/Camera/IMG_" + i + ".jpg", 640, 480);
        }
        TakePhoteActivity take = Robolectric.buildActivity(TakePhoteActivity.class).setup().get();
        take.findViewById(R.id.xiangce_btn).performClick();
        // Opening the album lets the camera go.
        assertNull(camera(take));
        GalleryActivity gallery = launch(shadowOf(take).getNextStartedActivity());
        GridView grid = grid(gallery);
        Spinner spinner = gallery.findViewById(R.id.spinner);
        // One spinner entry for each folder, plus the all-pictures entry.
        assertEquals(3, spinner.getCount());

        folder(gallery, "Trip");
        assertEquals(2, grid.getCount());
        tap(grid, 0);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.select_iv).getVisibility());
        // A second tap on a cell unpicks it; the tap after that picks it again.
        tap(grid, 0);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.select_iv).getVisibility());
        tap(grid, 0);
        tap(grid, 1);

        folder(gallery, "所有图片");
        assertEquals(7, grid.getCount());
        for (int i = 0; i < 4; i++) {
            tap(grid, i);
        }
        // Two picks in Trip and four here make six. A seventh pick is refused and the cell stays
        // unmarked.
        tap(grid, 4);
        assertEquals("最多可选6张照片", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, grid.getChildAt(4).findViewById(R.id.select_iv).getVisibility());

        gallery.findViewById(R.id.next_tv).performClick();
        Intent createIntent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(6, ((List<?>) createIntent.getSerializableExtra("uri")).size());
        List<RecordItem> picked = items();
        assertEquals(6, picked.size());
        for (RecordItem item : picked) {
            assertTrue(new File(item.getMediaUrl()).exists());
            // Each picked photo's cover is its MediaStore content URI, while mediaUrl is a file on
            // storage.
            assertTrue(item.getCoverPic().startsWith("content://media/"));
            assertEquals(0, (int) item.getcType());
            assertEquals("tutu", item.getContent());
        }
    }

    @Test
    public void anAlbumWithoutPhotosSaysSo() {
        Robolectric.buildActivity(GalleryActivity.class).setup();
        // An empty MediaStore makes the gallery report that the album has no data.
        waitForToast("相册中无数据");
    }

    @Test
    public void leavingTheGalleryBeforeTheAlbumIsRead() throws Exception {
        photo("DCIM/Camera/IMG_1.jpg", 640, 480);
        PausedExecutorService reading = new PausedExecutorService();
        // The album read is an AsyncTask that this executor holds back until runAll.
        ShadowPausedAsyncTask.overrideExecutor(reading);
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        controller.get().findViewById(R.id.quxiao_tv).performClick();
        controller.pause().stop().destroy();
        // The read finishes after the gallery has been destroyed, and its result must still be
        // saved to preferences.
        reading.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // The album read is kept for the next visit.
        assertTrue(SharedPreferencesUtils.getValues(app, "picture_files").contains("IMG_1.jpg"));
    }

    @Test
    public void aPickShowsInEveryGroupAndAReadAgainListsEachFolderAndPhotoOnce() throws Exception {
        photo("Pictures/Trip/bund.jpg", 800, 600);
        photo("DCIM/Camera/IMG_1.jpg", 640, 480);
        ActivityController<GalleryActivity> controller = Robolectric.buildActivity(GalleryActivity.class).setup();
        GalleryActivity gallery = controller.get();
        GridView grid = grid(gallery);
        folder(gallery, "Trip");
        tap(grid, 0);
        // Back to the gallery after a photo was taken elsewhere: the album is read again.
        controller.pause().stop();
        // A new photo appears while the gallery is stopped, so it can only show up through a fresh
        // read on restart.
        photo("DCIM/Camera/IMG_2.jpg", 640, 480);
        controller.restart().start().resume();
        View progress = gallery.findViewById(R.id.gallery_progressbar);
        waitUntil(() -> progress.getVisibility() == View.GONE);
        // Reading again must not duplicate folders: Trip, Camera and all pictures are still three
        // entries.
        assertEquals(3, ((Spinner) gallery.findViewById(R.id.spinner)).getCount());
        folder(gallery, "所有图片");
        assertEquals(3, grid.getCount());
        // The pick made in Trip also shows in the all-pictures grid, and there the same photo is
        // cell 2.
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.select_iv).getVisibility());
        // Tapped there, bund.jpg is no longer picked.
        tap(grid, 2);
        tap(grid, 0);
        gallery.findViewById(R.id.next_tv).performClick();
        List<RecordItem> picked = items();
        assertEquals(1, picked.size());
        assertTrue(picked.get(0).getMediaUrl().endsWith("IMG_2.jpg"));
    }

    @Test
    public void publishANoteWithTwoPhotos() throws Exception {
        signIn(DEMO, "demo123");
        photo("Pictures/Trip/bund.jpg", 800, 600);
        photo("Pictures/Trip/tower.jpg", 600, 800);
        CreateActivity create = createWith(2);
        // Two photos plus the add cell.
        assertEquals(3, ((GridView) create.findViewById(R.id.gv)).getCount());
        type(create, R.id.title_et, "外滩的夜");
        create.findViewById(R.id.sel_layout).performClick();
        pickCity(create, "上海");
        // The picked city appears in the location view. For Shanghai the server later records code
        // CN020.
        assertEquals("上海", ((TextView) create.findViewById(R.id.loc_tv)).getText().toString());
        type(create, R.id.view_et, "外滩");
        type(create, R.id.day_et, "3");
        type(create, R.id.money_et, "800");
        assertEquals("发布成功", publish(create));
        assertTrue(create.isFinishing());
        // A successful publish clears the picked entries and leaves no local note.
        assertTrue(items().isEmpty());
        assertTrue(new DBUtil(app).queryRecord(DEMO).isEmpty());

        JsonObject newest = get("travelnoteapi.i?m=getTravelNoteNewest&account=&startIndex=0&num=10")
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("外滩的夜", newest.get("title").getAsString());
        assertEquals("CN020", newest.get("travelCityCode").getAsString());
        JsonObject note = get("travelnoteapi.i?m=getTravelNote&account=&travelNoteId=" + newest.get("id").getAsString())
                .getAsJsonObject();
        assertEquals("外滩", note.get("travelSite").getAsString());
        assertEquals("3", note.get("travelDays").getAsString());
        assertEquals("800", note.get("perCost").getAsString());
        JsonArray photos = note.getAsJsonArray("travelNoteItemList");
        assertEquals(2, photos.size());
        for (JsonElement item : photos) {
            try (InputStream in = new URL("http://api.example:8080/yms/"
                    + item.getAsJsonObject().get("mediaUrl").getAsString()).openStream()) {
                // Each mediaUrl the server returns must download as a decodable image.
                assertNotNull(BitmapFactory.decodeStream(in));
            }
        }
        // Each photo was sent with its own size.
        List<String> sizes = new ArrayList<>();
        // The app logs each item's JSON under this tag, and those logs give the sizes sent for
        // every photo.
        for (ShadowLog.LogItem sent : ShadowLog.getLogsForTag("json--->")) {
            JsonObject item = JsonParser.parseString(sent.msg).getAsJsonObject();
            sizes.add(item.get("imageWidth").getAsInt() + "x" + item.get("imageHeight").getAsInt());
        }
        assertEquals(2, sizes.size());
        // The sizes are those of the source files, 800x600 and 600x800, not those of the
        // downscaled copies.
        assertTrue(sizes.contains("800x600") && sizes.contains("600x800"));
    }
    @Test
    public void publishChecksTheFormInTheCodesOrder() throws Exception {
        signIn(DEMO, "demo123");
        CreateActivity empty = Robolectric.buildActivity(CreateActivity.class).setup().get();
        // An empty form fails first on the missing pictures.
        assertEquals("添加完图片再上传吧", publish(empty));
        photo("Pictures/Trip/bund.jpg", 800, 600);
        CreateActivity create = createWith(1);
        assertEquals("此时心情不能为空", publish(create));
        type(create, R.id.title_et, "故宫的雪");
        assertEquals("旅游地点未选，请选择旅游地点", publish(create));
        create.findViewById(R.id.sel_layout).performClick();
        pickCity(create, "北京");
        assertEquals("旅游景点未填，请填写旅游景点", publish(create));
        type(create, R.id.view_et, "故宫");
        // Rejected day counts: zero, over 30, a value with text, and a number too long for an int.
        for (String days : new String[] {"0", "31", "3天", "12345678901"}) {
            type(create, R.id.day_et, days);
            assertEquals("旅行天数只能是大于0小于30的整数", publish(create));
        }
        // 30 is accepted, so the upper bound is inclusive.
        type(create, R.id.day_et, "30");
        for (String cost : new String[] {"0", "1.5"}) {
            type(create, R.id.money_et, cost);
            assertEquals("人均消费只能是大于0的整数", publish(create));
        }
        // An empty cost is accepted, so the cost field is optional.
        type(create, R.id.money_et, "");
        assertEquals("发布成功", publish(create));
        JsonObject note = get("travelnoteapi.i?m=getTravelNoteNewest&account=&startIndex=0&num=10")
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("故宫的雪", note.get("title").getAsString());
        assertEquals("CN010", note.get("travelCityCode").getAsString());

        // A cost past an int's range is a cost like any other.
        CreateActivity again = createWith(1);
        type(again, R.id.title_et, "故宫的雪");
        // 12345678901 exceeds the largest int, 2147483647, yet it is accepted and stored as given.
        type(again, R.id.money_et, "12345678901");
        assertEquals("发布成功", publish(again));
        assertEquals("12345678901", get("travelnoteapi.i?m=getTravelNoteNewest&account=&startIndex=0&num=10")
                .getAsJsonArray().get(0).getAsJsonObject().get("perCost").getAsString());
    }

    @Test
    public void removeAPhotoRestoreDraftsAndAddMorePhotos() throws Exception {
        signIn(DEMO, "demo123");
        for (int i = 1; i <= 7; i++) {
            photo("DCIM/Camera/IMG_" + i + ".jpg", 640, 480);
        }
        CreateActivity create = createWith(2);
        GridView grid = create.findViewById(R.id.gv);
        // Tapping a picked photo removes it: one entry is left, and the grid shows one photo plus
        // the add cell.
        tap(grid, 0);
        assertEquals(1, items().size());
        assertEquals(2, grid.getCount());
        type(create, R.id.title_et, "颐和园");
        create.findViewById(R.id.sel_layout).performClick();
        pickCity(create, "北京");
        type(create, R.id.view_et, "长廊");
        type(create, R.id.day_et, "2");
        type(create, R.id.money_et, "300");
        assertEquals("发布成功", publish(create));
        JsonObject note = get("travelnoteapi.i?m=getTravelNoteNewest&account=&startIndex=0&num=10")
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("颐和园", note.get("title").getAsString());
        assertEquals(1, get("travelnoteapi.i?m=getTravelNote&account=&travelNoteId=" + note.get("id").getAsString())
                .getAsJsonObject().getAsJsonArray("travelNoteItemList").size());

        // The published details come back while fewer days than the travel days have passed.
        CreateActivity again = createWith(1);
        // Every detail except the title is restored from the last publish.
        assertEquals("", text(again, R.id.title_et));
        assertEquals("北京", text(again, R.id.loc_tv));
        assertEquals("长廊", text(again, R.id.view_et));
        assertEquals("2", text(again, R.id.day_et));
        assertEquals("300", text(again, R.id.money_et));
        // Cancelling the form drops the picked entries.
        again.findViewById(R.id.quxiao_tv).performClick();
        assertTrue(items().isEmpty());
        // Moves the saved time two days back. With 2 travel days, the days passed are no longer
        // fewer than the travel days, so the details are not restored and the saved note is
        // cleared.
        SharedPreferencesUtils.setDate(app, System.currentTimeMillis() - 2 * 24 * 3600 * 1000L, "time");
        CreateActivity later = createWith(2);
        assertEquals("", text(later, R.id.loc_tv));
        assertNull(SharedPreferencesUtils.getNote(app, "note"));

        // The add cell keeps the form and opens the gallery, where the stored photos count.
        type(later, R.id.title_et, "西湖");
        type(later, R.id.view_et, "断桥");
        // Position 2 is the add cell after two photos. It finishes the form and opens the gallery,
        // where four more picks fit and the fifth is refused.
        tap(later.findViewById(R.id.gv), 2);
        assertTrue(later.isFinishing());
        GalleryActivity gallery = launch(shadowOf(later).getNextStartedActivity());
        GridView photos = grid(gallery);
        for (int i = 0; i < 5; i++) {
            tap(photos, i);
        }
        assertEquals("最多可选6张照片", ShadowToast.getTextOfLatestToast());
        gallery.findViewById(R.id.next_tv).performClick();
        CreateActivity more = launch(shadowOf(gallery).getNextStartedActivity());
        // Six photos fill the grid with no add cell, and the typed title and scenic spot carried
        // over.
        assertEquals(6, ((GridView) more.findViewById(R.id.gv)).getCount());
        assertEquals("西湖", text(more, R.id.title_et));
        assertEquals("断桥", text(more, R.id.view_et));
    }
    @Test
    public void myNotesListDraftsAndPublishedNotes() throws Exception {
        signIn(DEMO, "demo123");
        String first = draft("长城草稿", "2016-06-01 09:00:00");
        draft("胡同草稿", "2016-06-02 09:00:00");
        publishedCopy();
        View tab = writeTab();
        ListView list = tab.findViewById(R.id.listview);
        // Two drafts plus the local copy of the published note.
        waitUntil(() -> list.getCount() == 3);
        assertEquals(new SimpleDateFormat("yyyy").format(new Date()), text(tab, R.id.year_tv));
        assertEquals("王明", text(tab, R.id.username_tv));
        assertEquals("男", text(tab, R.id.sex_tv));
        assertEquals("北京", text(tab, R.id.location_tv));
        // One note is published.
        assertEquals("1", text(tab, R.id.numnote_tv));
        String[] titles = {"长城草稿", "胡同草稿", "故宫一日游"};
        // Drafts offer delete; the published note offers recall.
        String[] buttons = {"删除", "删除", "撤回"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], text(row(list, i), R.id.title_tv));
            assertEquals(buttons[i], text(row(list, i), R.id.del_re_tv));
        }
        // The published copy shows its create time as MM-dd.
        assertEquals("05-03", text(row(list, 2), R.id.date_tv));

        // A draft opens the entry editor (one view more), a published note its page.
        Activity main = (Activity) tab.getContext();
        row(list, 0).findViewById(R.id.title_tv).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(WritenotesActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(first, edit.getStringExtra("recordID"));
        assertEquals("长城草稿", edit.getStringExtra("note_title"));
        // Opening the first draft raises its view count from 0 to 1.
        assertEquals(1, (int) new DBUtil(app).queryRecord(DEMO).get(0).getViewTotal());
        row(list, 2).findViewById(R.id.pic).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadDetailActivity.class.getName(), page.getComponent().getClassName());
        // The published row's picture opens the backend's note by its travelNoteId.
        assertEquals("2", page.getStringExtra("travelId"));
        tab.findViewById(R.id.create_btn).performClick();
        assertEquals(CreateNotesActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    static int zan(View row) {
        View img = row.findViewById(R.id.write_note_zan_img);
        // Returns the resource id the like icon's background was created from, or 0 when there is
        // no background.
        return img.getBackground() == null ? 0 : shadowOf(img.getBackground()).getCreatedFromResId();
    }

    @Test
    public void aLikedDraftKeepsItsCountAndIconWhenTheListScrolls() throws Exception {
        signIn(DEMO, "demo123");
        for (int i = 1; i <= 8; i++) {
            draft("草稿" + i, "2016-06-0" + i + " 09:00:00");
        }
        ListView list = writeTab().findViewById(R.id.listview);
        // Eight drafts plus the account's note on the backend.
        waitUntil(() -> list.getCount() == 9);
        row(list, 0).findViewById(R.id.write_note_zan_img).performClick();
        // The liked row scrolls out, and its view comes back for the next row.
        int height = row(list, 0).getHeight();
        // Scrolling one pixel past the first row moves it out of view, so the list may reuse its
        // view.
        list.scrollListBy(height + 1);
        // Lays out the rows after the scroll.
        row(list, 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            // No visible row may show the liked icon, even one that reused the liked row's view.
            assertNotEquals(R.mipmap.writezanselect, zan(list.getChildAt(i)));
        }
        list.scrollListBy(-height - 1);
        // Scrolled back, the liked draft still shows a count of 1 and the liked icon.
        assertEquals("(1)", text(row(list, 0), R.id.numzan));
        assertEquals(R.mipmap.writezanselect, zan(row(list, 0)));
    }

    @Test
    public void myNotesLoggedOutAndOffline() throws Exception {
        View tab = writeTab();
        tab.findViewById(R.id.create_btn).performClick();
        // Signed out, the create button leads to the login screen.
        assertEquals(LoginActivity.class.getName(),
                shadowOf((Activity) tab.getContext()).getNextStartedActivity().getComponent().getClassName());

        // Offline: every local note, the published copy too.
        signIn(DEMO, "demo123");
        draft("长城草稿", "2016-06-01 09:00:00");
        publishedCopy();
        // With no active network the tab reports it and lists the local notes only, the published
        // copy included and still marked for recall.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ListView list = writeTab().findViewById(R.id.listview);
        assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
        assertEquals(2, list.getCount());
        assertEquals("撤回", text(row(list, 1), R.id.del_re_tv));
    }

    @Test
    public void myNotesKeepTheDraftsWhenTheServerDoesNotAnswer() throws Exception {
        signIn(DEMO, "demo123");
        draft("长城草稿", "2016-06-01 09:00:00");
        offline(() -> {
            ListView list = writeTab().findViewById(R.id.listview);
            // the read tab's request fails too: the list itself tells when the write tab's has
            waitUntil(() -> list.getCount() == 1);
            assertEquals("长城草稿", text(row(list, 0), R.id.title_tv));
        });
    }

    @Test
    public void aRecalledNoteWithoutALocalCopyOpensItsPage() throws Exception {
        signIn(DEMO, "demo123");
        View tab = writeTab();
        ListView list = tab.findViewById(R.id.listview);
        // Only the account's note on the backend, with no local copy of it.
        waitUntil(() -> list.getCount() == 1);
        row(list, 0).findViewById(R.id.delete_layout).performClick();
        waitForToast("撤回成功");
        // After recall the note still has no local copy, so its title opens its page instead of
        // the editor.
        row(list, 0).findViewById(R.id.title_tv).performClick();
        Intent page = shadowOf((Activity) tab.getContext()).getNextStartedActivity();
        assertEquals(ReadDetailActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("2", page.getStringExtra("travelId"));
    }

    @Test
    public void aRecallAnsweredAfterTheMainScreenClosed() throws Exception {
        signIn(DEMO, "demo123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().tabhost.setCurrentTabByTag("write");
        waitUntil(() -> true);
        ListView list = main.get().getFragmentManager().findFragmentByTag("write").getView().findViewById(R.id.listview);
        waitUntil(() -> list.getCount() == 1);
        row(list, 0).findViewById(R.id.delete_layout).performClick();
        // The main screen is destroyed before the recall's answer arrives, and the success toast
        // must still be shown.
        main.pause().stop().destroy();
        waitForToast("撤回成功");
    }

    @Test
    public void recallThenDeleteAPublishedNoteAndDeleteADraft() throws Exception {
        signIn(DEMO, "demo123");
        draft("长城草稿", "2016-06-01 09:00:00");
        publishedCopy();
        ListView list = writeTab().findViewById(R.id.listview);
        waitUntil(() -> list.getCount() == 2);
        // Recalling the published copy turns its button into delete and sets status 0 both locally
        // and on the server. It also removes the note from the newest list.
        row(list, 1).findViewById(R.id.delete_layout).performClick();
        waitForToast("撤回成功");
        assertEquals("删除", text(row(list, 1), R.id.del_re_tv));
        assertEquals(0, (int) new DBUtil(app).queryRecord(DEMO).get(1).getStatus());
        assertEquals(0, get("travelnoteapi.i?m=getTravelNoteByAccount&account=" + DEMO)
                .getAsJsonArray().get(0).getAsJsonObject().get("status").getAsInt());
        assertFalse(get("travelnoteapi.i?m=getTravelNoteNewest&account=&startIndex=0&num=10").toString()
                .contains("故宫一日游"));

        row(list, 1).findViewById(R.id.delete_layout).performClick();
        // Deleting the recalled note removes it from the server and from the list.
        waitUntil(() -> list.getCount() == 1);
        assertEquals(0, get("travelnoteapi.i?m=getTravelNoteByAccount&account=" + DEMO).getAsJsonArray().size());
        // A draft is deleted locally at once, without waiting for the server.
        row(list, 0).findViewById(R.id.delete_layout).performClick();
        assertEquals(0, list.getCount());
        assertTrue(new DBUtil(app).queryRecord(DEMO).isEmpty());
    }
}
