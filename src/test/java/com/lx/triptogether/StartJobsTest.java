/*
 * Drives the app's start-up screens under Robolectric against the test backend inherited from
 * BackendTestBase. It covers the splash screen's version check and its hand-off to the guide or
 * the main screen, the main screen's tabs and the location listeners tied to the read tab, and the
 * confirm-before-exit dialog. Each test builds its activities fresh. The version-check tests steer
 * either the version the backend announces or, through the http.proxyPort system property, which
 * server the app's HTTP traffic reaches, and they put that property back before returning.
 */
package com.lx.triptogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import backend.BackendServer;
import com.mapbox.mapboxsdk.location.LocationServices;
import com.sun.net.httpserver.HttpServer;
import frament.ConversationListFragment;
import frament.HelpFragment;
import frament.RankFragment;
import frament.ReadFragment;
import frament.ShopFragment;
import frament.WriteFragment;

/** Start of the app: update check, first-run guide, main tabs, leaving. */
public class StartJobsTest extends BackendTestBase {

    /**
     * Reads the class an explicit intent targets; an intent with no component would throw here, so
     * this suits only intents that name their activity.
     */
    private static String startedClass(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void guideShowsOncePerVersionThenTheMainScreen() {
        // The first launch of this version runs the splash screen until it starts its next screen
        // and finishes itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitForStarted(splash);
        assertEquals(GuideActivity.class.getName(), startedClass(next));
        assertTrue(splash.isFinishing());

        // The guide is launched from the very intent the splash screen started, and its skip
        // control leads straight to the main screen.
        GuideActivity guide = launch(next);
        guide.findViewById(R.id.skip_tv).performClick();
        assertEquals(MainActivity.class.getName(), startedClass(shadowOf(guide).getNextStartedActivity()));

        // The same version starts straight on the main screen.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), startedClass(waitForStarted(again)));
    }

    @Test
    public void newerVersionIsDownloadedRefusedAndTheAppGoesOn() {
        // The stored bytes are not an installable package; setLatestVersion then makes the version
        // check announce 9.9.9 with that path as the package.
        backend.putFile("apk/triptogether-9.9.9.apk", "not a package".getBytes());
        BackendServer.setLatestVersion("9.9.9", "apk/triptogether-9.9.9.apk");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = waitForStarted(splash);

        // The update was tried (its progress dialog) and its file refused: no installer, and on.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("正在更新应用，请稍后，，，",
                ((TextView) progress.findViewById(R.id.dialog_loading_msg)).getText().toString());
        // Nothing named after the new version is left under the splash screen's base path once the
        // package is refused.
        assertFalse(new File(splash.basepath, "9.9.9").exists());
        assertEquals(GuideActivity.class.getName(), startedClass(next));
        // The guide intent was already taken above, and no second started intent remains, so no
        // installer was launched.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aVersionReplyThatIsNotJsonLetsTheAppGoOn() throws IOException {
        // A hotel network's sign-in page answers every request, the version check included.
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler answers every path with the same HTML page and status 200, so the version
        // check gets a successful reply whose body is not JSON.
        portal.createContext("/", exchange -> {
            byte[] page = "<html><body>Sign in to use the WiFi</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        // The app's HTTP goes through the JVM proxy settings, so pointing http.proxyPort at this
        // server sends the version request here instead of to the backend.
        System.setProperty("http.proxyPort", String.valueOf(portal.getAddress().getPort()));
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            assertEquals(GuideActivity.class.getName(), startedClass(waitForStarted(splash)));
        } finally {
            // Restored in finally so later tests reach the backend again even when the assertion
            // above fails.
            System.setProperty("http.proxyPort", String.valueOf(backend.port()));
            portal.stop(0);
        }
    }

    @Test
    public void tabsShowTheirFragments() throws Exception {
        signIn("demo@triptogether.example", "demo123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabs = main.tabhost;
        // Robolectric's TabHost keeps the tabs itself: a tab is chosen as its click does.
        View shopBadge = shadowOf(shadowOf(tabs).getSpecByTag("shop")).getIndicatorAsView().findViewById(R.id.msg_framelayout);
        // Before the shop tab has been visited, its indicator shows the badge.
        assertEquals(View.VISIBLE, shopBadge.getVisibility());

        String[] tags = {"read", "con", "shop", "rand", "write", "help"};
        Class<?>[] fragments = {ReadFragment.class, ConversationListFragment.class, ShopFragment.class,
                RankFragment.class, WriteFragment.class, HelpFragment.class};
        // Walks from index 5 down to 0, choosing each tab and checking that the fragment found
        // under the same tag is the expected class and visible; the walk ends on the read tab.
        for (int i = tags.length - 1; i >= 0; i--) {
            tabs.setCurrentTab(i);
            // The condition already holds; the checks that follow rely on the tab switch having
            // been applied by the time this returns.
            waitUntil(() -> true);
            assertEquals(tags[i], tabs.getCurrentTabTag());
            android.app.Fragment shown = main.getFragmentManager().findFragmentByTag(tags[i]);
            assertEquals(fragments[i], shown.getClass());
            assertTrue(shown.isVisible());
        }
        // Having shown the shop tab clears its badge.
        assertEquals(View.GONE, shopBadge.getVisibility());
    }

    @Test
    public void theReadTabAsksForLocationOnlyWhileItShows() {
        // The grant is given before the activity is built, so the read tab shown at start can
        // register its location listeners at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        main.tabhost.setCurrentTabByTag("help");
        waitUntil(() -> true);
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        main.tabhost.setCurrentTabByTag("read");
        waitUntil(() -> true);
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        // ReflectionHelpers reads the listeners field of this activity's Mapbox LocationServices;
        // exactly one entry shows that returning to the read tab did not add a second listener.
        List<?> listeners = ReflectionHelpers.getField(LocationServices.getLocationServices(main), "listeners");
        assertEquals(1, listeners.size());
    }

    @Test
    public void backAsksBeforeLeaving() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Back is delivered through onKeyDown directly; a press only opens the two-button dialog
        // and leaves the activity running.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(main.isFinishing());
        // The second button closes the dialog and keeps the activity.
        dialog.findViewById(R.id.dialog_two_btn2).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first button of a fresh dialog confirms, and the activity finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_btn1).performClick();
        assertTrue(main.isFinishing());
    }
}
