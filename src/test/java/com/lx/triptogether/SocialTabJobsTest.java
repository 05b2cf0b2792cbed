/*
 * Robolectric tests that drive the main screen's chat, shop and help tabs against the test
 * backend, reusing the accounts and row helpers of SocialJobsTest. Each test builds MainActivity,
 * picks a tab through tab(), then checks list rows, grid cells, dialogs, toasts and the intents it
 * starts. The chat tests sign users in and cycle the activity through stop and restart to check
 * that the people list reloads for the new user. The shop test builds a second MainActivity to
 * check that the badge and intro state from the first visit carries over.
 */
package com.lx.triptogether;

import static com.lx.triptogether.SocialJobsTest.DEMO;
import static com.lx.triptogether.SocialJobsTest.LILY;
import static com.lx.triptogether.SocialJobsTest.TOM;
import static com.lx.triptogether.SocialJobsTest.clickRow;
import static com.lx.triptogether.SocialJobsTest.row;
import static com.lx.triptogether.SocialJobsTest.text;
import static com.lx.triptogether.SocialJobsTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import cn.jpush.im.android.api.JMessageClient;
import selbero.ChatActivity;

/** The chat, shop and help tabs of the main screen. */
public class SocialTabJobsTest extends BackendTestBase {

    /** A tab's indicator; under Robolectric's TabHost it hangs from the tab host itself. */
    static View indicator(MainActivity main, String tag) {
        // The caller looks up the shop badge, R.id.msg_framelayout, inside this view.
        return shadowOf(shadowOf(main.tabhost).getSpecByTag(tag)).getIndicatorAsView();
    }

    /** The user picks a tab; returns its fragment's view. */
    static View tab(MainActivity main, String tag) {
        main.tabhost.setCurrentTabByTag(tag);
        waitUntil(() -> true);
        // Tab fragments are looked up by the same tag as their tab spec; a hidden fragment fails
        // the assertion, and a missing one makes the next line throw.
        Fragment fragment = main.getFragmentManager().findFragmentByTag(tag);
        assertTrue(fragment.isVisible());
        return fragment.getView();
    }

    /** The chat service stand-in keeps its user for the whole run. */
    @After
    public void signOutOfChat() {
        JMessageClient.logout();
    }

    /**
     * The pull-to-refresh wrapper adds a header at position 0 of the inner list, so the people
     * rows start at 1.
     */
    static ListView people(View chatTab) {
        return ((PullToRefreshListView) chatTab.findViewById(R.id.listview)).getRefreshableView();
    }

    @Test
    public void chatTabListsFansAndFollowingAndAMessageSentShows() throws IOException {
        // Tom is added among demo's people before she signs in, so he is the first row of the
        // default list below.
        SocialJobsTest.follow(TOM, DEMO);
        // The password login also signs the user in to the chat service.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("tag", 1)).setup().get();
        ((TextView) login.findViewById(R.id.name_editText)).setText(DEMO);
        ((TextView) login.findViewById(R.id.password_editText)).setText("demo123");
        login.findViewById(R.id.btn_login).performClick();
        // Both conditions are needed: the login screen can finish before the chat service reports
        // its user, and the asserts below read that user.
        waitUntil(() -> login.isFinishing() && JMessageClient.getMyInfo() != null);
        // U10001 is demo's user name on the chat service.
        assertEquals("U10001", JMessageClient.getMyInfo().getUserName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View chat = tab(main, "con");
        ListView list = people(chat);
        // Row 0 is the pull header.
        waitForRows(list, 2);
        assertEquals("Tom", text(row(list, 1), R.id.name_tv));
        assertEquals("莉莉去旅行", text(row(list, 2), R.id.name_tv));
        // Switching to the following list leaves only Lily, so the count drops from 2 rows to 1.
        chat.findViewById(R.id.gz_rb).performClick();
        waitForRows(list, 1);
        assertEquals("莉莉去旅行", text(row(list, 1), R.id.name_tv));

        clickRow(list, 1);
        Intent intent = waitForStarted(main);
        // The chat screen is opened with the tapped person's chat user name, U10002 for Lily.
        assertEquals("U10002", intent.getStringExtra("targetId"));
        ChatActivity talk = launch(intent);
        assertEquals("莉莉去旅行", text(talk.getWindow().getDecorView(), R.id.title_tv));
        EditText box = talk.findViewById(R.id.chat_et);
        box.setText("明天故宫见");
        talk.findViewById(R.id.send_btn).performClick();
        // The chat service keeps conversations for the whole run: the new message comes last.
        ListView conversation = talk.findViewById(R.id.chat_lv);
        // The adapter holds earlier messages from the same run, so the new one is read at count -
        // 1, e.g. index 2 when there are three.
        int last = conversation.getAdapter().getCount() - 1;
        assertEquals("明天故宫见", text(conversation.getAdapter().getView(last, null, conversation), R.id.chat_content_tv));
        // Sending also clears the input box.
        assertEquals("", box.getText().toString());
    }

    @Test
    public void chatTabReloadsWhenAnotherUserSignsIn() throws IOException {
        signIn(DEMO, "demo123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = people(tab(controller.get(), "con"));
        waitForRows(list, 1);
        assertEquals("莉莉去旅行", text(row(list, 1), R.id.name_tv));

        // The user leaves the main screen, signs in as lily and comes back.
        controller.pause().stop();
        signIn(LILY, "lily123");
        // Only the restart after the stop brings Lily's fans, Tom and 旅行者小明, into the same list
        // object read before.
        controller.restart().start().resume();
        waitForRows(list, 2);
        assertEquals("Tom", text(list.getAdapter().getView(1, null, list), R.id.name_tv));
        assertEquals("旅行者小明", text(list.getAdapter().getView(2, null, list), R.id.name_tv));
    }

    @Test
    public void chatTabReloadsTheFansOnceAndFromTheirFirstPageWhenAnotherUserSignsIn() throws IOException {
        // Eleven accounts, fan0 to fan10, each follow Tom; that is one more than the first page of
        // 10 rows shown below.
        for (int i = 0; i < 11; i++) {
            String fan = "fan" + i + "@triptogether.example";
            SocialJobsTest.call("user", "register", "account", fan, "password", "fan123", "nickName", "fan" + i);
            SocialJobsTest.follow(fan, TOM);
        }
        signIn(DEMO, "demo123");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View chat = tab(controller.get(), "con");
        PullToRefreshListView pull = chat.findViewById(R.id.listview);
        ListView list = people(chat);
        waitForRows(list, 1);
        // Following is chosen; the next frame comes before its reply, and no row of the emptied
        // list stays there to be tapped.
        chat.findViewById(R.id.gz_rb).performClick();
        // The layout pass runs before the following reply arrives; no name_tv in the list means no
        // old row is left to tap.
        SocialJobsTest.layOut(list);
        assertNull(list.findViewById(R.id.name_tv));
        waitForRows(list, 1);

        // Lily signs in meanwhile: her two fans come back once, on the fans list.
        controller.pause().stop();
        signIn(LILY, "lily123");
        controller.restart().start().resume();
        // Signing in again puts the tab back on the fans list, even though following was chosen
        // before.
        assertTrue(((RadioButton) chat.findViewById(R.id.fs_rb)).isChecked());
        // A fixed 1500 ms wait gives a second or late reply time to arrive before the rows are
        // counted.
        long until = System.currentTimeMillis() + 1500;
        waitUntil(() -> System.currentTimeMillis() > until);
        waitForRows(list, 2);

        // She pulls up for more; then Tom signs in: his fans start again from the first page.
        SocialJobsTest.pullUp(pull);
        // The pull-up load must finish before the user changes, so its state is in place when Tom
        // signs in.
        waitUntil(() -> !pull.isRefreshing());
        controller.pause().stop();
        signIn(TOM, "tom123");
        controller.restart().start().resume();
        // Ten rows first and eleven after one more pull-up show Tom's list starting from page one
        // rather than going on from Lily's paging.
        waitForRows(list, 10);
        SocialJobsTest.pullUp(pull);
        waitForRows(list, 11);
    }

    @Test
    public void shopShowsGoodsByPriceIntroducesItselfOnceAndOpensPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The badge shows only until the shop tab has been visited once.
        View badge = indicator(main, "shop").findViewById(R.id.msg_framelayout);
        assertEquals(View.VISIBLE, badge.getVisibility());
        View shop = tab(main, "shop");
        assertEquals(View.GONE, badge.getVisibility());
        Dialog intro = ShadowDialog.getLatestDialog();
        assertTrue(intro.isShowing());
        // Tapping the intro's image is what closes the dialog.
        intro.findViewById(R.id.shop_img).performClick();
        assertFalse(intro.isShowing());

        GridView grid = shop.findViewById(R.id.shop_gv);
        assertEquals(2, grid.getNumColumns());
        // The goods load asynchronously; the titles below follow ascending price, with the
        // cheapest first.
        waitUntil(() -> grid.getAdapter().getCount() == 5);
        String[] titles = {"便携转换插头", "旅行收纳袋六件套", "颈枕眼罩套装", "防水旅行背包", "日本全境随身WiFi七日卡"};
        for (int i = 0; i < titles.length; i++) {
            View item = grid.getAdapter().getView(i, null, grid);
            assertEquals(titles[i], text(item, R.id.goods_item_title));
        }
        assertEquals("¥29.0", text(grid.getAdapter().getView(0, null, grid), R.id.goods_item_now_price));
        // The progress bar is hidden once the goods are in.
        assertEquals(View.GONE, shop.findViewById(R.id.shop_progressBar).getVisibility());

        // The grid starts a web page activity whose sign_url is the good's page, and that page
        // loads the same URL into its WebView.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Intent product = shadowOf(main).getNextStartedActivity();
        assertEquals("http://shop.example/yms/shop/goods2.html", product.getStringExtra("sign_url"));
        SyncWebActivity page = launch(product);
        assertEquals("商品详情", text(page.getWindow().getDecorView(), R.id.title_tv));
        assertEquals("http://shop.example/yms/shop/goods2.html", shadowOf(page.webView).getLastLoadedUrl());

        // The user button opens the same web activity, titled as the personal centre.
        shop.findViewById(R.id.user_btn).performClick();
        SyncWebActivity account = launch(shadowOf(main).getNextStartedActivity());
        assertEquals("个人中心", text(account.getWindow().getDecorView(), R.id.title_tv));

        // Next start: no badge, no intro.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, indicator(again, "shop").findViewById(R.id.msg_framelayout).getVisibility());
        tab(again, "shop");
        // The latest dialog is still the first intro, so the second start created no new one.
        assertSame(intro, ShadowDialog.getLatestDialog());
    }

    @Test
    public void shopCellReusedForAGoodWithoutOriginalPriceShowsNone() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = tab(main, "shop").findViewById(R.id.shop_gv);
        waitUntil(() -> grid.getAdapter().getCount() == 5);
        // A cell first filled for a good with an original price is then passed back as the
        // convertView for a good without one.
        View cell = grid.getAdapter().getView(1, null, grid); // 旅行收纳袋六件套, was ¥59.00
        assertEquals("¥59.00", text(cell, R.id.goods_item_origin_price));
        grid.getAdapter().getView(0, cell, grid); // 便携转换插头, no original price
        // The adapter must clear the field on reuse; otherwise the ¥59.00 from the earlier good
        // would remain.
        assertEquals("", text(cell, R.id.goods_item_origin_price));
    }

    @Test
    public void shopThatCannotBeReachedSaysWhy() {
        // With the backend unreachable, the shop reports the failure as a toast carrying the
        // connection error text.
        offline(() -> {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            tab(main, "shop");
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
        });
    }

    @Test
    public void shopAnswerAfterTheMainScreenIsGoneStillShows() {
        offline(() -> {
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            screen.get().tabhost.setCurrentTabByTag("shop");
            // The screen is destroyed before the failed request returns, and the toast is still
            // expected to appear.
            screen.pause().stop().destroy(); // left before the shop answers
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("refused"));
        });
    }

    @Test
    public void helpTabTermsLinkAgreementAndEvaluation() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View help = tab(main, "help");
        Spanned terms = (Spanned) ((TextView) help.findViewById(R.id.fwtk_tv)).getText();
        URLSpan[] links = terms.getSpans(0, terms.length(), URLSpan.class);
        assertEquals(1, links.length);
        // The only link ends where the text ends, so it covers just the trailing 服务条款.
        assertEquals(terms.length(), terms.getSpanEnd(links[0]));
        assertEquals("服务条款", terms.subSequence(terms.getSpanStart(links[0]), terms.length()).toString());
        // Only the first panel shows until the help button swaps the two panels.
        assertEquals(View.GONE, help.findViewById(R.id.relativelayout2).getVisibility());

        help.findViewById(R.id.help_btn).performClick();
        assertEquals(View.GONE, help.findViewById(R.id.relativelayout1).getVisibility());
        assertEquals(View.VISIBLE, help.findViewById(R.id.relativelayout2).getVisibility());
        help.findViewById(R.id.ldr_btn).performClick();
        EvaluateActivity evaluate = launch(waitForStarted(main));
        View submit = evaluate.findViewById(R.id.evaluate_btn);
        // Submitting checks the rating first, then the text, and finishes the screen only when
        // both are given.
        submit.performClick();
        assertEquals("请先评分", ShadowToast.getTextOfLatestToast());
        ((RatingBar) evaluate.findViewById(R.id.evaluate_ratingbar)).setRating(4);
        submit.performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        ((EditText) evaluate.findViewById(R.id.evaluate_et)).setText("来得很及时");
        submit.performClick();
        assertEquals("感谢您的评价", ShadowToast.getTextOfLatestToast());
        // After the thanks toast, the evaluation screen closes itself.
        assertTrue(evaluate.isFinishing());
    }
}
