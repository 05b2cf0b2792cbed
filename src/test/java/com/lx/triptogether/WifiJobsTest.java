/*
 * Exercises the WiFi screen and its controller under Robolectric by scripting the shadow
 * WifiManager and ConnectivityManager. Helpers set the connection info and per-type NetworkInfo,
 * send the network-state broadcasts the system would send, and build scan results. Most operations
 * end with the screen's explanation box, so waitForBox serves as the completion point: it reads
 * the box's text and closes it before the next step. Partner-hotspot login and logoff go over HTTP
 * to the backend reached through http.proxyPort, which one test repoints and restores. Result
 * intents carry a "tag" extra per state: 1 signed in on a partner hotspot, 2 on a partner hotspot
 * but not signed in, 4 mobile data, 5 offline.
 */
package com.lx.triptogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import frament.RankFragment;

/** WiFi: network state, scan and connect, partner hotspot login and logoff, hotspot list. */
public class WifiJobsTest extends BackendTestBase {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The device joins a WiFi network: connection info with an address, WiFi connected. */
    private static void joinWifi(String ssid) throws Exception {
        // Builds a completed association with a private address so the controller sees an IP, then
        // marks WiFi connected and mobile disconnected, leaving WiFi as the only live network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf(wifi()).setConnectionInfo(info);
        setNetwork(ConnectivityManager.TYPE_WIFI, true);
        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
    }

    /** The device leaves WiFi: no association, WiFi not connected. */
    private static void leaveWifi() {
        // A fresh WifiInfo carries no SSID and no supplicant state; mobile data is left as it was.
        shadowOf(wifi()).setConnectionInfo(ShadowWifiInfo.newInstance());
        setNetwork(ConnectivityManager.TYPE_WIFI, false);
    }

    private static void setNetwork(int type, boolean connected) {
        // Detailed and coarse states are set to match, with subtype 0 and the network marked
        // available, and the result is registered under its type.
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(connectivity()).setNetworkInfo(type, info);
    }

    /** The network-state broadcast the device sends. */
    private static void sendNetworkState(NetworkInfo.DetailedState state) {
        // Only CONNECTED maps to the connected coarse state; FAILED and every other detailed state
        // go out as disconnected.
        NetworkInfo info = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true,
                state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    private static ScanResult ap(String ssid, String capabilities) {
        // The BSSID's last part is abs(hash % 90 + 10), a number from 0 to 99 that is not
        // zero-padded: a hash of -95 gives -5 + 10 = 5, so the BSSID ends ":5". Equal SSIDs share
        // a BSSID. Every network is at -50 dBm on 2412 MHz.
        return ShadowScanResult.newInstance(ssid, "02:00:00:00:00:" + Math.abs(ssid.hashCode() % 90 + 10),
                capabilities, -50, 2412);
    }

    private static WifiActivity openWifiScreen() {
        // Opening the screen ends with an explanation box for the current network state; it is
        // waited for and closed so each test starts from a clear screen.
        WifiActivity a = Robolectric.buildActivity(WifiActivity.class).setup().get();
        waitForBox(a);
        return a;
    }

    /** Waits until the explanation box shows (the end of an operation), and closes it. */
    private static String waitForBox(WifiActivity a) {
        View frame = a.findViewById(R.id.frame);
        // The frame becoming visible marks the end of the operation; the text is read before the
        // close button hides it.
        waitUntil(() -> frame.getVisibility() == View.VISIBLE);
        String text = text(a, R.id.dialog_content_text);
        a.findViewById(R.id.dialog_btn).performClick();
        return text;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** "更多wifi", then waits for the list; returns it. */
    private static ListView openList(WifiActivity a) {
        click(a, R.id.home_otherwifi_btn);
        ListView list = a.findViewById(R.id.wifi_listView);
        // The wait needs at least one listed network, so it depends on the scan results set
        // beforehand.
        waitUntil(() -> list.getAdapter().getCount() > 0);
        return list;
    }

    private static void tap(ListView list, String ssid) {
        // Matches on SSID and clicks the first hit by position, with a null view and the position
        // as its row id; an SSID that is not listed fails the test.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ScanResult) list.getAdapter().getItem(i)).SSID.equals(ssid)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(ssid + " not listed");
    }

    private static WifiConfiguration lastEnabledNetwork() {
        // The pair holds the last enabled network id, which is used to look up the stored
        // configuration; if no network has been enabled yet, the pair is null and this throws.
        return shadowOf(wifi()).getWifiConfiguration(shadowOf(wifi()).getLastEnabledNetwork().first);
    }

    private static String latestDialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Asserts that the newest dialog is still showing, so a dismissed one cannot supply the
        // text.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static int resId(android.graphics.drawable.Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }

    /** Idles the main looper until the given time: the controller's timeouts run on the real clock. */
    private static void idleUntil(long time) throws InterruptedException {
        // Each round advances the looper by 100 ms of scheduled time and sleeps 100 ms of real
        // time, so posted work and System.currentTimeMillis move forward together; the loop stops
        // at the first check past the target.
        while (System.currentTimeMillis() < time) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    // ------------------------------------------------------------------ 64 network state

    @Test
    public void bannerOpensTheNetworkStateAndShowsWhatItReturns() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.tabhost.setCurrentTabByTag("rand");
        waitUntil(() -> true);
        // The rank tab's fragment holds the network banner and its button.
        RankFragment rank = (RankFragment) main.getFragmentManager().findFragmentByTag("rand");
        TextView banner = rank.getView().findViewById(R.id.textView1);
        TextView bannerBtn = rank.getView().findViewById(R.id.btn_wifi);
        // Before any WiFi is set, the test's starting network state yields the mobile-data banner.
        waitUntil(() -> "正在使用3G网络".equals(banner.getText().toString()));
        assertEquals("查看可用wifi", bannerBtn.getText().toString());

        // The phone joins a WiFi network; the user taps the banner.
        joinWifi("HomeNet");
        bannerBtn.performClick();
        // The banner starts the WiFi screen for a result, so the intent is taken from the
        // for-result queue and launched by hand.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        WifiActivity wifiScreen = launch(started);
        assertEquals("已连接HomeNet", waitForBox(wifiScreen));
        assertEquals("联网成功，请安心上网", text(wifiScreen, R.id.home_wifistate_text));
        assertEquals("HomeNet", text(wifiScreen, R.id.home_ssid_text));
        assertEquals(View.GONE, wifiScreen.findViewById(R.id.home_connect_btn).getVisibility());

        click(wifiScreen, R.id.titleback_btn);
        assertTrue(wifiScreen.isFinishing());
        // Going back finishes the screen with result code 6.
        assertEquals(6, shadowOf(wifiScreen).getResultCode());
        // Handing the result to main by hand is what moves the banner to the connected SSID and
        // changes the button text.
        shadowOf(main).receiveResult(started, 6, shadowOf(wifiScreen).getResultIntent());
        assertEquals("已连接HomeNet", banner.getText().toString());
        assertEquals("更多可用wifi", bannerBtn.getText().toString());
    }

    @Test
    public void eachNetworkStateHasItsTextButtonAndExplanation() throws Exception {
        // Offline: neither WiFi nor mobile data.
        setNetwork(ConnectivityManager.TYPE_MOBILE, false);
        WifiActivity a = openWifiScreen();
        assertEquals("网络不可用", text(a, R.id.home_wifistate_text));
        assertEquals(View.GONE, a.findViewById(R.id.home_ssid_text).getVisibility());
        assertEquals(R.mipmap.main_offline_img, resId(a.findViewById(R.id.home_wifistate_img).getBackground()));
        click(a, R.id.titleback_btn);
        // Tag 5, with the name '未联网', is the offline result.
        assertEquals(5, shadowOf(a).getResultIntent().getIntExtra("tag", 0));
        assertEquals("未联网", shadowOf(a).getResultIntent().getStringExtra("wifiname"));

        // Mobile data.
        setNetwork(ConnectivityManager.TYPE_MOBILE, true);
        a = openWifiScreen();
        assertEquals("3G", text(a, R.id.home_ssid_text));
        assertEquals("正在使用3G网络点击‘更多wifi’按钮，可连接附近可用wifi", text(a, R.id.dialog_content_text));
        click(a, R.id.titleback_btn);
        // Tag 4 is the mobile-data result.
        assertEquals(4, shadowOf(a).getResultIntent().getIntExtra("tag", 0));

        // A partner hotspot, not signed in: the 上线 button.
        joinWifi("TT-WiFi");
        a = openWifiScreen();
        assertEquals("已连接，请上线", text(a, R.id.home_wifistate_text));
        assertEquals("已连接到合作热点TT-WiFi请上线", text(a, R.id.dialog_content_text));
        TextView connect = a.findViewById(R.id.home_connect_btn);
        assertEquals(View.VISIBLE, connect.getVisibility());
        assertEquals("上线", connect.getText().toString());
        click(a, R.id.titleback_btn);
        // Tag 2: on a partner hotspot but not signed in.
        assertEquals(2, shadowOf(a).getResultIntent().getIntExtra("tag", 0));
    }

    // ------------------------------------------------------------------ 65 scan and list

    @Test
    public void moreWifiSwitchesWifiOnScansAndListsPartnersFirst() throws Exception {
        // Every scan result reports full signal, so any icon difference between rows comes from
        // partner or not.
        ShadowWifiManager.setSignalLevelInPercent(1f);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Office\"";
        // A saved configuration for Office, which the list ranks above plain networks.
        wifi().addNetwork(saved);
        // The scan mixes secured, saved, empty-SSID, ad hoc [IBSS] and partner networks.
        shadowOf(wifi()).setScanResults(Arrays.asList(ap("Cafe", "[WPA2-PSK-CCMP][ESS]"),
                ap("Office", "[WPA2-PSK-CCMP][ESS]"), ap("", "[ESS]"), ap("Party", "[IBSS]"),
                ap("TT-WiFi-HK", "[ESS]"), ap("HomeNet", "[WPA2-PSK-CCMP][ESS]")));
        // WiFi starts switched off, so the 'more wifi' button has to turn it on.
        wifi().setWifiEnabled(false);
        WifiActivity a = openWifiScreen();

        click(a, R.id.home_otherwifi_btn);
        assertTrue(wifi().isWifiEnabled());
        // While the list is shown, the button reads 'back'.
        assertEquals("返回", text(a, R.id.home_otherwifi_btn));
        // WiFi comes up and rejoins HomeNet.
        joinWifi("HomeNet");
        // The list is only waited for after this WiFi-enabled broadcast.
        app().sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        ListView list = a.findViewById(R.id.wifi_listView);
        waitUntil(() -> list.getAdapter().getCount() > 0);

        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((ScanResult) list.getAdapter().getItem(i)).SSID);
        }
        // The order is the connected network, then the partner, then the saved network, then the
        // rest; the empty SSID and the ad hoc network are left out.
        assertEquals(Arrays.asList("HomeNet", "TT-WiFi-HK", "Office", "Cafe"), shown);
        assertEquals(View.GONE, a.findViewById(R.id.wifi_progress_layout).getVisibility());

        // Row 1 is the partner: its extra text shows, it has the partner icon, and full signal
        // maps to signal44. Plain row 3 hides the text and uses signal4 at the same level.
        View partner = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, partner.findViewById(R.id.text_text).getVisibility());
        assertEquals(R.mipmap.aiwifi_icon, resId(partner.findViewById(R.id.icon_img).getBackground()));
        assertEquals(R.mipmap.signal44, resId(((ImageView) partner.findViewById(R.id.signal_img)).getDrawable()));
        View cafe = list.getAdapter().getView(3, null, list);
        assertEquals(View.GONE, cafe.findViewById(R.id.text_text).getVisibility());
        assertEquals(R.mipmap.unaiwifi_icon, resId(cafe.findViewById(R.id.icon_img).getBackground()));
        assertEquals(R.mipmap.signal4, resId(((ImageView) cafe.findViewById(R.id.signal_img)).getDrawable()));
    }

    @Test
    public void anEmptyScanIsRepeatedEveryFiveSecondsUntilNetworksShow() {
        WifiActivity a = openWifiScreen();
        click(a, R.id.home_otherwifi_btn);
        ListView list = a.findViewById(R.id.wifi_listView);
        // With no scan results the list stays empty and the progress layout stays up.
        waitUntil(() -> true);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.wifi_progress_layout).getVisibility());

        shadowOf(wifi()).setScanResults(Arrays.asList(ap("Cafe", "[ESS]")));
        // Five seconds of looper time is enough for one repeated scan to pick up the new result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, a.findViewById(R.id.wifi_progress_layout).getVisibility());
        // Listed: no more scans.
        shadowOf(wifi()).setScanResults(Arrays.asList(ap("Cafe", "[ESS]"), ap("Airport", "[ESS]")));
        // Thirty more seconds bring no new scan, so the second network never appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, list.getAdapter().getCount());
    }

    // ------------------------------------------------------------------ 66 connect

    @Test
    public void aSecuredNetworkAsksForItsPasswordAndConnects() throws Exception {
        // WPA2 in the capabilities makes the tap open a password dialog.
        shadowOf(wifi()).setScanResults(Arrays.asList(ap("Cafe", "[WPA2-PSK-CCMP][ESS]")));
        WifiActivity a = openWifiScreen();
        tap(openList(a), "Cafe");

        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_text)).setText("cafe1234");
        // Confirming enables a new configuration and shows the connecting text at once.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_btn1).performClick();
        assertEquals("连接中。。。", text(a, R.id.home_wifistate_text));
        WifiConfiguration config = lastEnabledNetwork();
        // The SSID and the key are stored inside quotes, as WifiConfiguration expects for text
        // values, and WPA-PSK key management is set.
        assertEquals("\"Cafe\"", config.SSID);
        assertEquals("\"cafe1234\"", config.preSharedKey);
        assertTrue(config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        // The association is set first, so the CONNECTED broadcast finds Cafe as the current SSID.
        joinWifi("Cafe");
        sendNetworkState(NetworkInfo.DetailedState.CONNECTED);
        assertEquals("已连接Cafe", waitForBox(a));
        assertEquals("联网成功，请安心上网", text(a, R.id.home_wifistate_text));
    }

    @Test
    public void openAndSavedNetworksConnectWithoutAskingAndAFailureIsShown() throws Exception {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Office\"";
        saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // addNetwork returns the id the tap must enable, which shows the saved configuration is
        // reused rather than a new one made.
        int officeId = wifi().addNetwork(saved);
        shadowOf(wifi()).setScanResults(Arrays.asList(ap("Airport", "[ESS]"), ap("Office", "[WPA2-PSK-CCMP][ESS]")));
        WifiActivity a = openWifiScreen();
        ListView list = openList(a);

        // The dialog count before the tap; a saved network connects without adding a dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The real time of the tap, which the controller's timeout is measured from.
        long officeTapped = System.currentTimeMillis();
        tap(list, "Office");
        assertEquals(officeId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // The link fails: "连接失败" at once.
        sendNetworkState(NetworkInfo.DetailedState.FAILED);
        // The failure dialog appears after the broadcast, so the test waits for the count to grow.
        waitUntil(() -> ShadowDialog.getShownDialogs().size() > dialogs);
        assertEquals("连接失败", latestDialogText(R.id.dialog_two_msg));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_btn1).performClick();

        // Office's 45 s timeout ended with its failure: Airport, tapped later, has its own.
        idleUntil(officeTapped + 25000);
        // Airport is tapped 25 s after Office; being open, it adds no dialog, so the count stays
        // at the single failure dialog.
        tap(list, "Airport");
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        WifiConfiguration airport = lastEnabledNetwork();
        assertEquals("\"Airport\"", airport.SSID);
        // An open network gets key management NONE.
        assertTrue(airport.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        // At 47 s, Office's 45 s mark has passed, but Airport has used only 22 s of its own 45, so
        // the connecting text must still show.
        idleUntil(officeTapped + 47000);
        assertEquals("连接中。。。", text(a, R.id.home_wifistate_text));
        joinWifi("Airport");
        sendNetworkState(NetworkInfo.DetailedState.CONNECTED);
        assertEquals("已连接Airport", waitForBox(a));
    }

    // ------------------------------------------------------------------ 67 partner login

    @Test
    public void partnerHotspotConnectsAndSignsInWithTheAppAccount() throws Exception {
        // Partner login uses the signed-in app account.
        signIn("demo@triptogether.example", "demo123");
        shadowOf(wifi()).setScanResults(Arrays.asList(ap("Cafe", "[ESS]"), ap("TT-WiFi", "[ESS]")));
        WifiActivity a = openWifiScreen();
        tap(openList(a), "TT-WiFi");

        // A partner hotspot asks for confirmation first; the left button confirms.
        assertEquals("确定连接 TT-WiFi吗?", latestDialogText(R.id.dialog_title_text));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_btn).performClick();
        assertEquals("\"TT-WiFi\"", lastEnabledNetwork().SSID);
        joinWifi("TT-WiFi");
        sendNetworkState(NetworkInfo.DetailedState.CONNECTED);

        // Once the link is up, the app signs in through the portal and reports it in the box.
        assertEquals("已连接到合作热点TT-WiFi已上线", waitForBox(a));
        assertEquals("已上线,请放心使用", text(a, R.id.home_wifistate_text));
        assertEquals("下线", text(a, R.id.home_connect_btn));
        click(a, R.id.titleback_btn);
        // Tag 1: signed in on a partner hotspot.
        assertEquals(1, shadowOf(a).getResultIntent().getIntExtra("tag", 0));
    }

    @Test
    public void partnerHotspotNeedsAnAccountUsesItsKeyAndIsSignedOffBeforeLeaving() throws Exception {
        shadowOf(wifi()).setScanResults(Arrays.asList(ap("TT-WiFi-Secure", "[WPA2-PSK-CCMP][ESS]"),
                ap("Cafe", "[ESS]")));
        WifiActivity a = openWifiScreen();
        tap(openList(a), "TT-WiFi-Secure");
        // Without an app account, the tap only explains and enables no network.
        assertEquals("请先登录才能使用此合作热点", text(a, R.id.dialog_content_text));
        assertNull(shadowOf(wifi()).getLastEnabledNetwork());

        signIn("demo@triptogether.example", "demo123");
        // A new screen is opened after sign-in so that it starts from the signed-in state.
        a = openWifiScreen();
        tap(openList(a), "TT-WiFi-Secure");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_left_btn).performClick();
        // No password box: the hotspot's own key.
        assertEquals("\"tt12345678\"", lastEnabledNetwork().preSharedKey);
        joinWifi("TT-WiFi-Secure");
        sendNetworkState(NetworkInfo.DetailedState.CONNECTED);
        assertEquals("已连接到合作热点TT-WiFi-Secure已上线", waitForBox(a));

        // Another network while signed in: signed off first, then connected.
        tap(openList(a), "Cafe");
        // Signing off comes first, so the Cafe configuration is enabled only later, and the test
        // waits for it.
        waitUntil(() -> "\"Cafe\"".equals(lastEnabledNetwork().SSID));
        // At this point the controller reports no network available.
        assertFalse(a.mWLanController.isNetworkAvailable());
        joinWifi("Cafe");
        sendNetworkState(NetworkInfo.DetailedState.CONNECTED);
        assertEquals("已连接Cafe", waitForBox(a));
    }

    // ------------------------------------------------------------------ 68 log off

    @Test
    public void goingOfflineAsksThePortalThenSignsOffAndOnlineAgain() throws Exception {
        signIn("demo@triptogether.example", "demo123");
        joinWifi("TT-WiFi");
        WifiActivity a = openWifiScreen();
        // Already on the partner hotspot, the connect button signs in.
        click(a, R.id.home_connect_btn);
        assertEquals("已连接到合作热点TT-WiFi已上线", waitForBox(a));

        click(a, R.id.home_connect_btn);
        // The logoff text shows at once, before the portal answers.
        assertEquals("正在下线。。。", text(a, R.id.home_wifistate_text));
        assertEquals("下线成功", waitForBox(a));
        assertEquals("已连接，请上线", text(a, R.id.home_wifistate_text));
        assertEquals("上线", text(a, R.id.home_connect_btn));

        // The button reads sign-in again and works a second time.
        click(a, R.id.home_connect_btn);
        assertEquals("已连接到合作热点TT-WiFi已上线", waitForBox(a));
    }

    @Test
    public void offlineGoesAheadWithoutThePortalAndALostLinkFailsTheLogin() throws Exception {
        signIn("demo@triptogether.example", "demo123");
        joinWifi("TT-WiFi");
        WifiActivity a = openWifiScreen();
        click(a, R.id.home_connect_btn);
        waitForBox(a);

        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so
        // proxy connections to it are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        // With the portal unreachable, logoff is still reported as successful.
        System.setProperty("http.proxyPort", String.valueOf(closedPort));
        try {
            click(a, R.id.home_connect_btn);
            assertEquals("下线成功", waitForBox(a));
        } finally {
            // Restored in finally so the steps below, and later tests, reach the backend.
            System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        }

        // The link drops while 上线 still shows.
        leaveWifi();
        // The button still reads sign-in, but the link is gone, so the login fails with a dialog.
        click(a, R.id.home_connect_btn);
        // The failure dialog appears after the click, so it is waited for.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("上线失败", latestDialogText(R.id.dialog_two_msg));
    }

    @Test
    public void aLoginThatFailsAtOnceLeavesTheListFreeToConnect() throws Exception {
        signIn("demo@triptogether.example", "demo123");
        shadowOf(wifi()).setScanResults(Arrays.asList(ap("Cafe", "[ESS]")));
        joinWifi("TT-WiFi");
        WifiActivity a = openWifiScreen();
        // The list is opened while the link is still up.
        ListView list = openList(a);
        // The link drops with the list open; 上线 fails at once.
        leaveWifi();
        click(a, R.id.home_connect_btn);
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("上线失败", latestDialogText(R.id.dialog_two_msg));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_btn1).performClick();

        // Once the failure dialog is dismissed, the list takes taps again and enables Cafe.
        tap(list, "Cafe");
        assertEquals("\"Cafe\"", lastEnabledNetwork().SSID);
    }

    // ------------------------------------------------------------------ 69 partner hotspot list

    @Test
    public void partnerHotspotListShowsPricesFromTheRateDatabase() throws Exception {
        // RateDBUtil copies rate.db into the app's databases directory: a phone has it; on this host
        // the run makes it, then removes what it made.
        File dir = appDatabasesDir();
        List<File> made = new ArrayList<>();
        // Records each missing directory from the databases directory upward, deepest first, so
        // the finally block can remove exactly what the run made.
        for (File f = dir; !f.exists(); f = f.getParentFile()) {
            made.add(f);
        }
        dir.mkdirs();
        File db = new File(dir, "rate.db");
        // Removing any earlier copy makes the list copy the database afresh.
        db.delete();
        try {
            WifiActivity a = openWifiScreen();
            click(a, R.id.Countrywifi_btn);
            SsidActivity list = launch(shadowOf(a).getNextStartedActivity());
            assertEquals("合作热点", text(list, R.id.title_tv));
            ListView lv = list.findViewById(R.id.ssid_lv);
            // Seven partner rows; the checks pin the first row, a day-rate row, the fifth row and
            // the last.
            assertEquals(7, lv.getAdapter().getCount());
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < lv.getAdapter().getCount(); i++) {
                View row = lv.getAdapter().getView(i, null, lv);
                rows.add(((TextView) row.findViewById(R.id.ssid_tv)).getText() + "|"
                        + ((TextView) row.findViewById(R.id.country_tv)).getText() + "|"
                        + ((TextView) row.findViewById(R.id.price_tv)).getText() + "|"
                        + ((TextView) row.findViewById(R.id.remark_tv)).getText());
            }
            assertTrue(rows.get(0).startsWith("TT-WiFi|"));
            assertTrue(rows.contains("TT-WiFi|日本|价格：30.0|包天计费，每天30元"));
            assertEquals("TT-WiFi-HK|中国香港|价格：6.0|按小时计费，每小时6元", rows.get(4));
            assertTrue(rows.get(6).startsWith("TT-WiFi-Secure|"));
            click(list, R.id.titleback_btn);
            assertTrue(list.isFinishing());

            // Before the app's first database the directory may not exist: the list makes it.
            db.delete();
            // delete succeeds only on an empty directory, which holds once rate.db is gone; the
            // next launch must then recreate the directory.
            assertTrue(dir.delete());
            click(a, R.id.Countrywifi_btn);
            list = launch(shadowOf(a).getNextStartedActivity());
            assertEquals(7, ((ListView) list.findViewById(R.id.ssid_lv)).getAdapter().getCount());
        } finally {
            // Recreates the directory in case a failure left it deleted, then removes the database
            // and the made directories deepest first, each of them empty by then.
            dir.mkdirs();
            db.delete();
            for (File f : made) {
                f.delete();
            }
        }
    }
}
