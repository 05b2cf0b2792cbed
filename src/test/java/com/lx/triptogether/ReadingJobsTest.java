/*
 * Drives the app's reading screens under Robolectric against a backend reached over HTTP: each
 * test builds MainActivity or a note page, waits for replies, then reads views and toasts to check
 * what the reader sees. Tests change server state through get(), which calls the API directly, and
 * through signIn; offline() and the finally blocks swap http.proxyPort so requests fail and then
 * recover. openNote ties the pieces together: it builds a fresh MainActivity, waits for the newest
 * feed's three notes, taps a cover, launches the resulting intent and waits for the note's
 * description. The touch helpers build MotionEvent sequences and advance the main looper so pulls,
 * swipes, taps and long presses reach the views' gesture code.
 */
package com.lx.triptogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import bean.Record;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;
import selbero.ChatActivity;

/**
 * Reading notes: the read tab's newest, hottest and following feeds, a note's page with what a
 * reader does there, and the full-screen photo viewer.
 */
public class ReadingJobsTest extends BackendTestBase {

    /**
     * The feed and search assertions match rows by these titles, so they must equal the seeded
     * notes' titles exactly.
     */
    private static final String TOKYO = "东京五日自由行";   // note 1 by lily: three photos, two comments
    private static final String PALACE = "故宫一日游";      // note 2 by demo: one photo
    private static final String SYDNEY = "悉尼海港视频";    // note 3 by tom: one video

    /**
     * Starts with the three seeded notes, newest first; recalling one through the API and pulling
     * down must drop it from the same list, and pulling up past the end must toast and leave the
     * list as it was.
     */
    @Test
    public void newestFeedPullsDownToReloadAndUpForTheNextPage() throws IOException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = feed(main);
        waitUntil(() -> titles(list).size() == 3);
        assertEquals(Arrays.asList(SYDNEY, PALACE, TOKYO), titles(list));
        View first = row(list, 0);
        assertEquals("悉尼 悉尼歌剧院", text(first, R.id.city_tv));
        assertEquals("by Tom", text(first, R.id.name_tv));
        ImageView cover = first.findViewById(R.id.iv);
        // The cover's height follows its width at 3:4: a 400-pixel-wide cover must be 300 pixels
        // high, using the same integer division as the assertion.
        assertEquals(cover.getWidth() * 3 / 4, cover.getHeight());

        // lily recalls her note elsewhere; pulling down reloads the first page in place.
        get("travelnoteapi.i?m=recallTravelNote&account=lily@triptogether.example&travelNoteId=1");
        // A 300-pixel downward drag from the list's centre is the pull-to-refresh gesture; the
        // wait then checks that the recalled note has left the same ListView.
        pull(ptr(main), 300);
        waitUntil(() -> titles(list).equals(Arrays.asList(SYDNEY, PALACE)));

        // Pulling up at the end asks for the next page, which is empty.
        pullUpAtTheEnd(main);
        waitForToast("已是全部游记信息");
        assertEquals(Arrays.asList(SYDNEY, PALACE), titles(list));
    }

    /**
     * With every note recalled, each feed request comes back empty; the last two requests are
     * still in flight when the activity is destroyed.
     */
    @Test
    public void repliesAfterTheReaderLeftStillShowTheirMessages() throws IOException {
        get("travelnoteapi.i?m=recallTravelNote&account=lily@triptogether.example&travelNoteId=1");
        get("travelnoteapi.i?m=recallTravelNote&account=demo@triptogether.example&travelNoteId=2");
        get("travelnoteapi.i?m=recallTravelNote&account=tom@triptogether.example&travelNoteId=3");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForToast("已是全部游记信息");
        chooseType(main.get(), R.id.type_notice);
        chooseType(main.get(), R.id.type_newest);
        main.pause().stop().destroy();   // the reader leaves before the replies arrive
        // Three toasts in all: the first from the empty newest feed, then one each for the
        // following and newest replies that arrive after destroy, so those replies must still show
        // their messages once the activity is gone.
        waitUntil(() -> ShadowToast.shownToastCount() == 3);
        assertTrue(ShadowToast.showedToast("暂无关注的人，请先关注吧"));
    }

    @Test
    public void offlineTheFeedAndANoteComeFromTheirCache() {
        // Saved so the finally block can route requests back to the backend even if an assertion
        // fails midway.
        String port = System.getProperty("http.proxyPort");
        try {
            offline();
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = feed(main);
            waitForToast("网络不可用");
            assertTrue(titles(list).isEmpty());

            // Restoring the port lets the next pull succeed, which fills the cache that the second
            // offline pass reads.
            System.setProperty("http.proxyPort", port);
            pull(ptr(main), 300);
            waitUntil(() -> titles(list).size() == 3);
            Intent open = openIntent(main, list, TOKYO);
            // Opening the Tokyo note online caches its page too; the same intent is reused offline
            // below.
            ReadDetailActivity online = launch(open);
            waitUntil(() -> text(online, R.id.des_tv).equals(TOKYO));

            offline();
            // Reset so the null check below sees only toasts raised by the offline reload.
            ShadowToast.reset();
            pull(ptr(main), 300);
            waitUntil(() -> titles(list).size() == 3);
            // While offline the reload still fills three rows from the cache without raising any
            // toast.
            assertNull(ShadowToast.getTextOfLatestToast());
            ReadDetailActivity again = launch(open);
            waitUntil(() -> text(again, R.id.des_tv).equals(TOKYO));
            // The comment count also comes from the cached note and matches the two seeded
            // comments.
            assertEquals("2条评论", text(again, R.id.pl_tv));
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /**
     * Signed in as the Sydney note's author: the hot feed orders the notes differently from the
     * newest feed, the following feed holds just the Tokyo note, and each feed has its own
     * end-of-list toast.
     */
    @Test
    public void hotAndFollowingFeedsAreChosenFromTheTypePopup() throws IOException {
        signIn("tom@triptogether.example", "tom123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = feed(main);
        waitUntil(() -> titles(list).size() == 3);

        chooseType(main, R.id.type_hot);
        waitUntil(() -> titles(list).equals(Arrays.asList(TOKYO, SYDNEY, PALACE)));
        pullUpAtTheEnd(main);
        waitForToast("已是所有热门信息");

        chooseType(main, R.id.type_notice);
        waitUntil(() -> titles(list).equals(Arrays.asList(TOKYO)));
        pullUpAtTheEnd(main);
        waitForToast("暂无关注的人，请先关注吧");
        assertEquals(Arrays.asList(TOKYO), titles(list));

        // Switching back must replace the following feed's single row with the newest feed's
        // three, in newest order.
        chooseType(main, R.id.type_newest);
        waitUntil(() -> titles(list).equals(Arrays.asList(SYDNEY, PALACE, TOKYO)));
    }

    /**
     * Opens the Tokyo note as a reader who already liked, favourited and follows its author, and
     * checks the fields the page fills from the note.
     */
    @Test
    public void aNoteShowsItsFactsPhotoGridAndComments() throws IOException {
        signIn("demo@triptogether.example", "demo123");
        ReadDetailActivity note = openNote(TOKYO);
        assertEquals("莉莉去旅行", text(note, R.id.name_tv));
        assertEquals("莉莉去旅行", text(note, R.id.title_tv));
        assertEquals("5 天", text(note, R.id.day_tv));
        assertEquals("¥ 8000 /人", text(note, R.id.q_tv));
        assertEquals("2016-04-08 20:15:00", text(note, R.id.time_tv));
        assertEquals("37 浏览量", text(note, R.id.numsee_tv));
        assertEquals("东京 浅草寺 东京塔 上野公园", text(note, R.id.loc_tv));
        assertEquals("1", text(note, R.id.collnum_tv));
        assertEquals("2", text(note, R.id.zannum_tv));
        assertTrue(((CheckBox) note.findViewById(R.id.collect_chb)).isChecked());
        assertTrue(((CheckBox) note.findViewById(R.id.read_detail_item_zan)).isChecked());
        assertEquals(View.GONE, note.findViewById(R.id.guanzhu_btn).getVisibility());   // demo follows lily
        assertEquals(View.GONE, note.findViewById(R.id.onlyImg).getVisibility());
        GridView grid = note.findViewById(R.id.mygridview);
        // Three photos put the grid in use and hide the single full-width image; the third cell's
        // drawable loads later, hence the wait.
        assertEquals(3, grid.getChildCount());
        waitUntil(() -> ((ImageView) grid.getChildAt(2).findViewById(R.id.image)).getDrawable() != null);
        assertEquals("2条评论", text(note, R.id.pl_tv));
        ListView comments = note.findViewById(R.id.pl_lv);
        assertEquals(2, comments.getChildCount());
        assertEquals("照片拍得真好！", text(comments.getChildAt(0), R.id.content));
        assertEquals("2016-04-09", text(comments.getChildAt(0), R.id.time));

        // Sharing hands the note to the share panel (stand-in) and stays on the page.
        note.findViewById(R.id.share_iv).performClick();
        assertFalse(note.isFinishing());
    }

    /**
     * A note with one photo shows it full width instead of in the grid; a note with a video shows
     * a player in place of the cover until playback ends.
     */
    @Test
    public void oneOfMyPhotosIsFullWidthAndSavedOnLongPressAndAVideoPlays() throws IOException {
        signIn("demo@triptogether.example", "demo123");
        ReadDetailActivity mine = openNote(PALACE);
        ImageView pic = mine.findViewById(R.id.onlyImg);
        assertEquals(View.VISIBLE, pic.getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.mygridview).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.video_view).getVisibility());
        // The height follows the photo's aspect ratio: on a 480-pixel-wide screen a 120x80 photo
        // is shown at 480x320.
        int screen = mine.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screen, pic.getWidth());
        assertEquals(screen * 80 / 120, pic.getHeight());   // the photo's 120x80
        assertEquals(View.GONE, mine.findViewById(R.id.guanzhu_btn).getVisibility());   // my own note
        assertEquals(View.GONE, mine.findViewById(R.id.lpl_layout).getVisibility());    // no comments
        waitUntil(() -> pic.getDrawable() != null);
        // A long press opens the save confirmation popup; confirming writes the image under
        // external storage with the file name checked below.
        pic.performLongClick();
        confirmSave("确定保存这张图片吗？");
        File saved = new File(Environment.getExternalStorageDirectory(), "appfiles/loadpics/4.png");
        waitUntil(saved::exists);
        // A decoded width of 120 shows the photo's own pixels were written, not the view's scaled
        // size.
        assertEquals(120, BitmapFactory.decodeFile(saved.getPath()).getWidth());

        ReadDetailActivity video = openNote(SYDNEY);
        assertEquals(View.VISIBLE, video.findViewById(R.id.guanzhu_btn).getVisibility());
        assertEquals(View.VISIBLE, video.findViewById(R.id.video_view).getVisibility());
        VideoView player = video.findViewById(R.id.videoView);
        // Tapping the picture area starts the video: the player becomes visible, the cover hides,
        // and the VideoView gets the note's video URI and is started.
        video.findViewById(R.id.pic_layout).performClick();
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.onlyImg).getVisibility());
        ShadowVideoView shadow = shadowOf(player);
        assertEquals("http://app.example/yms/travelnote/3/5.mp4", shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // Firing the completion listener by hand ends playback, which must bring the cover image
        // back.
        shadow.getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, video.findViewById(R.id.onlyImg).getVisibility());
    }

    /**
     * Liking and favouriting another author's note raises the counts and the server keeps both;
     * undoing counts down; on the reader's own note both checkboxes refuse with a toast and stay
     * unchecked.
     */
    @Test
    public void likeAndFavouriteCountAndUndoButNotOnMyOwnNote() throws IOException {
        signIn("demo@triptogether.example", "demo123");
        ReadDetailActivity note = openNote(SYDNEY);
        CheckBox like = note.findViewById(R.id.read_detail_item_zan);
        CheckBox fav = note.findViewById(R.id.collect_chb);
        like.performClick();
        // The Sydney note starts with one like, so one more reads 2; its favourites go from 0 to
        // 1.
        waitUntil(() -> text(note, R.id.zannum_tv).equals("2"));
        fav.performClick();
        waitUntil(() -> text(note, R.id.collnum_tv).equals("1"));

        // The server kept both: the page opened again shows them; undoing counts down.
        ReadDetailActivity again = openNote(SYDNEY);
        CheckBox like2 = again.findViewById(R.id.read_detail_item_zan);
        CheckBox fav2 = again.findViewById(R.id.collect_chb);
        assertTrue(like2.isChecked() && fav2.isChecked());
        assertEquals("2", text(again, R.id.zannum_tv));
        like2.performClick();
        waitUntil(() -> text(again, R.id.zannum_tv).equals("1") && !like2.isChecked());
        fav2.performClick();
        waitUntil(() -> text(again, R.id.collnum_tv).equals("0") && !fav2.isChecked());

        ReadDetailActivity mine = openNote(PALACE);
        CheckBox myLike = mine.findViewById(R.id.read_detail_item_zan);
        myLike.performClick();
        waitForToast("不能点赞自己的游记");
        assertFalse(myLike.isChecked());
        CheckBox myFav = mine.findViewById(R.id.collect_chb);
        myFav.performClick();
        waitForToast("不能收藏自己的游记");
        assertFalse(myFav.isChecked());
        // Passes through waitUntil once more before reading the counts, which must still hold the
        // own note's seeded values because the refused clicks changed nothing.
        waitUntil(() -> true);
        assertEquals("0", text(mine, R.id.zannum_tv));
        assertEquals("1", text(mine, R.id.collnum_tv));
    }

    /**
     * With the note's load failed offline, the page's actions are ignored: checkboxes stay
     * unchecked, no activity starts and the page stays open.
     */
    @Test
    public void aNoteThatDidNotLoadLeavesItsButtonsAlone() throws IOException {
        signIn("demo@triptogether.example", "demo123");
        String port = System.getProperty("http.proxyPort");
        try {
            offline();
            // Launched straight from an intent carrying only the note id, since the feed cannot
            // load offline.
            ReadDetailActivity note = launch(new Intent(RuntimeEnvironment.getApplication(), ReadDetailActivity.class)
                    .putExtra("travelId", "3"));
            waitForToast("网络不可用");
            CheckBox like = note.findViewById(R.id.read_detail_item_zan);
            like.performClick();
            assertFalse(like.isChecked());
            CheckBox fav = note.findViewById(R.id.collect_chb);
            fav.performClick();
            assertFalse(fav.isChecked());
            ((EditText) note.findViewById(R.id.pinglun_et)).setText("好");
            // Follow, share, chat and send-comment are all tapped; the comment box holds text so
            // the send path cannot stop on empty input.
            for (int id : new int[] {R.id.guanzhu_btn, R.id.share_iv, R.id.chat_btn, R.id.pl_btn}) {
                note.findViewById(id).performClick();
            }
            waitUntil(() -> true);
            assertNull(shadowOf(note).getNextStartedActivity());
            assertFalse(note.isFinishing());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /**
     * Following changes the button text in place, and the next fresh page for the same note hides
     * the button because the server now records the follow.
     */
    @Test
    public void followingTheAuthorHidesTheButtonNextTime() throws IOException {
        signIn("demo@triptogether.example", "demo123");
        ReadDetailActivity note = openNote(SYDNEY);
        TextView follow = note.findViewById(R.id.guanzhu_btn);
        follow.performClick();
        waitUntil(() -> follow.getText().toString().equals("已关注"));
        assertEquals(View.GONE, openNote(SYDNEY).findViewById(R.id.guanzhu_btn).getVisibility());
    }

    /**
     * Blank text and text with inner spaces are refused with different toasts, surrounding spaces
     * are trimmed, and a new comment by the same reader replaces their earlier one instead of
     * adding a third.
     */
    @Test
    public void aCommentNeedsTextWithoutInnerSpacesAndReplacesMyEarlierOne() throws IOException {
        signIn("demo@triptogether.example", "demo123");
        ReadDetailActivity note = openNote(TOKYO);
        EditText box = note.findViewById(R.id.pinglun_et);
        box.setText("   ");
        note.findViewById(R.id.pl_btn).performClick();
        waitForToast("内容不能为空");
        box.setText("很 好");
        note.findViewById(R.id.pl_btn).performClick();
        waitForToast("内容不能存在空格");

        box.setText(" 樱花真美 ");
        note.findViewById(R.id.pl_btn).performClick();
        waitForToast("评论成功");
        ListView comments = note.findViewById(R.id.pl_lv);
        // Still two rows: the reader's old comment is gone, the other stays first and the new one
        // follows, shown under the reader's display name.
        waitUntil(() -> comments.getChildCount() == 2);
        assertEquals("下个月也要去东京。", text(comments.getChildAt(0), R.id.content));
        assertEquals("樱花真美", text(comments.getChildAt(1), R.id.content));
        assertEquals("旅行者小明", text(comments.getChildAt(1), R.id.title));

        // A freshly opened page lists the new comment first, so the server's order differs from
        // the open page's append order.
        ListView stored = openNote(TOKYO).findViewById(R.id.pl_lv);
        assertEquals(2, stored.getChildCount());
        assertEquals("樱花真美", text(stored.getChildAt(0), R.id.content));
    }

    /**
     * On a note with no comments the comment section starts hidden; posting must make it and its
     * first row visible without reopening the page.
     */
    @Test
    public void aFirstCommentShowsOnTheOpenPage() throws IOException {
        signIn("demo@triptogether.example", "demo123");
        ReadDetailActivity note = openNote(SYDNEY);
        assertEquals(View.GONE, note.findViewById(R.id.lpl_layout).getVisibility());    // no comments yet
        PublishingJobsTest.type(note, R.id.pinglun_et, "悉尼歌剧院真美");
        note.findViewById(R.id.pl_btn).performClick();
        waitForToast("评论成功");
        ListView comments = note.findViewById(R.id.pl_lv);
        waitUntil(() -> comments.getChildCount() == 1);
        assertTrue(comments.getChildAt(0).isShown());
        assertEquals("悉尼歌剧院真美", text(comments.getChildAt(0), R.id.content));
    }

    /**
     * The read tab's search button opens the place picker with tag 3, the picker's search field
     * starts a city search with tip 2, and choosing a city opens the title search for that city.
     */
    @Test
    public void searchACitysNotesByTitleFromTheReadTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getFragmentManager().findFragmentByTag("read").getView().findViewById(R.id.search_btn).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(3, pick.getIntExtra("tag", 0));
        PlaceActivity places = launch(pick);
        places.findViewById(R.id.place_search_tv).performClick(); // the city search field finds a city the same way
        assertEquals(2, shadowOf(places).getNextStartedActivity().getIntExtra("tip", 0));
        // Choosing the city row starts the search screen, launched from the picker's latest
        // intent.
        MerchantJobsTest.clickRow(places.findViewById(R.id.place_lv), R.id.name, "东京");
        RecordSearchActivity search = launch(shadowOf(places).getNextStartedActivity());

        PublishingJobsTest.type(search, R.id.search_edit, "故宫");
        search.findViewById(R.id.search_btn).performClick();
        // A title word with no match in the chosen city shows the empty-result tip.
        waitUntil(() -> search.findViewById(R.id.tip_tv).isShown());
        PublishingJobsTest.type(search, R.id.search_edit, "自由行");
        search.findViewById(R.id.search_btn).performClick();
        ListView notes = search.findViewById(R.id.search_record_list);
        waitUntil(() -> notes.getCount() == 1);
        assertFalse(search.findViewById(R.id.tip_tv).isShown());
        // getView builds the row straight from the adapter, so it can be checked without the list
        // laying it out.
        View row = notes.getAdapter().getView(0, null, notes);
        assertEquals(TOKYO, text(row, R.id.name_textview));
        row.findViewById(R.id.name_textview).performClick();
        // Tapping the title opens the note by id; the Tokyo note is note 1 in the seeded data.
        assertEquals("1", shadowOf(search).getNextStartedActivity().getStringExtra("travelId"));

        // A title with an ampersand is sent whole: no note's title holds it.
        PublishingJobsTest.type(search, R.id.search_edit, "自由行&故宫");
        search.findViewById(R.id.search_btn).performClick();
        waitUntil(() -> search.findViewById(R.id.tip_tv).isShown());
        // The count drops to zero, so the earlier match is cleared and not kept beside the tip.
        assertEquals(0, notes.getCount());
    }

    /**
     * Checks that when the adapter reuses a row for a note whose author has no real name, it
     * clears the name instead of keeping the previous author's.
     */
    @Test
    public void aRecycledFavouriteRowNamesOnlyItsOwnAuthor() throws IOException {
        signIn("demo@triptogether.example", "demo123");
        get("travelnoteapi.i?m=favoriteTravelNote&account=demo@triptogether.example&status=1&travelNoteId=3");
        CollectActivity favourites = Robolectric.buildActivity(CollectActivity.class,
                new Intent().putExtra("sort", 5)).setup().get();
        ListView list = favourites.findViewById(R.id.listview);
        // The favourites list puts the note favourited by the call above before the Tokyo one.
        waitUntil(() -> titles(list).equals(Arrays.asList(SYDNEY, TOKYO)));
        // The list hands the row that showed lily's note to tom's, who gave no real name.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("by 李莉", text(row, R.id.name_tv));
        // Index 1 is the Tokyo note; its fresh row is then passed back as the recycled view for
        // index 0, the Sydney note, whose name must come out empty.
        assertEquals("", text(list.getAdapter().getView(0, row, list), R.id.name_tv));
    }

    /**
     * The chat button passes the author's messaging id and display name to ChatActivity; sending a
     * message there adds one row to the conversation.
     */
    @Test
    public void chatOpensAConversationWithTheAuthor() throws IOException {
        signIn("demo@triptogether.example", "demo123");
        BasicCallback none = new BasicCallback() {
            @Override
            public void gotResult(int responseCode, String responseMessage) {
            }
        };
        JMessageClient.register("U10001", "U10001", none);   // as LoginActivity does
        JMessageClient.login("U10001", "U10001", none);
        // The finally logs out so the messaging session does not carry into later tests.
        try {
            ReadDetailActivity note = openNote(TOKYO);
            note.findViewById(R.id.chat_btn).performClick();
            Intent chat = shadowOf(note).getNextStartedActivity();
            assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
            assertEquals("U10002", chat.getStringExtra("targetId"));
            assertEquals("", chat.getStringExtra("targetAppKey"));
            assertEquals("莉莉去旅行", chat.getStringExtra("convTitle"));

            ChatActivity screen = launch(chat);
            assertEquals("莉莉去旅行", text(screen, R.id.title_tv));
            ((EditText) screen.findViewById(R.id.chat_et)).setText("你好，东京好玩吗");
            screen.findViewById(R.id.send_btn).performClick();
            waitUntil(() -> true);
            ListView messages = screen.findViewById(R.id.chat_lv);
            assertEquals(1, messages.getChildCount());
            assertEquals("你好，东京好玩吗", text(messages.getChildAt(0), R.id.chat_content_tv));
        } finally {
            JMessageClient.logout();
        }
    }

    /**
     * Without a sign-in the following feed is empty; like, favourite, follow and comment each send
     * the reader to LoginActivity with their own toast and tag 1, while chat opens login without a
     * tag.
     */
    @Test
    public void aLoggedOutReaderIsSentToLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = feed(main);
        waitUntil(() -> titles(list).size() == 3);
        chooseType(main, R.id.type_notice);
        waitForToast("暂无关注的人，请先关注吧");
        assertTrue(titles(list).isEmpty());
        chooseType(main, R.id.type_newest);
        waitUntil(() -> titles(list).size() == 3);

        ReadDetailActivity note = launch(openIntent(main, list, TOKYO));
        waitUntil(() -> text(note, R.id.des_tv).equals(TOKYO));
        assertEquals(View.VISIBLE, note.findViewById(R.id.guanzhu_btn).getVisibility());
        CheckBox like = note.findViewById(R.id.read_detail_item_zan);
        assertFalse(like.isChecked());
        like.performClick();
        assertFalse(like.isChecked());
        assertLogin(note, "请先登录", 1);
        CheckBox fav = note.findViewById(R.id.collect_chb);
        fav.performClick();
        assertFalse(fav.isChecked());
        assertLogin(note, "请先登录", 1);
        note.findViewById(R.id.guanzhu_btn).performClick();
        assertLogin(note, "请先登录再关注", 1);
        ((EditText) note.findViewById(R.id.pinglun_et)).setText("好");
        note.findViewById(R.id.pl_btn).performClick();
        assertLogin(note, "请先登录再评论", 1);
        note.findViewById(R.id.chat_btn).performClick();
        Intent login = shadowOf(note).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(login.hasExtra("tag"));
        waitUntil(() -> true);
        assertEquals("2", text(note, R.id.zannum_tv));   // nothing was sent
    }

    /**
     * Tapping the second grid cell opens the viewer at photo two of three; swiping left moves to
     * the third, a double tap zooms, a long press saves and a single tap closes.
     */
    @Test
    public void photosFullScreenSwipeZoomSaveAndCloseOnTap() throws IOException {
        ReadDetailActivity note = openNote(TOKYO);
        GridView grid = note.findViewById(R.id.mygridview);
        // Position and id 1 select the second photo, so the counter must read 2/3.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent open = shadowOf(note).getNextStartedActivity();
        assertEquals(DetailsPicItemActivity.class.getName(), open.getComponent().getClassName());

        DetailsPicItemActivity viewer = launch(open);
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        waitUntil(() -> shown(pager) != null && shown(pager).getDrawable() != null);
        assertEquals("2/3", text(viewer, R.id.tv));
        assertEquals(TOKYO, text(viewer, R.id.content));
        // A 280-pixel leftward drag turns to the next page: counter 3/3 and pager index 2.
        swipe(pager, -280);
        assertEquals("3/3", text(viewer, R.id.tv));
        assertEquals(2, pager.getCurrentItem());

        // A fresh viewer from the same intent starts again on the second photo at its initial
        // zoom.
        viewer = launch(open);
        ViewPager pager2 = viewer.findViewById(R.id.viewpager);
        waitUntil(() -> shown(pager2) != null && shown(pager2).getDrawable() != null);
        ImageView photo = shown(pager2);
        // The scale is read from the image matrix before zooming; two taps in a row must raise it
        // by more than half.
        float before = scale(photo);
        tap(photo);
        tap(photo);   // a double tap zooms in
        idle(1000);
        assertTrue(scale(photo) > before * 1.5f);

        long t = SystemClock.uptimeMillis();
        // Down and up at the same point a second apart, with the looper advanced in between so the
        // long-press timeout fires.
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        idle(1000);   // held down: a long press
        photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 100, 0));
        confirmSave("确定保存这张图片吗？");
        File saved = new File(Environment.getExternalStorageDirectory(), "tripsite/loadpics/2.png");
        waitUntil(saved::exists);
        assertEquals(96, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片已保存到"));

        // The pause keeps the next tap from pairing with an earlier one as a double tap; after the
        // single tap and its delay the viewer is finishing.
        idle(1000);
        tap(photo);
        idle(1000);
        assertTrue(viewer.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private static PullToRefreshListView ptr(MainActivity main) {
        // The read tab is found by the fragment tag "read"; its pull-to-refresh wrapper carries
        // the listview id.
        return main.getFragmentManager().findFragmentByTag("read").getView().findViewById(R.id.listview);
    }

    private static ListView feed(MainActivity main) {
        // The wrapper's inner ListView holds the adapter and header views that the other helpers
        // read.
        return ptr(main).getRefreshableView();
    }

    /** The titles of the notes the feed holds, in order. */
    private static List<String> titles(ListView list) {
        // Items that are not Record are skipped, so the result counts notes only, in adapter
        // order.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Record) {
                titles.add(((Record) list.getAdapter().getItem(i)).getTitle());
            }
        }
        return titles;
    }

    /** Scrolls the feed to the note at index and returns its row. */
    private static View row(ListView list, int index) {
        // Positions include header views, so with one header the note at index 2 is position 3;
        // ListView keeps only visible rows as children, so the first visible position is
        // subtracted, e.g. first visible 1 gives child 2.
        list.setSelection(index + list.getHeaderViewsCount());
        waitUntil(() -> true);
        return list.getChildAt(index + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
    }

    /** Drags the feed up until it is at its end and a pull there shows a toast. */
    private static void pullUpAtTheEnd(MainActivity main) {
        // Reset first so a toast from earlier in the test does not end the loop at once; up to ten
        // upward drags of 250 pixels are tried, stopping as soon as any toast appears.
        ShadowToast.reset();
        for (int i = 0; i < 10 && ShadowToast.getTextOfLatestToast() == null; i++) {
            pull(ptr(main), -250);
            waitUntil(() -> true);
        }
    }

    private static void chooseType(MainActivity main, int id) {
        main.getFragmentManager().findFragmentByTag("read").getView().findViewById(R.id.type_btn).performClick();
        // The popup is the application's latest one; it must be showing after the type button is
        // tapped and closed once an entry is chosen.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
        assertFalse(popup.isShowing());
    }

    /** Taps the cover of the note with that title and returns what the tap starts. */
    private static Intent openIntent(MainActivity main, ListView list, String title) {
        // The cover image is the tap target; the started intent is checked to point at
        // ReadDetailActivity before it is returned.
        row(list, titles(list).indexOf(title)).findViewById(R.id.iv).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ReadDetailActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** From the read tab's newest feed, opens the note with that title and waits for its page. */
    private static ReadDetailActivity openNote(String title) {
        // Each call builds a new MainActivity, so tests that open several notes get separate feeds
        // and pages, each reflecting the server's state at that moment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = feed(main);
        waitUntil(() -> titles(list).size() == 3);
        ReadDetailActivity note = launch(openIntent(main, list, title));
        // The description matching the title marks the page as loaded.
        waitUntil(() -> text(note, R.id.des_tv).equals(title));
        waitUntil(() -> true);
        return note;
    }

    private static void assertLogin(Activity from, String toast, int tag) {
        // Compares the latest toast and the next started intent; a missing tag extra reads as -1
        // and so fails against the expected tag.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        Intent login = shadowOf(from).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(tag, login.getIntExtra("tag", -1));
    }

    private static void confirmSave(String question) {
        // Used after a long press: the confirmation popup must be showing with the given question,
        // and its confirm button is clicked to start the save.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(question, ((TextView) popup.getContentView().findViewById(R.id.sure_tv)).getText().toString());
        popup.getContentView().findViewById(R.id.sure_btn).performClick();
    }

    /** The photo of the page the pager shows. */
    private static ImageView shown(ViewPager pager) {
        // The page in view is the child whose left edge equals the pager's scroll offset, e.g.
        // with 480-pixel pages the third child sits at 960 when scrolled to index 2; null until
        // the pager has laid out.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i).findViewById(R.id.iv);
            }
        }
        return null;
    }

    private static float scale(ImageView view) {
        // values[0] of an Android Matrix is its x scale, which grows when the photo is zoomed.
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock, running tasks posted to run within that time, such as
        // long-press and tap timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Sends the app's requests to a port where nothing listens. */
    private static void offline() {
        // Port 0 asks the system for a free port; the socket closes when the try ends, so nothing
        // listens there afterwards and requests sent through it fail. A failure to open the socket
        // fails the test.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A request to the backend made elsewhere (another device, another user). */
    private static void get(String path) throws IOException {
        // Reading every byte makes the request finish before the method returns, so the next step
        // sees the server's new state.
        try (InputStream in = new URL("http://api.example:8080/yms/" + path).openStream()) {
            in.readAllBytes();
        }
    }

    /** Drags the view by dy pixels in small steps and lets go, as a finger pulls a list. */
    private static void pull(View view, int dy) {
        drag(view, 0, dy);
    }

    private static void swipe(View view, int dx) {
        drag(view, dx, 0);
    }

    private static void drag(View view, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        // Starts at the view's centre; twenty moves, 10 ms apart, each cover one twentieth of the
        // distance, so a 300-pixel pull steps 15 pixels at a time, and the up event lands at the
        // full offset at 210 ms.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x + dx * i / 20f, y + dy * i / 20f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // A 50 ms down-up at the centre, then 100 ms of looper time so the gesture code can act on
        // it.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }
}
