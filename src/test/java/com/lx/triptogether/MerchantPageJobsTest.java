/*
 * Drives a merchant's page in DetailsActivity under Robolectric and checks what it shows and which
 * screens it starts. The page opens from an intent carrying id, name and category, and each test
 * first waits until the page shows the merchant's name. The helpers imported from MerchantJobsTest
 * and inherited from BackendTestBase supply listing, launching, waiting, sign-in, offline and
 * permission steps. Tests that need the page's lifecycle keep its ActivityController, and the
 * others keep only the activity. A started screen is checked by reading the intent the page
 * queued, and is often then launched from that intent.
 */
package com.lx.triptogether;

import static com.lx.triptogether.MerchantJobsTest.clickRow;
import static com.lx.triptogether.MerchantJobsTest.grant;
import static com.lx.triptogether.MerchantJobsTest.merchants;
import static com.lx.triptogether.MerchantJobsTest.pullList;
import static com.lx.triptogether.MerchantJobsTest.started;
import static com.lx.triptogether.MerchantJobsTest.text;
import static com.lx.triptogether.MerchantJobsTest.waitForMerchants;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import com.google.android.gms.maps.model.CameraPosition;
import dbUtils.DBUtil;

/** A merchant's page (DetailsActivity) and the screens it opens. */
public class MerchantPageJobsTest extends BackendTestBase {

    /** Opens a merchant's page as the lists do. */
    private static ActivityController<DetailsActivity> page(int id, String name, String category) {
        // The three extras are the only input the page gets, so a wrong id loads another merchant
        // while the name check below still waits for the given name.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DetailsActivity.class)
                .putExtra("id", id).putExtra("name", name).putExtra("category", category);
        // setup() carries the activity through create, start and resume, so the page begins
        // loading as a shown screen would.
        ActivityController<DetailsActivity> page = Robolectric.buildActivity(DetailsActivity.class, intent).setup();
        // The wait ends once the name view holds the expected name, so callers get a page whose
        // details have arrived. The controller is returned so that writeAReview can pause and
        // resume the same page.
        waitUntil(() -> text(page.get(), R.id.hotelname_tv).equals(name));
        return page;
    }

    private static DetailsActivity open(int id, String name, String category) {
        // Drops the controller for tests that never drive the lifecycle.
        return page(id, name, category).get();
    }

    /** A finger tap: the view is pressed while it handles the click. */
    private static void tap(View v) {
        v.setPressed(true);
        // performClick runs while the view reports itself pressed, and the flag is cleared after
        // it, as a released finger would leave it.
        v.performClick();
        v.setPressed(false);
    }

    @Test
    public void merchantPageShowsItsDetails() {
        // The list is opened as a hotel list for one city, and the test waits for its twelve
        // merchants before touching any row.
        HotelListActivity list = launch(new Intent(RuntimeEnvironment.getApplication(), HotelListActivity.class)
                .putExtra("type", 0).putExtra("flag", "酒店").putExtra("city", "东京").putExtra("cityCode", "JP010"));
        waitForMerchants(list, R.id.listview, 12);
        assertEquals("新宿华盛顿酒店", merchants(list, R.id.listview).get(0));
        // Row 1 is clicked and the first merchant's page is expected, so the pulled list's rows
        // sit one place after the merchant names.
        clickRow(pullList(list, R.id.listview), 1);
        DetailsActivity page = launch(started(DetailsActivity.class, shadowOf(list).getNextStartedActivity()));
        waitUntil(() -> text(page, R.id.hotelname_tv).equals("新宿华盛顿酒店"));

        assertEquals("东京都新宿区西新宿3-2-9", text(page, R.id.location_tv));
        assertEquals("+81-3-5001-1037", text(page, R.id.telephone_tv));
        assertEquals("新宿华盛顿酒店，东京的人气酒店。", text(page, R.id.description));
        // The rating is a float, and the 0.01 tolerance absorbs rounding in the RatingBar.
        assertEquals(4.0f, ((RatingBar) page.findViewById(R.id.item_ratingbar1)).getRating(), 0.01);
        assertEquals("7人评论", text(page, R.id.pinglunnum_tv));
        assertEquals("600￥/人", text(page, R.id.price_tv));
        assertEquals(4, ((AdapterView<?>) page.findViewById(R.id.gridview)).getCount());
        // Two children in the photo strip mean two real photos. The bare page below has three
        // children because it shows placeholders.
        assertEquals(2, ((LinearLayout) page.findViewById(R.id.pic_linearlayout)).getChildCount());
        // Only two reviews are listed on the page, while readAllReviews finds seven, so the "more"
        // link must be shown.
        assertEquals(2, ((AdapterView<?>) page.findViewById(R.id.pinglun_lv)).getCount());
        assertTrue(page.findViewById(R.id.readmore).isShown());
        assertFalse(((CheckBox) page.findViewById(R.id.collect_tv)).isChecked());
        // Over five reviews: the bars, by stars 5 / 4 / 3 / 2 and less.
        assertTrue(page.findViewById(R.id.very).isShown());
        // The four bar counts are joined with spaces for one assertion: 3 + 2 + 1 + 1 = 7,
        // matching the seven reviews in the count text.
        assertEquals("3 2 1 1", text(page, R.id.very_tv) + " " + text(page, R.id.good_tv1) + " "
                + text(page, R.id.yiban_tv) + " " + text(page, R.id.bad_tv1));

        // No photos, no reviews: placeholders, no bars, no "more".
        DetailsActivity bare = open(52, "卧佛寺", "view");
        assertEquals(3, ((LinearLayout) bare.findViewById(R.id.pic_linearlayout)).getChildCount());
        assertTrue(bare.findViewById(R.id.wushj_tv).isShown());
        assertFalse(bare.findViewById(R.id.readmore).isShown());
        assertFalse(bare.findViewById(R.id.very).isShown());
    }

    @Test
    public void loggedOutActionsOpenTheLogin() {
        // No signIn runs first, so the page treats the user as logged out.
        DetailsActivity page = open(3, "银座三井花园酒店", "hotel");
        tap(page.findViewById(R.id.collect_tv));
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        // The tap must not leave the box checked when the favourite was refused.
        assertFalse(((CheckBox) page.findViewById(R.id.collect_tv)).isChecked());
        // The login intent must carry a tag of 1. The default of 0 makes a missing extra fail.
        assertEquals(1, started(LoginActivity.class, shadowOf(page).getNextStartedActivity()).getIntExtra("tag", 0));
        page.findViewById(R.id.photo_tv).performClick();
        assertEquals("请先登录再传照片", ShadowToast.getTextOfLatestToast());
        // Each logged-out action queues its own login start, and getNextStartedActivity takes one
        // per call.
        started(LoginActivity.class, shadowOf(page).getNextStartedActivity());
        page.findViewById(R.id.write_tv).performClick();
        assertEquals("请先登录才能写点评", ShadowToast.getTextOfLatestToast());
        started(LoginActivity.class, shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void favouriteAndUnfavourite() throws IOException {
        signIn("demo@triptogether.example", "demo123");
        // The local database is read directly to see the favourite stored under the user's email
        // and the "hotel" category.
        DBUtil db = new DBUtil(RuntimeEnvironment.getApplication());
        DetailsActivity page = open(3, "银座三井花园酒店", "hotel");
        tap(page.findViewById(R.id.collect_tv));
        waitForToast("已收藏");
        assertEquals(1, db.queryMerchant("demo@triptogether.example", "hotel").size());
        // A freshly opened page must load the checked state, rather than only the tapped page
        // showing it.
        assertTrue(((CheckBox) open(3, "银座三井花园酒店", "hotel").findViewById(R.id.collect_tv)).isChecked());

        // The first page object, not the reopened one, is tapped again to remove the favourite.
        tap(page.findViewById(R.id.collect_tv));
        waitForToast("取消收藏");
        assertEquals(0, db.queryMerchant("demo@triptogether.example", "hotel").size());
        assertFalse(((CheckBox) open(3, "银座三井花园酒店", "hotel").findViewById(R.id.collect_tv)).isChecked());
    }

    private static File picture(String path) throws IOException {
        File file = new File(path);
        // Creates missing folders so the write below can open the file. The return value of mkdirs
        // is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Any small valid JPEG will do: 8×8 pixels at quality 90.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static View photoMenu(String item) {
        // Reads the latest popup shown in the app. "camera" picks the photo item and every other
        // string picks the album item.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(item.equals("camera") ? R.id.pop_write_photo : R.id.pop_write_album);
    }

    @Test
    public void uploadPhotosFromTheCameraAndTheAlbum() throws IOException {
        signIn("demo@triptogether.example", "demo123");
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        DetailsActivity page = open(52, "卧佛寺", "view"); // no photos yet: three placeholders
        // The strip is held on to so that later waits see the same view change.
        LinearLayout strip = page.findViewById(R.id.pic_linearlayout);

        page.findViewById(R.id.photo_tv).performClick();
        photoMenu("camera").performClick();
        // The camera is started for a result, so it is read from the for-result queue.
        Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The picture is written where the camera intent asked for output, since the result
        // returned below carries no data.
        picture(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
        // One child replaces the three placeholders, so the placeholders go once a real photo
        // exists.
        waitUntil(() -> strip.getChildCount() == 1);

        page.findViewById(R.id.photo_tv).performClick();
        photoMenu("album").performClick();
        Intent album = shadowOf(page).getNextStartedActivityForResult().intent;
        File picked = picture(RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/DCIM/pick.jpg");
        // The album result returns the picked file as the intent's data URI.
        shadowOf(page).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitUntil(() -> strip.getChildCount() == 2);

        // Each photo opens the viewer at its own place.
        strip.getChildAt(0).performClick();
        Activity viewer = launch(started(DetailsPicItemActivity.class, shadowOf(page).getNextStartedActivity()));
        // The viewer shows a one-based position: the first of two photos reads "1/2".
        assertEquals("1/2", text(viewer, R.id.tv));
        strip.getChildAt(1).performClick();
        // The index extra is zero-based, so the second photo passes 1, and -1 flags a missing
        // extra.
        assertEquals(1, shadowOf(page).getNextStartedActivity().getIntExtra("index", -1));
        // The server keeps them.
        assertEquals(2, ((LinearLayout) open(52, "卧佛寺", "view").findViewById(R.id.pic_linearlayout)).getChildCount());
    }

    @Test
    public void writeAReview() throws IOException {
        signIn("lily@triptogether.example", "lily123");
        ActivityController<DetailsActivity> page = page(3, "银座三井花园酒店", "hotel");
        page.get().findViewById(R.id.write_tv).performClick();
        Intent write = started(WritePinglunActivity.class, shadowOf(page.get()).getNextStartedActivity());
        // The page is paused while the form is in front, like a page covered by another screen.
        page.pause();
        Activity form = launch(write);
        EditText title = form.findViewById(R.id.title_et);
        EditText content = form.findViewById(R.id.content_et);
        View send = form.findViewById(R.id.close_tv);

        // The checks run in order: empty title, then empty content, then a space inside the text.
        // Each send is refused with its own toast.
        send.performClick();
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        title.setText("早餐丰盛");
        send.performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        content.setText("房间 很大");
        send.performClick();
        assertEquals("标题或内容不能存在空格", ShadowToast.getTextOfLatestToast());
        // Spaces only at the ends pass, where the earlier space in the middle was refused.
        content.setText(" 房间很大，早餐丰盛 ");
        ((RatingBar) form.findViewById(R.id.ratingbar)).setRating(5);
        // Setting five stars updates the label to "5星".
        assertEquals("5星", text(form, R.id.bar_num));
        send.performClick();
        waitForToast("评论成功");
        // The form closes itself after a successful send.
        assertTrue(form.isFinishing());

        // Resuming the page must refresh it, so the count changes to four reviewers without
        // reopening.
        page.resume();
        waitUntil(() -> text(page.get(), R.id.pinglunnum_tv).equals("4人评论"));
        assertTrue(page.get().findViewById(R.id.readmore).isShown());
    }

    @Test
    public void aReviewThatCannotBeSentSaysSo() throws IOException {
        signIn("lily@triptogether.example", "lily123");
        DetailsActivity page = open(3, "银座三井花园酒店", "hotel");
        page.findViewById(R.id.write_tv).performClick();
        Activity form = launch(started(WritePinglunActivity.class, shadowOf(page).getNextStartedActivity()));
        ((EditText) form.findViewById(R.id.title_et)).setText("早餐丰盛");
        ((EditText) form.findViewById(R.id.content_et)).setText("房间很大");
        // The click and the wait for the toast run inside the offline block, so the send fails for
        // lack of network.
        offline(() -> {
            form.findViewById(R.id.close_tv).performClick();
            waitForToast("网络不可用");
        });
        // After the failure the spinner is hidden and the form stays open with its text.
        assertEquals(View.GONE, form.findViewById(R.id.progressBar2).getVisibility());
        assertFalse(form.isFinishing());
    }

    @Test
    public void readAllReviews() {
        DetailsActivity page = open(1, "新宿华盛顿酒店", "hotel");
        page.findViewById(R.id.readmore).performClick();
        Activity all = launch(started(PinglunActivity.class, shadowOf(page).getNextStartedActivity()));
        assertEquals(7, ((AdapterView<?>) all.findViewById(R.id.pinglun_listview)).getCount());
    }

    @Test
    public void callTheMerchant() {
        // The permission is granted before the tap, so the call starts at once.
        grant(Manifest.permission.CALL_PHONE);
        DetailsActivity page = open(1, "新宿华盛顿酒店", "hotel");
        page.findViewById(R.id.telephone_tv).performClick();
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+81-3-5001-1037", call.getDataString());
    }

    @Test
    public void callAsksForThePhonePermissionFirst() {
        DetailsActivity page = open(1, "新宿华盛顿酒店", "hotel");
        page.findViewById(R.id.telephone_tv).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(page).getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions[0]);
        // the system's permission question, no call yet
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(page).getNextStartedActivity().getAction());

        grant(Manifest.permission.CALL_PHONE);
        // The result callback is invoked by hand with the request's own code and permissions, and
        // the call intent follows it.
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+81-3-5001-1037", call.getDataString());
    }

    @Test
    public void askTheWayInTheLocalLanguage() {
        DetailsActivity page = open(1, "新宿华盛顿酒店", "hotel");
        page.findViewById(R.id.ques_btn).performClick();
        Activity card = launch(started(LoadActivity.class, shadowOf(page).getNextStartedActivity()));
        assertEquals("新宿ワシントンホテル", text(card, R.id.name));
        assertEquals("东京都新宿区西新宿3-2-9", text(card, R.id.address));
    }

    @Test
    public void merchantOnAMap() {
        DetailsActivity page = open(1, "新宿华盛顿酒店", "hotel");
        page.findViewById(R.id.map_tv).performClick();
        Intent map = started(DetailsGoogleMapActivity.class, shadowOf(page).getNextStartedActivity());
        // This screen is built directly rather than through launch because the test reaches its
        // googleMap field.
        DetailsGoogleMapActivity screen = Robolectric.buildActivity(DetailsGoogleMapActivity.class, map).setup().get();
        CameraPosition[] camera = new CameraPosition[1];
        // The one-element array lets the lambda record the latest camera position, and the wait
        // below ends on the first one.
        screen.googleMap.setOnCameraChangeListener(position -> camera[0] = position);
        waitUntil(() -> camera[0] != null);
        // The 1e-9 tolerance demands the merchant's exact coordinates.
        assertEquals(35.687, camera[0].target.latitude, 1e-9);
        assertEquals(139.692, camera[0].target.longitude, 1e-9);
        // Exactly one entry under the "addMarker" log tag is expected, one marker for the
        // merchant.
        assertEquals(1, ShadowLog.getLogsForTag("addMarker").size());
    }

    @Test
    public void anotherCategoryInTheSameCity() {
        DetailsActivity page = open(1, "新宿华盛顿酒店", "hotel");
        page.findViewById(R.id.food_btn).performClick();
        Activity list = launch(started(HotelListActivity.class, shadowOf(page).getNextStartedActivity()));
        // The list keeps the page's city as its title and shows the chosen category's tab text.
        assertEquals("东京", text(list, R.id.title_tv));
        assertEquals("附近美食", text(list, R.id.intenal_rb));
        waitForMerchants(list, R.id.listview, 4);
        assertEquals("筑地寿司大", merchants(list, R.id.listview).get(0));
    }

    @Test
    public void photosFullScreen() {
        DetailsActivity page = open(2, "东京湾洲际酒店", "hotel");
        ((LinearLayout) page.findViewById(R.id.pic_linearlayout)).getChildAt(2).performClick();
        Intent viewer = started(DetailsPicItemActivity.class, shadowOf(page).getNextStartedActivity());
        ArrayList<String> urls = viewer.getStringArrayListExtra("urls");
        assertEquals(3, urls.size());
        assertTrue(urls.get(2).endsWith("/merchant/hotel_photo3.png"));
        // The viewer opens at that photo and shows "3/3".
        assertEquals("3/3", text(launch(viewer), R.id.tv));
    }
}
