/*
 * Drives the entry-by-entry note editor (WritenotesActivity), its video screen and the upload of a
 * finished note under Robolectric, reusing the fake device and helpers of PublishingJobsTest.
 * Before each test, device() registers the cameras, sensor, audio source and MediaStore, opens a
 * DBUtil and signs in the demo account. Most tests open the editor through editor(), which stores
 * a local draft, keeps its idFlag in note and clicks its row in the write tab. Entries are then
 * added through popup, capture or video and persisted with save, which reads the draft's entries
 * back from the database. Assertions cover the views, the DBUtil rows and the note the backend
 * returns after upload.
 */
package com.lx.triptogether;

import static com.lx.triptogether.PublishingJobsTest.DEMO;
import static com.lx.triptogether.PublishingJobsTest.get;
import static com.lx.triptogether.PublishingJobsTest.jpeg;
import static com.lx.triptogether.PublishingJobsTest.pickCity;
import static com.lx.triptogether.PublishingJobsTest.tap;
import static com.lx.triptogether.PublishingJobsTest.text;
import static com.lx.triptogether.PublishingJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.cyroren.media.IRecorder;
import com.cyroren.media.RecorderImpl;
import com.cyroren.media.VideoRecordActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import bean.Record;
import bean.RecordItem;
import dbUtils.DBUtil;
import utils.Constants;

/** The entry-by-entry editor: start a note, add entries, record a video entry, edit, upload. */
public class PublishingEditorJobsTest extends BackendTestBase {

    /** The phone refuses the camera, as to an app the user has not let use it. */
    @Implements(Camera.class)
    public static class RefusedCamera extends ShadowCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            // Throwing here makes every Camera.open(int) in a test that lists this shadow fail, so
            // recordWithoutTheCameraStartsNothing can check that a record tap leaves the recorder
            // uninitialised.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /**
     * A fresh provider for each test. addTextPhotoAndAlbumEntries appends the album image to its
     * images list, so the content URI ending in 1 resolves to that file.
     */
    PublishingJobsTest.MediaStoreProvider mediaStore = new PublishingJobsTest.MediaStoreProvider();
    DBUtil db;
    /**
     * The idFlag of the draft the editor works on. editor() sets it, or
     * aRefusedUploadKeepsTheEditorOpen sets it directly, and save and the DB checks query by it;
     * it is null until one of them runs.
     */
    String note;

    @Before
    public void device() throws Exception {
        // Registers the camera infos, accelerometer, audio source and MediaStore provider before
        // any activity is built.
        PublishingJobsTest.devices(mediaStore);
        db = new DBUtil(RuntimeEnvironment.getApplication());
        // The records are later queried by DEMO, the same account that draft() writes into each
        // stored note.
        signIn(DEMO, "demo123");
    }

    /** Opens a new local note in the editor from the write tab. */
    WritenotesActivity editor() {
        // The create time doubles as the travel start time in draft().
        note = PublishingJobsTest.draft("东京漫步", "2016-05-01 09:00:00");
        View tab = PublishingJobsTest.writeTab();
        ListView list = tab.findViewById(R.id.listview);
        // The list shows the new draft and the account's note on the backend. Waiting for both
        // rows ensures the list is loaded before row 0, the draft, is clicked.
        waitUntil(() -> list.getCount() == 2);
        PublishingJobsTest.row(list, 0).findViewById(R.id.title_tv).performClick();
        // The editor is the activity the main screen started from that click.
        return launch(shadowOf((Activity) tab.getContext()).getNextStartedActivity());
    }

    /**
     * Opens the editor's add menu from the take-photo view and clicks one item of the popup window
     * that appeared last; the id chooses photo, album or video.
     */
    static void popup(WritenotesActivity editor, int id) {
        editor.findViewById(R.id.takephoto_tv).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /** Saves an entry with the text, and returns the live entries. */
    List<RecordItem> save(WritenotesActivity editor, String content) {
        type(editor, R.id.content_et, content);
        editor.findViewById(R.id.btn_save).performClick();
        // Only rows that the status query still returns are included, so deleted entries drop out
        // of the returned list.
        return db.queryRecordItembystatus(note);
    }

    /** The camera app writes its picture where the editor asked. */
    static void capture(WritenotesActivity editor) throws Exception {
        popup(editor, R.id.pop_write_photo);
        // The editor must have started a capture for a result. The test acts as the camera app: it
        // writes a 1600x1200 JPEG at the EXTRA_OUTPUT path and answers RESULT_OK with an empty
        // intent, so the editor can only find the picture at the path it chose itself.
        Intent capture = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 1600, 1200);
        shadowOf(editor).receiveResult(capture, Activity.RESULT_OK, new Intent());
    }

    static Dialog dialog(String message) {
        // Waits for a dialog that is actually showing, then checks its message view, so a stale or
        // dismissed dialog cannot satisfy the check.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(message, text(dialog.getWindow().getDecorView(), R.id.dialog_two_msg));
        return dialog;
    }

    /**
     * Returns the first entry of the given type in list order. If none exists it fails the test,
     * so a missing entry never shows up later as a NullPointerException.
     */
    static RecordItem entry(List<RecordItem> entries, int cType) {
        for (RecordItem item : entries) {
            if (item.getcType() == cType) {
                return item;
            }
        }
        throw new AssertionError("no entry of type " + cType);
    }

    @Test
    public void startAnEntryByEntryNote() {
        View tab = PublishingJobsTest.writeTab();
        tab.findViewById(R.id.create_btn).performClick();
        CreateNotesActivity start = launch(shadowOf((Activity) tab.getContext()).getNextStartedActivity());
        // With the title still empty, the create button must show the missing-title toast instead
        // of creating anything.
        start.findViewById(R.id.create_btn).performClick();
        assertEquals("请填写主标题", ShadowToast.getTextOfLatestToast());
        start.findViewById(R.id.btn_destination).performClick();
        pickCity(start, "东京");
        start.findViewById(R.id.btn_time).performClick();
        // The date picker is the latest dialog. Its year, month and day pickers are set directly
        // before submitting.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.timepicker_year)).setValue(2016);
        ((NumberPicker) picker.findViewById(R.id.timepicker_month)).setValue(5);
        ((NumberPicker) picker.findViewById(R.id.timepicker_day)).setValue(1);
        picker.findViewById(R.id.timepicker_submit).performClick();
        // The chosen date appears on the button as yyyy-MM-dd, with the month and day zero-padded.
        assertEquals("2016-05-01", text(start, R.id.btn_time));
        type(start, R.id.create_edit, "东京漫步");
        start.findViewById(R.id.create_btn).performClick();
        assertTrue(start.isFinishing());

        Record saved = db.queryRecord(DEMO).get(0);
        assertEquals("东京漫步", saved.getTitle());
        assertEquals("东京", saved.getTravelCity());
        // The city code comes from the CityModel that pickCity clicked in PlaceActivity.
        assertEquals("JP010", saved.getTravelCityCode());
        // Status 0 marks a local note that has not been uploaded.
        assertEquals(0, (int) saved.getStatus());
        assertEquals("2016-05-01", saved.getTravelStartTime());
        // After saving, the create screen opens the editor, passing the new record's idFlag, city
        // and date as extras.
        Intent write = shadowOf(start).getNextStartedActivity();
        assertEquals(saved.getIdFlag(), write.getStringExtra("recordID"));
        assertEquals("东京", write.getStringExtra("destination"));
        assertEquals("2016-05-01", write.getStringExtra("create_time"));
        WritenotesActivity editor = launch(write);
        assertEquals("东京漫步", text(editor, R.id.title_tv));
    }

    @Test
    public void addTextPhotoAndAlbumEntries() throws Exception {
        WritenotesActivity editor = editor();
        editor.findViewById(R.id.btn_save).performClick();
        // Saving with nothing typed and nothing attached is refused with a toast.
        assertEquals("请创建游记", ShadowToast.getTextOfLatestToast());
        // A text-only entry is stored with cType 2.
        assertEquals("浅草寺的早晨", entry(save(editor, "浅草寺的早晨"), 2).getContent());

        capture(editor);
        assertNotNull(((ImageView) editor.findViewById(R.id.takephoto_img)).getDrawable());
        // Saving with empty text after a capture stores a photo entry, cType 3.
        RecordItem photo = entry(save(editor, ""), 3);
        // The test expects the captured picture under the picture folder as 2.jpg.
        assertEquals(Constants.getPicPath() + "/2.jpg", photo.getMediaUrl());
        assertTrue(new File(photo.getMediaUrl()).exists());
        // The photo entry's file also becomes the note's cover picture.
        assertEquals(photo.getMediaUrl(), db.queryRecord(DEMO).get(0).getCoverPic());

        // The image becomes index 0 in the provider's list, so it is answered for id 1.
        mediaStore.images.add(jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_1.jpg"), 640, 480));
        popup(editor, R.id.pop_write_album);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The returned URI ends in 1, which MediaStoreProvider.query maps to images.get(0).
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // An album entry is stored with cType 0, and its mediaUrl points to a file that exists.
        RecordItem album = entry(save(editor, "雷门"), 0);
        assertEquals("雷门", album.getContent());
        assertTrue(new File(album.getMediaUrl()).exists());

        // A started entry is given up.
        type(editor, R.id.content_et, "不要了");
        // Giving up clears the text field. The list still holds only the three saved entries:
        // text, photo and album.
        editor.findViewById(R.id.btn_giveup).performClick();
        assertEquals("", text(editor, R.id.content_et));
        assertEquals(3, ((ListView) editor.findViewById(R.id.lv_notes)).getCount());
    }

    @Test
    public void recordAVideoEntry() throws Exception {
        WritenotesActivity editor = editor();
        popup(editor, R.id.pop_write_video);
        Intent record = shadowOf(editor).getNextStartedActivityForResult().intent;
        VideoRecordActivity video = launch(record);
        SurfaceView surface = video.findViewById(R.id.surfaceView);
        // Robolectric does not create surfaces, so each registered callback is told the surface
        // exists. That step is what opens the recorder's camera and starts its preview.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // mRecorder is private, so it is read by reflection. Any rename of that field breaks the
        // test.
        IRecorder recorder = ReflectionHelpers.getField(video, "mRecorder");
        // The camera preview must be bound to the surface the test has just announced.
        assertSame(surface.getHolder(), shadowOf(recorder.getmCamera()).getPreviewDisplay());
        Button button = video.findViewById(R.id.button_record);
        button.performClick();
        // After recording starts, the button offers to pause.
        assertEquals("PAUSE", button.getText().toString());
        // Five preview frames of 640x480 go into the recorder.
        PublishingJobsTest.frames(recorder.getmCamera(), 5);
        // PAUSE ends the take.
        button.performClick();
        // The second tap ends the take and asks whether to keep the video; btn1 answers yes.
        dialog("保存视频？").findViewById(R.id.dialog_two_btn1).performClick();
        // The video screen finishes with result code 5 and the mp4 path as mediaUrl. The first
        // take is numbered 1.mp4.
        assertEquals(5, shadowOf(video).getResultCode());
        String url = shadowOf(video).getResultIntent().getStringExtra("mediaUrl");
        assertEquals(Constants.getVideoPath() + "/1.mp4", url);
        // At least five 480x480 frames must reach the file, that is 5 × 345600 = 1,728,000 bytes.
        assertTrue(new File(url).length() >= 5L * PublishingJobsTest.FRAME_BYTES);

        // Registers a bitmap at time 1000 for this path, so the editor's first-frame lookup finds
        // an image to save as the cover.
        ShadowMediaMetadataRetriever.addFrame(url, 1000, Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
        // Hands the video screen's real result to the editor, under the same request intent and
        // code 5.
        shadowOf(editor).receiveResult(record, 5, shadowOf(video).getResultIntent());
        // Saving with empty text stores a video entry, cType 4, whose cover is written as
        // 1_cover.jpg.
        RecordItem entry = entry(save(editor, ""), 4);
        assertEquals(url, entry.getMediaUrl());
        assertEquals(Constants.getPicPath() + "/1_cover.jpg", entry.getCoverPic());
        assertTrue(new File(entry.getCoverPic()).exists());
    }

    /** The recorder hands back a video whose first frame is known. */
    static void video(WritenotesActivity editor, String url) {
        popup(editor, R.id.pop_write_video);
        Intent record = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Skips the recording screen. It registers the first frame, then answers the editor's
        // request with code 5 and the given mediaUrl, as VideoRecordActivity does.
        ShadowMediaMetadataRetriever.addFrame(url, 1000, Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888));
        shadowOf(editor).receiveResult(record, 5, new Intent().putExtra("mediaUrl", url));
    }

    @Test
    public void aVideosCoverStaysWithItsEntry() throws Exception {
        WritenotesActivity editor = editor();
        video(editor, Constants.getVideoPath() + "/1.mp4");
        // The saved video entry carries its cover.
        assertNotNull(entry(save(editor, ""), 4).getCoverPic());
        // The next entry, plain text, must not inherit the previous video's cover.
        assertNull(entry(save(editor, "午饭"), 2).getCoverPic());
        // A video picked and then replaced by a photo before saving.
        video(editor, Constants.getVideoPath() + "/3.mp4");
        capture(editor);
        // The pending video was replaced by the capture, so the photo entry is saved without a
        // cover.
        assertNull(entry(save(editor, ""), 3).getCoverPic());
    }

    /** Opens the video entry screen from the editor, its preview surface made. */
    VideoRecordActivity videoScreen() {
        // Opens an editor on a fresh draft and launches the video screen the editor started for a
        // result.
        WritenotesActivity editor = editor();
        popup(editor, R.id.pop_write_video);
        VideoRecordActivity video = launch(shadowOf(editor).getNextStartedActivityForResult().intent);
        SurfaceView surface = video.findViewById(R.id.surfaceView);
        // Announces the surface so the recorder opens the camera, as in recordAVideoEntry.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return video;
    }

    @Test
    public void aSecondTakeAfterDecliningToSaveHasItsPicture() {
        VideoRecordActivity video = videoScreen();
        IRecorder recorder = ReflectionHelpers.getField(video, "mRecorder");
        Button button = video.findViewById(R.id.button_record);
        button.performClick();
        PublishingJobsTest.frames(recorder.getmCamera(), 2);
        button.performClick();
        // The first take of two frames is declined with btn2.
        dialog("保存视频？").findViewById(R.id.dialog_two_btn2).performClick();
        button.performClick();
        PublishingJobsTest.frames(recorder.getmCamera(), 5);
        button.performClick();
        // The second take of five frames is kept.
        dialog("保存视频？").findViewById(R.id.dialog_two_btn1).performClick();
        String url = shadowOf(video).getResultIntent().getStringExtra("mediaUrl");
        // The kept file must hold at least the second take's five frames, 1,728,000 bytes.
        assertTrue(new File(url).length() >= 5L * PublishingJobsTest.FRAME_BYTES);
    }

    @Test
    @Config(shadows = RefusedCamera.class)
    public void recordWithoutTheCameraStartsNothing() {
        VideoRecordActivity video = videoScreen();
        // Opening the camera fails through RefusedCamera, and the record tap must not move the
        // recorder out of status_uninit.
        video.findViewById(R.id.button_record).performClick();
        IRecorder recorder = ReflectionHelpers.getField(video, "mRecorder");
        assertEquals(RecorderImpl.status_uninit, recorder.getStatus());
    }

    @Test
    public void aVideoThatCannotBeWrittenIsNotOfferedForSaving() throws Exception {
        VideoRecordActivity video = videoScreen();
        // The storage can't take the video folder: a file has its name.
        File folder = new File(Constants.getVideoPath());
        // Replacing the video folder with a plain file of the same name makes the recording file
        // impossible to create.
        assertTrue(folder.delete() && folder.createNewFile());
        Button button = video.findViewById(R.id.button_record);
        button.performClick();
        // Starts a take and ends it at once.
        button.performClick();
        RecorderImpl recorder = ReflectionHelpers.getField(video, "mRecorder");
        // The recorder writes on its task thread. Once that thread has ended, the main looper is
        // drained so that any dialog it posted would be showing.
        waitUntil(() -> !recorder.getTaskThread().isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        // No save dialog may appear for a video that could not be written.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void editAndDeleteEntries() {
        WritenotesActivity editor = editor();
        save(editor, "第一天");
        save(editor, "第二天");
        ListView entries = editor.findViewById(R.id.lv_notes);
        // Tapping an entry opens the two-button entry dialog; btn1 edits.
        tap(entries, 0);
        dialog("操作游记条目").findViewById(R.id.dialog_two_btn1).performClick();
        XgNotesActivity edit = launch(shadowOf(editor).getNextStartedActivity());
        assertEquals("第一天", text(edit, R.id.content_et));
        type(edit, R.id.content_et, "第一天：到达");
        // Closing the edit screen stores the changed text and finishes it.
        edit.findViewById(R.id.close_tv).performClick();
        assertTrue(edit.isFinishing());
        // The first live entry now carries the edited text.
        assertEquals("第一天：到达", db.queryRecordItembystatus(note).get(0).getContent());

        tap(entries, 1);
        // btn2 deletes the second entry. It leaves the list, while queryRecordItem, which ignores
        // status, still returns it marked -1.
        dialog("操作游记条目").findViewById(R.id.dialog_two_btn2).performClick();
        assertEquals(1, entries.getCount());
        assertEquals(-1, (int) db.queryRecordItem(note).get(1).getStatus());
    }

    @Test
    public void finishAndUploadTheNote() throws Exception {
        WritenotesActivity editor = editor();
        type(editor, R.id.content_et, "第一天");
        // Finishing while the typed text is unsaved is refused with a toast.
        editor.findViewById(R.id.finish_tv).performClick();
        assertEquals("请创建或保存游记", ShadowToast.getTextOfLatestToast());
        editor.findViewById(R.id.btn_save).performClick();
        capture(editor);
        save(editor, "");
        // Three entries exist: text, photo and the one that is deleted next, at row 2.
        save(editor, "删掉");
        tap(editor.findViewById(R.id.lv_notes), 2);
        dialog("操作游记条目").findViewById(R.id.dialog_two_btn2).performClick();

        editor.findViewById(R.id.finish_tv).performClick();
        // Confirming the finish dialog uploads the note, and the editor closes when the upload
        // succeeds.
        dialog("确定完结游记并上传吗？").findViewById(R.id.dialog_two_btn1).performClick();
        waitUntil(editor::isFinishing);
        Record uploaded = db.queryRecord(DEMO).get(0);
        // Status 1 marks the local record as uploaded.
        assertEquals(1, (int) uploaded.getStatus());
        JsonObject published = get("travelnoteapi.i?m=getTravelNote&account=&travelNoteId=" + uploaded.getId()).getAsJsonObject();
        assertEquals("东京漫步", published.get("title").getAsString());
        JsonArray items = published.getAsJsonArray("travelNoteItemList");
        List<RecordItem> entries = db.queryRecordItem(note);
        // The entry deleted before upload is not sent, and afterwards the database no longer lists
        // it for the note.
        assertEquals(2, items.size());
        assertEquals(2, entries.size());
        // The server's ids and files came back onto the entries.
        for (RecordItem entry : entries) {
            JsonObject item = null;
            for (int i = 0; i < items.size(); i++) {
                // Server items are matched to local entries by id, which the upload wrote back
                // onto each entry.
                if (items.get(i).getAsJsonObject().get("id").getAsString().equals(entry.getId())) {
                    item = items.get(i).getAsJsonObject();
                }
            }
            assertEquals(entry.getContent(), item.get("content").getAsString());
            assertEquals(item.get("mediaUrl").getAsString(), entry.getMediaUrl());
            assertEquals(uploaded.getId(), entry.getTravelNoteId());
        }
        // The photo's mediaUrl was replaced by the relative path the server stored.
        assertTrue(entry(entries, 3).getMediaUrl().startsWith("travelnote/"));
    }

    @Test
    public void aRefusedUploadKeepsTheEditorOpen() throws Exception {
        // A recalled note, deleted on the server since.
        note = PublishingJobsTest.draft("东京漫步", "2016-05-01 09:00:00");
        HashMap<String, Object> gone = new HashMap<>();
        // Points the draft at a server note id that the backend does not have, as a note recalled
        // and then deleted there.
        gone.put("travelNoteId", "99");
        db.updateRecord(gone, "idFlag", note);
        View tab = PublishingJobsTest.writeTab();
        ListView list = tab.findViewById(R.id.listview);
        waitUntil(() -> list.getCount() == 2);
        PublishingJobsTest.row(list, 0).findViewById(R.id.title_tv).performClick();
        WritenotesActivity editor = launch(shadowOf((Activity) tab.getContext()).getNextStartedActivity());
        save(editor, "第一天");
        editor.findViewById(R.id.finish_tv).performClick();
        dialog("确定完结游记并上传吗？").findViewById(R.id.dialog_two_btn1).performClick();
        // The upload fails with the server's not-found toast. The editor stays open and the local
        // record stays at status 0.
        waitForToast("游记不存在");
        assertFalse(editor.isFinishing());
        assertEquals(0, (int) db.queryRecord(DEMO).get(0).getStatus());
    }
}
