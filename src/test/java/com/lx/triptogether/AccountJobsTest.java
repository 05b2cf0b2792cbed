/*
 * Robolectric tests that drive the account screens by clicks and typed text, then check started
 * intents, toasts, popups, stored preferences, the chat client's profile and local database rows.
 * Replies from the backend arrive asynchronously, so tests poll with the inherited waitUntil,
 * waitForStarted and waitForToast helpers, while local form checks are asserted right after the
 * click. Small helpers type into fields, read stored user and password, hand a city back from the
 * place picker, answer the crop request and write JPEGs. Several tests first sign in through the
 * inherited signIn so screens open as a logged-in user.
 */
package com.lx.triptogether;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import backend.BackendServer;
import bean.CityModel;
import bean.Hotel;
import bean.Message;
import bean.OtherLoginBean;
import bean.UserBean;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;
import com.google.gson.Gson;
import dbUtils.DBUtil;
import frament.MyFragment;
import utils.Constants;
import utils.Methodstatic;
import utils.SharedPreferencesUtils;

/** Account: register, log in, forgotten password, profile, log out. */
public class AccountJobsTest extends BackendTestBase {

    /**
     * A chat callback that ignores the result; tests that need the outcome poll
     * JMessageClient.getMyInfo instead.
     */
    private static final BasicCallback NO_ANSWER = new BasicCallback() {
        @Override
        public void gotResult(int code, String desc) {
        }
    };

    /**
     * The Robolectric application; preferences are read through it, so its context is shared by
     * the app and the test.
     */
    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Sets text directly, with no key events; works for any TextView, buttons included.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Null when no user is stored, which the tests take as logged out.
     */
    private static UserBean storedUser() {
        return SharedPreferencesUtils.getUser(app());
    }

    private static String storedPassword() {
        return SharedPreferencesUtils.getPassWord(app());
    }

    /** Picks the named city in the PlaceActivity that from started, and hands the result back. */
    private static void pickCity(Activity from, String name) {
        // getNextStartedActivityForResult consumes the recorded start, so each call needs a fresh
        // start from the given screen; the tag extra must be 1.
        Intent request = shadowOf(from).getNextStartedActivityForResult().intent;
        assertEquals(PlaceActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(1, request.getIntExtra("tag", 0));
        PlaceActivity place = launch(request);
        ListView list = place.findViewById(R.id.place_lv);
        // Clicks every row whose city matches; with no match the place screen stays open and the
        // isFinishing assertion fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((CityModel) list.getAdapter().getItem(i)).getCityName())) {
                list.performItemClick(null, i, i);
            }
        }
        assertTrue(place.isFinishing());
        // Delivers the place screen's result code and intent to the caller's onActivityResult.
        shadowOf(from).receiveResult(request, shadowOf(place).getResultCode(), shadowOf(place).getResultIntent());
    }

    private static LoginActivity loginScreen(int tag) {
        // setup runs create, start and resume; tag 0 and 1 decide, as later tests show, whether
        // skipping or logging in also opens the main screen.
        return Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("tag", tag)).setup().get();
    }

    @Test
    public void registerWithACityPickedFromTheList() throws Exception {
        LoginActivity login = loginScreen(0);
        login.findViewById(R.id.btn_register).performClick();
        // The register screen is built from the intent the login screen started.
        RegisterActivity register = launch(shadowOf(login).getNextStartedActivity());

        type(register, R.id.name_editText, "anna@triptogether.example");
        type(register, R.id.password_editText, "anna123");
        type(register, R.id.password_second, "anna123");
        type(register, R.id.nick_editText, "安娜");
        register.findViewById(R.id.location_btn).performClick();
        pickCity(register, "东京");
        assertEquals("东京", text(register, R.id.location_btn));
        register.findViewById(R.id.finish_btn).performClick();

        // The registration reply is asynchronous, so the success popup is polled for.
        waitUntil(() -> shadowOf(app()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // Its OK button both closes the popup and finishes the register screen.
        popup.getContentView().findViewById(R.id.ok_button).performClick();
        assertFalse(popup.isShowing());
        assertTrue(register.isFinishing());

        // Registration does not log in; the new account can.
        assertNull(storedUser());
        // Logging in with the new account proves the backend stored nickname and city; the city
        // code comes from the picked row.
        UserBean user = signIn("anna@triptogether.example", "anna123");
        assertEquals("安娜", user.getNickName());
        assertEquals("JP010", user.getNowCityCode());
        assertEquals("东京", user.getNowCity());
    }

    @Test
    public void loginWithPasswordStoresTheUserAndOpensTheMainScreen() {
        MyinfoActivity myinfo = Robolectric.buildActivity(MyinfoActivity.class).setup().get();
        // With no stored user the summary offers the login button.
        assertEquals(View.VISIBLE, myinfo.findViewById(R.id.btn_login).getVisibility());
        myinfo.findViewById(R.id.btn_login).performClick();
        LoginActivity login = launch(shadowOf(myinfo).getNextStartedActivity());

        type(login, R.id.name_editText, "lily@triptogether.example");
        type(login, R.id.password_editText, "lily123");
        login.findViewById(R.id.btn_login).performClick();

        // Waits for the asynchronous login reply to start the main screen.
        Intent main = waitForStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("U10002", storedUser().getUserCode());
        assertEquals("lily123", storedPassword());
        // The chat profile is filled in later than the main screen starts, so it is polled.
        waitUntil(() -> JMessageClient.getMyInfo() != null && "莉莉去旅行".equals(JMessageClient.getMyInfo().getNickname()));
        assertEquals("U10002", JMessageClient.getMyInfo().getUserName());
    }

    @Test
    public void registerChecksTheFieldsInOrderAndShowsTheBackendRefusal() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        View finish = register.findViewById(R.id.finish_btn);
        // On an empty form the city is checked before any other field.
        finish.performClick();
        assertEquals("城市不能为空", ShadowToast.getTextOfLatestToast());
        register.findViewById(R.id.location_btn).performClick();
        pickCity(register, "北京");

        // Each row breaks one rule that all earlier checks pass, so the toast names that rule; the
        // third row, for instance, has matching passwords and only a malformed address.
        String[][] steps = {
                // e-mail, password, repeat, nickname, message
                {"", "pw1", "pw1", "nick", "邮箱，密码,昵称不能为空"},
                {"new@triptogether.example", "pw1", "", "nick", "重复密码不能为空"},
                {"new.triptogether.example", "pw1", "pw1", "nick", "邮箱的格式不正确"},
                {"new@triptogether.example", "   ", "   ", "nick", "密码不能全部为空格"},
                {"new@triptogether.example", "pw1", "pw1", "  ", "昵称不能全部为空格"},
                {"new@triptogether.example", "pw1", "pw2", "nick", "请保持两次密码一致"},
        };
        for (String[] step : steps) {
            type(register, R.id.name_editText, step[0]);
            type(register, R.id.password_editText, step[1]);
            type(register, R.id.password_second, step[2]);
            type(register, R.id.nick_editText, step[3]);
            finish.performClick();
            // These refusals come from local checks, so the toast is there right after the click.
            assertEquals(step[4], ShadowToast.getTextOfLatestToast());
        }

        // A registered e-mail is refused by the backend, whose message is shown.
        type(register, R.id.name_editText, "demo@triptogether.example");
        type(register, R.id.password_editText, "pw1");
        type(register, R.id.password_second, "pw1");
        type(register, R.id.nick_editText, "nick");
        finish.performClick();
        // The taken address passes every local check and is refused only by the backend's reply.
        waitForToast("该账号已注册");
        // No success popup and no finish on refusal.
        assertNull(shadowOf(app()).getLatestPopupWindow());
        assertFalse(register.isFinishing());
    }

    @Test
    public void loginScreenSkipClearAndShowPassword() {
        LoginActivity login = loginScreen(0);
        type(login, R.id.name_editText, "demo@triptogether.example");
        // The clear button empties the address field.
        login.findViewById(R.id.btn_deletemail).performClick();
        assertEquals("", text(login, R.id.name_editText));

        TextView password = login.findViewById(R.id.password_editText);
        // The first click reveals the password; the second restores the masked class-and-variation
        // type.
        login.findViewById(R.id.btn_seepad).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        login.findViewById(R.id.btn_seepad).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        // Skipping opens the main screen only when the login screen was not opened over another.
        login.findViewById(R.id.tiaoguo_tv).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Opened with tag 1, skipping only finishes the screen.
        LoginActivity gated = loginScreen(1);
        gated.findViewById(R.id.tiaoguo_tv).performClick();
        assertNull(shadowOf(gated).getNextStartedActivity());
        assertTrue(gated.isFinishing());
        // Skipping never stores a user.
        assertNull(storedUser());
    }

    @Test
    public void wrongPasswordShowsTheBackendMessage() {
        LoginActivity login = loginScreen(0);
        type(login, R.id.name_editText, "demo@triptogether.example");
        type(login, R.id.password_editText, "wrong");
        login.findViewById(R.id.btn_login).performClick();
        // The backend's refusal text is shown; nothing is stored, started or finished.
        waitForToast("账号或密码错误");
        assertNull(storedUser());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void loginWithAnExistingChatAccountSavesTheAvatar() throws Exception {
        // The chat account was registered by an earlier login on this device.
        JMessageClient.register("U10001", "U10001", NO_ANSWER);
        File head = new File(Constants.getPicPath(), "head.jpg");
        // Deleted first so the poll below sees a file written by this login.
        head.delete();
        LoginActivity login = loginScreen(1);
        type(login, R.id.name_editText, "demo@triptogether.example");
        type(login, R.id.password_editText, "demo123");
        login.findViewById(R.id.btn_login).performClick();

        // Polls until the avatar file has bytes, then decodes it to check it is a real image.
        waitUntil(() -> head.length() > 0);
        assertNotNull(BitmapFactory.decodeFile(head.getPath()));
        assertEquals("U10001", JMessageClient.getMyInfo().getUserName());
        assertEquals("旅行者小明", JMessageClient.getMyInfo().getNickname());
        // Tag 1 finishes the login screen without starting the main screen.
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginWithQqCreatesTheUserAndStoresItsPassword() throws Exception {
        LoginActivity login = loginScreen(0);
        // The third-party button logs in without typed fields; a new user is created on the
        // backend.
        login.findViewById(R.id.qqlogin_btn).performClick();

        Intent main = waitForStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        UserBean user = storedUser();
        assertTrue(user.getNickName().startsWith("QQ用户"));
        OtherLoginBean other = SharedPreferencesUtils.getBean(app(), "otherbean");
        // The stored third-party record keeps the type code the app gives this kind of login.
        assertEquals("100201", other.getType());
        // The decrypted password is the account's own: it logs in.
        assertEquals(user.getUserCode(), signIn(user.getAccount(), storedPassword()).getUserCode());
        waitUntil(() -> JMessageClient.getMyInfo() != null && user.getUserCode().equals(JMessageClient.getMyInfo().getUserName()));
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() {
        LoginActivity login = loginScreen(0);
        login.findViewById(R.id.forgetpwd).performClick();
        ForgetPwdActivity forget = launch(shadowOf(login).getNextStartedActivity());
        type(forget, R.id.name_editText, "tom@triptogether.example");
        forget.findViewById(R.id.next_btn).performClick();

        Intent nextIntent = waitForStarted(forget);
        // The address travels to the next screen as the email extra.
        assertEquals("tom@triptogether.example", nextIntent.getStringExtra("email"));
        assertTrue(forget.isFinishing());
        ForgetNextActivity next = launch(nextIntent);
        TextView resend = next.findViewById(R.id.time_tv);
        // The resend countdown starts at 120 seconds with the button disabled.
        assertEquals("120秒", resend.getText().toString());
        assertFalse(resend.isEnabled());

        // Reads the latest code the backend issued for this address.
        type(next, R.id.code_edittext, BackendServer.latestResetCode("tom@triptogether.example"));
        type(next, R.id.newpwd_editText, "tom456");
        type(next, R.id.repwd_editText, "tom465");
        next.findViewById(R.id.finish_btn).performClick();
        // The mismatch is caught locally, before any request.
        assertEquals("请保持两次密码一致", ShadowToast.getTextOfLatestToast());
        type(next, R.id.repwd_editText, "tom456");
        next.findViewById(R.id.finish_btn).performClick();
        Intent main = waitForStarted(next);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TOP drops the screens above the main screen.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
        // The new password replaces the stored one.
        assertEquals("tom456", storedPassword());

        // A fresh login with the new password proves the backend changed it too.
        LoginActivity again = loginScreen(0);
        type(again, R.id.name_editText, "tom@triptogether.example");
        type(again, R.id.password_editText, "tom456");
        again.findViewById(R.id.btn_login).performClick();
        waitForStarted(again);
        assertEquals("U10003", storedUser().getUserCode());
    }

    @Test
    public void resetCodeChecksCountdownAndResend() {
        ForgetPwdActivity forget = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
        forget.findViewById(R.id.next_btn).performClick();
        // Empty and malformed addresses are refused locally; an unknown one only by the backend.
        assertEquals("账号不能为空", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.name_editText, "nobody");
        forget.findViewById(R.id.next_btn).performClick();
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());
        type(forget, R.id.name_editText, "nobody@triptogether.example");
        forget.findViewById(R.id.next_btn).performClick();
        waitForToast("账号不存在");
        assertFalse(forget.isFinishing());

        type(forget, R.id.name_editText, "lily@triptogether.example");
        forget.findViewById(R.id.next_btn).performClick();
        ForgetNextActivity next = launch(waitForStarted(forget));
        String first = BackendServer.latestResetCode("lily@triptogether.example");
        TextView resend = next.findViewById(R.id.time_tv);
        // idleFor advances the main looper's clock: after 60 seconds the countdown shows 60, after
        // 120 it resets to the resend text and re-enables.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("60秒", resend.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新获取验证码", resend.getText().toString());
        assertTrue(resend.isEnabled());
        resend.performClick();
        // A resend asks the backend again and restarts the countdown at 120.
        waitUntil(() -> "120秒".equals(resend.getText().toString()));
        assertFalse(resend.isEnabled());

        // Only the latest code is taken.
        String latest = BackendServer.latestResetCode("lily@triptogether.example");
        // If the resend issued the same code, an x prefix makes the typed code wrong anyway;
        // otherwise the older code is typed.
        type(next, R.id.code_edittext, first.equals(latest) ? "x" + first : first);
        type(next, R.id.newpwd_editText, "lily456");
        type(next, R.id.repwd_editText, "lily456");
        next.findViewById(R.id.finish_btn).performClick();
        waitForToast("验证码错误");
        assertNull(shadowOf(next).getNextStartedActivity());
        // A refused reset starts nothing and stores no password.
        assertNull(storedPassword());
    }

    /** Opens the profile summary from the read tab's "my", as a logged-in user would. */
    private static ActivityController<MyinfoActivity> openProfileFromReadTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.my_imgbtn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyinfoActivity.class.getName(), intent.getComponent().getClassName());
        // Returns the controller so callers can pause, stop and restart the summary.
        return Robolectric.buildActivity(MyinfoActivity.class, intent).setup();
    }

    /** Writes a JPEG of the given size, as the camera or the crop screen would. */
    private static void writePhoto(File file, int width, int height, int colour) throws Exception {
        // A solid ARGB_8888 bitmap saved at JPEG quality 95; parent folders are created first.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    /** Answers the crop request the profile screen starts: writes its output and returns OK. */
    private static void crop(MyInformationActivity info) throws Exception {
        // The crop request must ask for 100 px output; its file is written at the URI the app
        // supplied.
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(100, crop.getIntExtra("outputX", 0));
        Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePhoto(new File(out.getPath()), 100, 100, 0xff3366cc);
        // The result carries no data, so the app has to read the output file.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
    }

    private static byte[] download(String path) throws Exception {
        // Fetches a served file by its relative path, such as a user's head image path.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://app.example/yms/" + path).openConnection();
        try (InputStream in = conn.getInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void profileSummaryLogsInAgainAndShowsTheCounters() throws Exception {
        signIn("demo@triptogether.example", "demo123");
        // A stored message record, as checked below, makes the summary show the msg1 icon.
        SharedPreferencesUtils.setMsgInfo(app(), "{\"MsgCode\":\"000000\"}");
        // A stored history city becomes the first row of the summary's history list.
        new DBUtil(app()).insertHistory(new Gson()
                .fromJson("{\"cityCode\":\"JP010\",\"cityName\":\"东京\"}", Hotel.class));
        MyinfoActivity myinfo = openProfileFromReadTab().get();

        // The silent login stores the survey answers, which only its reply carries.
        waitUntil(() -> SharedPreferencesUtils.getUserString(app()) != null);
        assertEquals("旅行者小明", text(myinfo, R.id.user_name));
        // The counters are those the backend returns for this account.
        assertEquals("120", text(myinfo, R.id.tv_jifen));
        assertEquals("1", text(myinfo, R.id.tv_dengji));
        assertEquals("1", text(myinfo, R.id.tv_photo));
        assertEquals("1", text(myinfo, R.id.tv_youji));
        UserBean user = storedUser();
        // Compared with the stored user rather than a fixed number.
        assertEquals(user.getCommentTotal(), text(myinfo, R.id.tv_dianping));
        assertEquals("+1", text(myinfo, R.id.travelnum_item));
        assertEquals("+" + user.getFavHotelTotal(), text(myinfo, R.id.hotlenum_item));
        assertEquals("本机版本：" + Methodstatic.getVersion(myinfo), text(myinfo, R.id.nowversion_btn));
        assertEquals(View.VISIBLE, myinfo.findViewById(R.id.btn_exit).getVisibility());
        assertEquals(View.GONE, myinfo.findViewById(R.id.btn_login).getVisibility());
        ListView history = myinfo.findViewById(R.id.history_lv);
        assertEquals("东京", ((CityModel) history.getAdapter().getItem(0)).getCityName());
        assertEquals(R.mipmap.msg1, shadowOf(myinfo.findViewById(R.id.search_iv).getBackground()).getCreatedFromResId());
        ImageView head = myinfo.findViewById(R.id.btn_head);
        // Polls until the loaded avatar replaces the placeholder image.
        waitUntil(() -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.mipmap.icon_backgrand);
    }

    /** MyFragment, the profile summary's twin that nothing hosts, shown on a screen of its own. */
    private static MyFragment showMyFragment(Activity host) {
        MyFragment my = new MyFragment();
        // executePendingTransactions commits at once, so the fragment's views exist on return.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, my).commit();
        host.getFragmentManager().executePendingTransactions();
        return my;
    }

    @Test
    public void profileAndItsFragmentTwinLogInAgainWithAPasswordHoldingAPlus() throws Exception {
        // Registers straight on the backend with a password containing a plus sign.
        SocialJobsTest.call("user", "register", "account", "max@triptogether.example", "password", "max+2024",
                "nickName", "Max");
        signIn("max@triptogether.example", "max+2024");
        MyinfoActivity myinfo = Robolectric.buildActivity(MyinfoActivity.class).setup().get();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        showMyFragment(host);
        // Both the activity and the fragment must show the name, so each silent login must succeed
        // with that password.
        waitUntil(() -> "Max".equals(text(myinfo, R.id.user_name)) && "Max".equals(text(host, R.id.user_name)));
    }

    @Test
    public void profileLogsInAgainWithTheThirdPartyAccountOrShowsTheRefusal() throws Exception {
        signIn("demo@triptogether.example", "demo123");
        // Changing the stored password makes the silent login fail, leaving the name empty.
        SharedPreferencesUtils.setPassWord(app(), "changed-elsewhere");
        MyinfoActivity refused = Robolectric.buildActivity(MyinfoActivity.class).setup().get();
        waitForToast("账号或密码错误");
        assertEquals("", text(refused, R.id.user_name));

        OtherLoginBean other = new OtherLoginBean();
        other.setType("100401");
        other.setUid("wx-openid-4321");
        other.setToken("token");
        // With a third-party record stored, the silent login uses it instead of the password.
        SharedPreferencesUtils.setBean(app(), other, "otherbean");
        MyinfoActivity myinfo = Robolectric.buildActivity(MyinfoActivity.class).setup().get();
        // The new user's nickname ends with the uid's last four characters, 4321.
        waitUntil(() -> "微信用户4321".equals(text(myinfo, R.id.user_name)));
        assertEquals("微信用户4321", storedUser().getNickName());
    }

    @Test
    public void profileFragmentTwinForgetsTheUserAtLogOutAndOutlivesItsScreen() throws Exception {
        signIn("demo@triptogether.example", "demo123");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MyFragment my = showMyFragment(host);
        waitUntil(() -> "旅行者小明".equals(text(host, R.id.user_name)));
        host.findViewById(R.id.btn_exit).performClick();
        // The first button of the two-button dialog confirms log out.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_two_btn1).performClick();
        host.findViewById(R.id.jifen_layout).performClick();
        // After log out the points tile starts nothing.
        assertNull(shadowOf(host).getNextStartedActivity());

        // A refused silent login whose reply comes after the fragment has left its screen.
        signIn("demo@triptogether.example", "demo123");
        SharedPreferencesUtils.setPassWord(app(), "changed-elsewhere");
        host.getFragmentManager().beginTransaction().remove(my).commit();
        MyFragment gone = showMyFragment(host);
        // The fragment is removed before its refused silent login replies; the test passes if the
        // toast still shows without a failure.
        host.getFragmentManager().beginTransaction().remove(gone).commit();
        host.getFragmentManager().executePendingTransactions();
        waitForToast("账号或密码错误");
    }

    @Test
    public void editProfileWithACameraAvatarIsSavedAndShownBack() throws Exception {
        signIn("demo@triptogether.example", "demo123");
        ActivityController<MyinfoActivity> summary = openProfileFromReadTab();
        MyinfoActivity myinfo = summary.get();
        waitUntil(() -> SharedPreferencesUtils.getUserString(app()) != null);
        myinfo.findViewById(R.id.btn_head).performClick();
        Intent request = shadowOf(myinfo).getNextStartedActivityForResult().intent;
        // The summary is paused and stopped while the edit screen is on top, as in a real visit.
        summary.pause().stop();
        MyInformationActivity info = launch(request);

        // Prefilled from the stored user and survey answers.
        assertEquals("旅行者小明", text(info, R.id.name_et));
        assertEquals("28", text(info, R.id.age_et));
        assertEquals("北京", text(info, R.id.address_et));
        assertTrue(((RadioButton) info.findViewById(R.id.boy)).isChecked());
        assertTrue(((RadioButton) info.findViewById(R.id.onceyear)).isChecked());
        assertTrue(((RadioButton) info.findViewById(R.id.have_rb)).isChecked());

        type(info, R.id.name_et, "小明");
        type(info, R.id.age_et, "30");
        // These clicks change gender and two survey answers.
        info.findViewById(R.id.girl).performClick();
        info.findViewById(R.id.nowgo).performClick();
        info.findViewById(R.id.never).performClick();
        info.findViewById(R.id.address_et).performClick();
        pickCity(info, "上海");

        // Granted before the click so no permission request interrupts the camera start.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        info.findViewById(R.id.icon).performClick();
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.photo_pop_camera).performClick();
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 1200 by 900 photo written where the camera was told to save.
        writePhoto(new File(photo.getPath()), 1200, 900, 0xff33aa55);
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        crop(info);
        // After the crop the preview holds an image.
        assertNotNull(((ImageView) info.findViewById(R.id.icon)).getDrawable());

        File head = new File(Constants.getPicPath(), "head.jpg");
        info.findViewById(R.id.save).performClick();
        waitForToast("您的信息已完善");
        assertTrue(info.isFinishing());
        UserBean user = storedUser();
        assertEquals("小明", user.getNickName());
        assertEquals("30", user.getAge());
        // Sex is stored as 0 after the second gender button was chosen.
        assertEquals("0", user.getSex());
        assertEquals("CN020", user.getNowCityCode());
        assertEquals("上海", user.getNowCity());
        // The uploaded head image on the backend matches the local file byte for byte.
        assertTrue(Arrays.equals(Files.readAllBytes(head.toPath()), download(user.getHeadImg())));
        String questions = SharedPreferencesUtils.getUserString(app());
        // The stored survey answers include both changed choices.
        assertTrue(questions, questions.contains("\"userSel\":\"2\"") && questions.contains("\"userSel\":\"3\""));

        // Back on the summary, the new name shows.
        summary.restart().resume();
        waitUntil(() -> "小明".equals(text(myinfo, R.id.user_name)));
    }

    @Test
    public void profileWithoutSurveyAnswersAsksForAnAvatarThenTakesOneFromTheAlbum() throws Exception {
        signIn("lily@triptogether.example", "lily123");
        MyInformationActivity info = Robolectric.buildActivity(MyInformationActivity.class).setup().get();
        // This account has no survey answers, so the form starts empty.
        assertEquals("", text(info, R.id.name_et));
        info.findViewById(R.id.save).performClick();
        // Save refuses without an avatar, checked locally.
        assertEquals("请选择头像", ShadowToast.getTextOfLatestToast());

        // The album asks for storage access first.
        info.findViewById(R.id.icon).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.photo_pop_album).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(info).getLastRequestedPermission();
        // Robolectric records the request but does not answer it, so the grant and the callback
        // are given by hand.
        assertEquals(4, asked.requestCode);
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        info.onRequestPermissionsResult(4, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent picker = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());

        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/lily.jpg");
        writePhoto(picture, 800, 600, 0xffcc8844);
        // A media provider that maps the content URI to the written file.
        PublishingJobsTest.MediaStoreProvider mediaStore = new PublishingJobsTest.MediaStoreProvider();
        mediaStore.images.add(picture);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        shadowOf(info).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        // peek leaves the request for crop() to consume.
        Intent crop = shadowOf(info).peekNextStartedActivityForResult().intent;
        // The crop input is the file path resolved from the content URI.
        assertEquals(picture.getPath(), crop.getData().getPath());
        crop(info);

        info.findViewById(R.id.save).performClick();
        waitForToast("您的信息已完善");
        UserBean user = storedUser();
        assertEquals("莉莉去旅行", user.getNickName());
        assertEquals("0", user.getSex());
        // A new head image path replaces the seeded one.
        assertFalse("head/u10002.png".equals(user.getHeadImg()));
    }

    @Test
    public void aCropThatWritesNothingLeavesTheAvatarToChoose() throws Exception {
        signIn("lily@triptogether.example", "lily123");
        MyInformationActivity info = Robolectric.buildActivity(MyInformationActivity.class).setup().get();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        info.findViewById(R.id.icon).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.photo_pop_camera).performClick();
        Intent camera = shadowOf(info).getNextStartedActivityForResult().intent;
        writePhoto(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 800, 600, 0xff33aa55);
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        // The crop screen answers OK without writing its output.
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        info.findViewById(R.id.save).performClick();
        // The avatar is still missing, so save is refused again.
        assertEquals("请选择头像", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutClearsTheAccountAndGatesTheTiles() throws Exception {
        // A WeChat session on this device, logged into chat, with a stored message.
        signIn("demo@triptogether.example", "demo123");
        OtherLoginBean other = new OtherLoginBean();
        other.setType("100401");
        other.setUid("wx-openid-1234");
        SharedPreferencesUtils.setBean(app(), other, "otherbean");
        // Registering then logging in gives the chat client a profile to clear.
        JMessageClient.register("U10001", "U10001", NO_ANSWER);
        JMessageClient.login("U10001", "U10001", NO_ANSWER);
        DBUtil db = new DBUtil(app());
        // A stored message that log out must delete.
        db.insertMessage(new Message());
        MyinfoActivity myinfo = openProfileFromReadTab().get();
        waitUntil(() -> JMessageClient.getMyInfo() != null && SharedPreferencesUtils.getUserString(app()) != null);

        myinfo.findViewById(R.id.btn_exit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Log out first asks for confirmation.
        assertEquals("确定退出当前账号？", ((TextView) dialog.findViewById(R.id.dialog_two_msg)).getText().toString());
        dialog.findViewById(R.id.dialog_two_btn1).performClick();

        assertEquals("退出登录", ShadowToast.getTextOfLatestToast());
        assertNull(storedUser());
        assertNull(storedPassword());
        // Survey answers, password, user and third-party record are all cleared, and the chat
        // profile is gone.
        assertNull(SharedPreferencesUtils.getUserString(app()));
        assertNull(SharedPreferencesUtils.getBean(app(), "otherbean"));
        assertNull(JMessageClient.getMyInfo());
        assertEquals(View.VISIBLE, myinfo.findViewById(R.id.btn_login).getVisibility());
        assertEquals(View.GONE, myinfo.findViewById(R.id.btn_exit).getVisibility());
        // The summary resets its counters and name and swaps exit for login.
        assertEquals("0", text(myinfo, R.id.tv_jifen));
        assertEquals("", text(myinfo, R.id.user_name));
        assertTrue(db.queryAllMessage().isEmpty());

        myinfo.findViewById(R.id.hotel_relativrlayout).performClick();
        // Logged out, the tile only asks the user to log in and starts nothing.
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(myinfo).getNextStartedActivity());
    }
}
