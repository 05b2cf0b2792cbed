/*
 * Robolectric tests that drive the app's fans and following, messages, points, my notes,
 * favourites, history and notification screens against a backend reached over HTTP. The static
 * helpers split into two kinds: call and follow act as another user by hitting the backend
 * directly, while drag, pullUp, swipeLeft, clickRow and open act as the signed-in user through
 * synthesized touches and clicks. A typical test first seeds backend or local DBUtil state, then
 * signs in, opens the profile screen and taps a tile with open. It reads list rows through row and
 * waitForRows, and finally checks the screen, the started intent, the backend or the local store.
 */
package com.lx.triptogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import bean.Hotel;
import dbUtils.DBUtil;

/** Fans and following, messages, points, my notes, favourites, history, notifications. */
public class SocialJobsTest extends BackendTestBase {
    static final String DEMO = "demo@triptogether.example";
    static final String LILY = "lily@triptogether.example";
    static final String TOM = "tom@triptogether.example";

    /** What another user does meanwhile: one call to the backend, its reply. */
    static JsonObject call(String module, String method, String... params) throws IOException {
        StringBuilder url = new StringBuilder("http://api.example:8080/yms/" + module + "api.i?m=" + method);
        // Params come as name, value pairs; an odd count reads past the array's end on params[i +
        // 1]. Only values are URL-encoded, so names must already be safe in a query, and an empty
        // value yields a bare "name=".
        for (int i = 0; i < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // A plain GET; getInputStream throws IOException on an HTTP error status, so a failing
        // backend call fails the test instead of returning a reply.
        HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
        try (InputStream in = conn.getInputStream()) {
            // The whole body is read and parsed as UTF-8 JSON; a reply that is not a JSON object
            // makes getAsJsonObject throw.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    static void follow(String from, String to) throws IOException {
        // Status "1" starts a follow; the same call with "-1", as in the fans-paging test, ends
        // one.
        call("attention", "createAttention", "fromUserAccount", from, "toUserAccount", to, "status", "1");
    }

    /** The row the list shows at an adapter position; a fresh one where the list lies off screen. */
    static View row(ListView list, int position) {
        // Blocks until the adapter has at least position + 1 entries, so asking for row 2 waits
        // for three entries, header included.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        // Adapter positions are absolute but children are only the visible ones: with first
        // visible position 1, position 2 is child 1.
        int child = position - list.getFirstVisiblePosition();
        // An unmeasured list has no usable children, so the on-screen row is used only when the
        // list has height and the position is visible.
        if (list.getHeight() > 0 && child >= 0 && child < list.getChildCount()) {
            return list.getChildAt(child);
        }
        // Otherwise the adapter builds a new row with no view to reuse; it shows the same data but
        // is not the view attached to the list.
        return list.getAdapter().getView(position, null, list);
    }

    /** Waits until the list holds n rows besides its header and footer. */
    static void waitForRows(ListView list, int n) {
        // The count must match exactly, and the adapter count includes headers and footers: n = 2
        // with one pull header and no footer waits for a count of 3.
        waitUntil(() -> list.getAdapter() != null
                && list.getAdapter().getCount() == n + list.getHeaderViewsCount() + list.getFooterViewsCount());
    }

    /** The user scrolls to the end of the list and pulls it up for more. */
    static void pullUp(PullToRefreshListView pull) {
        ListView list = pull.getRefreshableView();
        // Drags up to ten times, stopping early once the last entry is visible, so a short list
        // takes no drags here.
        for (int i = 0; i < 10 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            drag(pull, 200);
            waitUntil(() -> true);
        }
        // A longer final drag at the end of the list pulls past the last row to ask for the next
        // page.
        drag(pull, 400);
    }

    /** A finger moving up over the view by dy pixels. */
    static void drag(View view, int dy) {
        // The finger starts in the middle, 5 pixels above the bottom edge, so dy must fit within
        // the view's height to stay on it.
        float x = view.getWidth() / 2f;
        float y = view.getHeight() - 5;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Twenty moves 10 ms apart, each dy / 20 further: for dy = 200 the finger rises 10 pixels
        // a step and ends 205 pixels above the bottom; a negative dy moves it down, which is a
        // pull-down.
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * dy / 20f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x, y - dy, 0));
    }

    static void clickRow(ListView list, int position) {
        // Passes the row view, its position and the adapter's id, the same arguments the list's
        // item-click listener receives from a real tap.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    static String text(View view, int id) {
        // The id must name a TextView inside the view; a missing or non-text view throws instead
        // of returning.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static MyinfoActivity profile() {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are laid out before the test reads them.
        return Robolectric.buildActivity(MyinfoActivity.class).setup().get();
    }

    /** Taps a tile of the profile summary and starts the screen it opens. */
    static <T extends Activity> T open(Activity from, int id) {
        // The intent the click starts is handed to launch, which builds the activity it names; T
        // is inferred from the caller's variable, so a different screen fails with a
        // ClassCastException there.
        from.findViewById(id).performClick();
        return launch(waitForStarted(from));
    }

    @Test
    public void fanIsFollowedBackAndAFollowedUserDropped() throws IOException {
        // Tom follows demo before she signs in, so the fans list loaded on opening already holds
        // him.
        follow(TOM, DEMO);
        signIn(DEMO, "demo123");
        MyinfoActivity info = profile();

        FsgzActivity fans = open(info, R.id.fensi_layout);
        assertEquals("我的粉丝", text(fans.getWindow().getDecorView(), R.id.title_tv));
        ListView list = ((PullToRefreshListView) fans.findViewById(R.id.listview)).getRefreshableView();
        // Row 0 is the pull header: Tom, a fan not followed back, then lily, mutual.
        waitForRows(list, 2);
        View tom = row(list, 1);
        assertEquals("Tom", text(tom, R.id.name_tv));
        // A fan not followed back shows the follow button, while a mutual fan shows gz_tv1
        // instead.
        assertEquals(View.VISIBLE, tom.findViewById(R.id.gz_btn).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.gz_tv1).getVisibility());
        tom.findViewById(R.id.gz_btn).performClick();
        // The row is looked up again on each check, since the list may replace its views once the
        // follow-back is recorded.
        waitUntil(() -> row(list, 1).findViewById(R.id.gz_tv1).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.gz_btn).getVisibility());
        fans.findViewById(R.id.titleback_btn).performClick();
        assertTrue(fans.isFinishing());

        // After the follow-back demo follows both Tom and lily, hence two rows on the following
        // screen.
        FsgzActivity following = open(info, R.id.guanzhu_layout);
        assertEquals("我的关注", text(following.getWindow().getDecorView(), R.id.title_tv));
        ListView list2 = ((PullToRefreshListView) following.findViewById(R.id.listview)).getRefreshableView();
        waitForRows(list2, 2);
        assertEquals("Tom", text(row(list2, 1), R.id.name_tv));
        assertEquals("莉莉去旅行", text(row(list2, 2), R.id.name_tv));
        // Tapping a followed user asks for confirmation in a popup; only sure_btn ends the follow
        // and drops the entry from lists.
        clickRow(list2, 1);
        assertTrue(following.popupWindow.isShowing());
        following.popupWindow.getContentView().findViewById(R.id.sure_btn).performClick();
        waitUntil(() -> following.lists.size() == 1);
        assertEquals("莉莉去旅行", text(row(list2, 1), R.id.name_tv));
        // The backend must agree with the screen: one followed account left for demo.
        JsonObject mine = call("attention", "getAttentions", "account", DEMO, "type", "attention");
        assertEquals(1, mine.getAsJsonArray("MsgData").size());
    }

    /** The view lays out again, as on the next frame. */
    static void layOut(View view) {
        // Forces a measure and layout at the view's current size, so the list rebuilds its
        // children from the adapter now instead of on a later frame.
        view.requestLayout();
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    @Test
    public void followedNotesReloadOnPullDown() throws IOException {
        signIn(TOM, "tom123");
        // Tom's feed of notes by the users he follows; one note is expected.
        GuanzhuActivity feed = Robolectric.buildActivity(GuanzhuActivity.class).setup().get();
        PullToRefreshListView pull = feed.findViewById(R.id.gzlistview);
        ListView list = pull.getRefreshableView();
        waitForRows(list, 1);
        String note = text(row(list, 1), R.id.city_tv);
        // The user pulls the list down; the next frame comes before the reply, and no row of the
        // emptied list stays there to be tapped.
        drag(pull, -600);
        layOut(list);
        // Between the pull and the reply the list must hold no note row, so nothing stale can be
        // tapped.
        assertNull(list.findViewById(R.id.city_tv));
        waitForRows(list, 1);
        // After reloading, the same note comes back in the first row.
        assertEquals(note, text(row(list, 1), R.id.city_tv));
    }

    @Test
    public void fansComeTenAPageAndNoneShowsTheInvitation() throws IOException {
        // Eleven new accounts each follow Tom, one more than the first page holds.
        for (int i = 0; i < 11; i++) {
            String account = "fan" + i + "@triptogether.example";
            call("user", "register", "account", account, "password", "fan123", "nickName", "fan" + i,
                    "nowCity", "北京", "nowCityCode", "CN010");
            follow(account, TOM);
        }
        signIn(TOM, "tom123");
        FsgzActivity fans = open(profile(), R.id.fensi_layout);
        PullToRefreshListView pull = (PullToRefreshListView) fans.findViewById(R.id.listview);
        // The first page stops at 10 fans; the eleventh arrives only after a pull-up.
        waitUntil(() -> fans.lists.size() == 10);
        pullUp(pull);
        waitUntil(() -> fans.lists.size() == 11);
        // fan0 followed first and ends at index 10, so fans are listed newest first.
        assertEquals("fan0", fans.lists.get(10).getNickName());
        // A non-empty list keeps the invitation layout hidden.
        assertEquals(View.GONE, fans.findViewById(R.id.up_layout).getVisibility());

        // Once lily stops following demo she follows nobody: the screen invites her to.
        signIn(LILY, "lily123");
        // Status "-1" ends lily's follow of demo before she opens her following screen.
        call("attention", "createAttention", "fromUserAccount", LILY, "toUserAccount", DEMO, "status", "-1");
        FsgzActivity none = open(profile(), R.id.guanzhu_layout);
        waitUntil(() -> none.findViewById(R.id.up_layout).getVisibility() == View.VISIBLE);
        assertEquals("您还没有关注任何人，马上去关注吧！", text(none.getWindow().getDecorView(), R.id.tv1));
    }

    @Test
    public void messagesAreFetchedListedOpenedAndDeleted() throws IOException {
        // A new follower and a comment on note 2 give demo two messages before she signs in.
        follow(TOM, DEMO);
        call("travelnote", "evaluateTravelNote", "account", LILY, "content", "很棒", "travelNoteId", "2",
                "title", "", "level", "");
        signIn(DEMO, "demo123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View badge = SocialTabJobsTest.indicator(main, "write").findViewById(R.id.msg_framelayout);
        // The badge on the write tab shows once the main screen has fetched the messages.
        waitUntil(() -> badge.getVisibility() == View.VISIBLE);

        MsgActivity msgs = open(profile(), R.id.search_iv);
        ListView list = msgs.findViewById(R.id.listview);
        View follower = row(list, 0);
        assertEquals("Tom关注了你", text(follower, R.id.textView1));
        // Height above zero shows the row was laid out, so its click area is really on screen.
        assertTrue(follower.findViewById(R.id.click_layout).getHeight() > 0);
        follower.findViewById(R.id.click_layout).performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees the intent
        // started after it.
        assertEquals(FsgzActivity.class.getName(), shadowOf(msgs).getNextStartedActivity().getComponent().getClassName());
        assertEquals("莉莉去旅行评论了你的游记《故宫一日游》", text(row(list, 1), R.id.textView1));
        row(list, 1).findViewById(R.id.click_layout).performClick();
        Intent note = shadowOf(msgs).getNextStartedActivity();
        assertEquals(ReadDetailActivity.class.getName(), note.getComponent().getClassName());
        assertEquals("2", note.getStringExtra("travelId"));

        // A swipe to the left on the first row shows its delete button.
        swipeLeft(list, row(list, 0));
        TextView delete = findText((ViewGroup) row(list, 0), "删除");
        // The delete button's parent is shifted left by the button's width, within a pixel,
        // meaning the swipe revealed it fully.
        assertEquals(-delete.getWidth(), ((View) delete.getParent()).getTranslationX(), 1);
        delete.performClick();
        // Deleting one of two messages leaves a single entry.
        assertEquals(1, list.getAdapter().getCount());

        // The batch was stored and cleared: opening again shows the one kept, once.
        MsgActivity again = Robolectric.buildActivity(MsgActivity.class).setup().get();
        ListView list2 = again.findViewById(R.id.listview);
        assertEquals(1, list2.getAdapter().getCount());
        assertEquals("莉莉去旅行评论了你的游记《故宫一日游》", text(row(list2, 0), R.id.textView1));
        // Deleting all goes through a confirming popup; after sure_btn both the list and the local
        // message table are empty.
        again.findViewById(R.id.delete_btn).performClick();
        assertTrue(again.popupWindow.isShowing());
        again.popupWindow.getContentView().findViewById(R.id.sure_btn).performClick();
        assertEquals(0, list2.getAdapter().getCount());
        assertTrue(new DBUtil(RuntimeEnvironment.getApplication()).queryAllMessage().isEmpty());
    }

    static void swipeLeft(ListView list, View row) {
        int[] at = new int[2];
        row.getLocationInWindow(at);
        int[] listAt = new int[2];
        list.getLocationInWindow(listAt);
        // Touch coordinates given to the list are relative to it, so the row's vertical middle is
        // its window position minus the list's.
        float y = at[1] - listAt[1] + row.getHeight() / 2f;
        float right = list.getWidth() - 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        // Ten moves 60 pixels apart then a release 600 pixels to the left: on a 1080-pixel-wide
        // list the finger goes from x 1075 to 475.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, right - i * 60, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, right - 600, y, 0));
        waitUntil(() -> true);
    }

    /**
     * Depth-first in child order: each child is tested as text before its own children are
     * searched, and null comes back when nothing matches.
     */
    static TextView findText(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Buttons extend TextView, so a button labelled with the text matches as well.
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                return (TextView) child;
            }
            if (child instanceof ViewGroup) {
                TextView found = findText((ViewGroup) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pointsShowTheUserAndTheFiveRules() throws IOException {
        signIn(DEMO, "demo123");
        MyActivity points = open(profile(), R.id.jifen_layout);
        View root = points.getWindow().getDecorView();
        assertEquals("积分", text(root, R.id.title_tv));
        // Nickname and score are demo's own, read before the rules arrive.
        assertEquals("旅行者小明", text(root, R.id.name_tv));
        assertEquals("120", text(root, R.id.jifen_tv));
        // The rules fill in later than the rest, so the test waits for the last one before reading
        // any of them.
        waitUntil(() -> text(root, R.id.rule_tv5).length() > 0);
        assertEquals("注册账号 :  100积分", text(root, R.id.rule_tv1));
        assertEquals("发表点评 :  10积分(每日限领5次）", text(root, R.id.rule_tv5));
        points.findViewById(R.id.titleback_btn).performClick();
        assertTrue(points.isFinishing());
    }

    @Test
    public void myPublishedNoteOpensAndIsDeleted() throws IOException {
        signIn(DEMO, "demo123");
        MyActivity mine = open(profile(), R.id.youji_layout);
        View root = mine.getWindow().getDecorView();
        assertEquals("我的游记", text(root, R.id.title_tv));
        // This screen also hosts the points page; for notes the rules block is hidden.
        assertEquals(View.GONE, root.findViewById(R.id.rule_layout).getVisibility());
        ListView list = mine.findViewById(R.id.listview);
        View note = row(list, 0);
        assertEquals("北京", text(note, R.id.city_tv));
        // Tapping the note's city opens the reading screen for note 2.
        note.findViewById(R.id.city_tv).performClick();
        Intent open = shadowOf(mine).getNextStartedActivity();
        assertEquals(ReadDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("2", open.getStringExtra("travelId"));

        // Deleting asks for confirmation; the toast marks a finished delete, after which both the
        // list and the backend hold no note of demo's.
        note.findViewById(R.id.delet_btn).performClick();
        mine.popupWindow.getContentView().findViewById(R.id.sure_btn).performClick();
        waitForToast("删除成功");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, call("travelnote", "getTravelNoteByAccount", "account", DEMO).getAsJsonArray("MsgData").size());
    }

    @Test
    public void noPublishedNotesShowsTheInvitationToWrite() throws IOException {
        // A freshly registered account has published nothing.
        call("user", "register", "account", "new@triptogether.example", "password", "new123", "nickName", "新人",
                "nowCity", "北京", "nowCityCode", "CN010");
        signIn("new@triptogether.example", "new123");
        MyActivity mine = open(profile(), R.id.youji_layout);
        // With no notes, the list is hidden and the invitation to write shown instead.
        assertEquals(View.GONE, mine.findViewById(R.id.listview).getVisibility());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.noyouji_layout).getVisibility());
    }

    @Test
    public void favouriteMerchantsByCategoryAndNotesOpenTheirPages() throws IOException {
        // One hotel and one food favourite, so each category lists one merchant.
        call("merchant", "favoriteMerchant", "account", DEMO, "category", "hotel", "merchantId", "23", "status", "1");
        call("merchant", "favoriteMerchant", "account", DEMO, "category", "cate", "merchantId", "27", "status", "1");
        signIn(DEMO, "demo123");
        MyinfoActivity info = profile();

        CollectActivity hotels = open(info, R.id.hotel_relativrlayout);
        ListView list = hotels.findViewById(R.id.listview);
        assertEquals("北京饭店", text(row(list, 0), R.id.hotelname_tv));
        clickRow(list, 0);
        Intent details = shadowOf(hotels).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives the merchant id as an int and the category as a string.
        assertEquals(23, details.getIntExtra("id", 0));
        assertEquals("hotel", details.getStringExtra("category"));

        hotels.findViewById(R.id.type_tv).performClick();
        // Choosing food in the popup relabels the tab and reloads the list, hence the wait for the
        // food merchant's name.
        hotels.popupWindow.getContentView().findViewById(R.id.pop_cate).performClick();
        assertEquals("美食", text(hotels.getWindow().getDecorView(), R.id.type_tv));
        waitUntil(() -> "全聚德烤鸭前门店".equals(text(row(list, 0), R.id.hotelname_tv)));
        assertEquals(1, list.getAdapter().getCount());

        // The note favourites tile opens the same screen on notes; tapping a note's picture opens
        // note 1.
        CollectActivity notes = open(info, R.id.travel_relativrlayout);
        ListView list2 = notes.findViewById(R.id.listview);
        View note = row(list2, 0);
        assertEquals("东京", text(note, R.id.city_tv));
        note.findViewById(R.id.iv).performClick();
        Intent read = shadowOf(notes).getNextStartedActivity();
        assertEquals(ReadDetailActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("1", read.getStringExtra("travelId"));
    }

    @Test
    public void favouriteCitiesTurnToACategoryPickedInThePopup() throws IOException {
        call("merchant", "favoriteMerchant", "account", DEMO, "category", "cate", "merchantId", "27", "status", "1");
        signIn(DEMO, "demo123");
        CollectActivity cities = open(profile(), R.id.city_relativrlayout);
        // The city favourites screen starts labelled by city and turns into a category list once
        // one is picked.
        assertEquals("城市", text(cities.getWindow().getDecorView(), R.id.type_tv));
        cities.findViewById(R.id.type_tv).performClick();
        cities.popupWindow.getContentView().findViewById(R.id.pop_cate).performClick();
        ListView list = cities.findViewById(R.id.listview);
        assertEquals("全聚德烤鸭前门店", text(row(list, 0), R.id.hotelname_tv));
        clickRow(list, 0);
        // The food merchant's id 27 reaches the details screen.
        assertEquals(27, shadowOf(cities).getNextStartedActivity().getIntExtra("id", 0));
    }

    @Test
    public void favouritesOfflineComeFromTheLocalCopy() throws IOException {
        Hotel hotel = merchant("hotel", "23");
        signIn(DEMO, "demo123");
        // DetailsActivity keeps this copy when the user favourites the merchant.
        DBUtil db = new DBUtil(RuntimeEnvironment.getApplication());
        db.insertMerchant(DEMO, "hotel", "23", hotel);
        // A Gson tree copy lets fields be changed without touching the fetched hotel; each change
        // stays on the tree, so merchant 25 also has an empty cover.
        JsonObject bare = new Gson().toJsonTree(hotel).getAsJsonObject();
        bare.addProperty("coverPic", ""); // a hotel: the app's own hotel picture
        db.insertMerchant(DEMO, "hotel", "24", new Gson().fromJson(bare, Hotel.class));
        bare.addProperty("firstCategoryName", "温泉"); // a category the app has no picture for
        bare.addProperty("address", "");
        db.insertMerchant(DEMO, "hotel", "25", new Gson().fromJson(bare, Hotel.class));
        offline(() -> {
            CollectActivity hotels = Robolectric.buildActivity(CollectActivity.class,
                    new Intent().putExtra("sort", 1)).setup().get();
            ListView list = hotels.findViewById(R.id.listview);
            assertEquals("北京饭店", text(row(list, 0), R.id.hotelname_tv));
            // A reused row keeps no picture or address of the merchant it showed before.
            View recycled = list.getAdapter().getView(1, null, list);
            assertNotNull(((ImageView) recycled.findViewById(R.id.pic)).getDrawable());
            // Merchant 25, newest, lies at position 0; rebinding the view that showed 24 must
            // clear the picture and address.
            View reused = list.getAdapter().getView(0, recycled, list); // newest first
            assertNull(((ImageView) reused.findViewById(R.id.pic)).getDrawable());
            assertEquals("", text(reused, R.id.location));
        });
    }

    static Hotel merchant(String category, String id) throws IOException {
        // An empty account fetches the merchant without a user; MsgData is mapped onto Hotel.
        JsonObject reply = call("merchant", "getMerchant", "account", "", "category", category, "merchantId", id);
        return new Gson().fromJson(reply.get("MsgData"), Hotel.class);
    }

    @Test
    public void historyListsACityThenItsMerchantsNewestFirst() throws IOException {
        // HotelListActivity records each merchant opened.
        DBUtil db = new DBUtil(RuntimeEnvironment.getApplication());
        // Hotel 23 and sight 30 are in Beijing and hotel 1 in Tokyo, giving two cities.
        db.insertHistory(merchant("hotel", "23"));
        db.insertHistory(merchant("hotel", "1"));
        db.insertHistory(merchant("view", "30"));
        signIn(DEMO, "demo123");
        MyinfoActivity info = profile();
        ListView cities = info.findViewById(R.id.history_lv);
        assertEquals(2, cities.getAdapter().getCount());
        // The order of the cities is not fixed, so the Beijing row is found by its text.
        int beijing = "北京".equals(text(row(cities, 0), R.id.history_city_tv)) ? 0 : 1;
        assertEquals("北京", text(row(cities, beijing), R.id.history_city_tv));
        assertEquals("东京", text(row(cities, 1 - beijing), R.id.history_city_tv));
        clickRow(cities, beijing);
        HistoryMerchantActivity history = launch(waitForStarted(info));
        assertEquals("浏览历史", text(history.getWindow().getDecorView(), R.id.title_tv));
        ListView list = history.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // Sight 30 was recorded after hotel 23 and so comes first.
        assertEquals("故宫博物院", text(row(list, 0), R.id.hotelname_tv));
        assertEquals("北京饭店", text(row(list, 1), R.id.hotelname_tv));
        clickRow(list, 0);
        Intent details = shadowOf(history).getNextStartedActivity();
        assertEquals(30, details.getIntExtra("id", 0));
        assertEquals("view", details.getStringExtra("category"));
    }

    @Test
    public void historyRowWithoutCoverOrAddressKeepsNothingOfTheRowBefore() throws IOException {
        DBUtil db = new DBUtil(RuntimeEnvironment.getApplication());
        // The hotel's raw JSON is edited and mapped to Hotel twice, giving two history entries of
        // one city.
        JsonObject hotel = call("merchant", "getMerchant", "account", "", "category", "hotel", "merchantId", "23")
                .getAsJsonObject("MsgData");
        hotel.addProperty("coverPic", ""); // a hotel: the app's own hotel picture
        db.insertHistory(new Gson().fromJson(hotel, Hotel.class));
        hotel.addProperty("firstCategoryName", "温泉"); // a category the app has no picture for
        hotel.addProperty("address", "");
        db.insertHistory(new Gson().fromJson(hotel, Hotel.class));
        HistoryMerchantActivity history = launch(new Intent(RuntimeEnvironment.getApplication(),
                HistoryMerchantActivity.class).putExtra("cityCode", hotel.get("cityCode").getAsString()));
        ListView list = history.findViewById(R.id.listview);
        // Position 1 holds the older entry, whose empty cover still gets the app's hotel picture.
        View recycled = list.getAdapter().getView(1, null, list);
        assertNotNull(((ImageView) recycled.findViewById(R.id.pic)).getDrawable());
        // Rebinding that view for the newer entry, with neither cover nor address, must leave no
        // picture and an empty address.
        View row = list.getAdapter().getView(0, recycled, list);
        assertNull(((ImageView) row.findViewById(R.id.pic)).getDrawable());
        assertEquals("", text(row, R.id.location));
    }

    @Test
    public void notificationSettingsCloseOnDone() throws IOException {
        signIn(DEMO, "demo123");
        NotifyActivity notify = open(profile(), R.id.notify_btn);
        View root = notify.getWindow().getDecorView();
        assertEquals("通知", text(root, R.id.title_tv));
        root.findViewById(R.id.after_youji).performClick();
        // Tapping the row ticks its checkbox.
        assertTrue(notify.checkBox_youji.isChecked());
        root.findViewById(R.id.close_tv).performClick();
        assertTrue(notify.isFinishing());
    }
}
