package com.lx.triptogether;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import bean.UserBean;
import com.google.gson.JsonParser;
import utils.SharedPreferencesUtils;

/**
 * Base of the job tests: the backend replacement from stubs/ runs on a free loopback port and the
 * JVM's proxy settings send the app's requests to it, so the app's URLs stay as written. Each test
 * starts from the seed data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTestBase {
    protected static BackendServer backend;

    @Before
    public void startBackend() throws IOException {
        if (backend == null) {
            backend = BackendServer.start(0);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        } else {
            backend.reset();
        }
        BackendServer.setLatestVersion(null, null);
    }

    /**
     * Stores a seed user as LoginActivity does after a successful login (the user JSON the
     * backend answers, and the password), so a test can start from a logged-in app.
     */
    protected static UserBean signIn(String account, String password) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://api.example:8080/yms/userapi.i?m=login&account="
                + URLEncoder.encode(account, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).openConnection();
        try (InputStream in = conn.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            String user = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("MsgData").get("user").toString();
            SharedPreferencesUtils.setUser(RuntimeEnvironment.getApplication(), user);
            SharedPreferencesUtils.setPassWord(RuntimeEnvironment.getApplication(), password);
        }
        return SharedPreferencesUtils.getUser(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the main looper until the condition holds, while background requests finish; the
     * looper's clock moves on with the real one.
     */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the action while the backend can't be reached: the proxy points at a closed port. */
    protected static void offline(Runnable action) {
        String port = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", "1");
        try {
            action.run();
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }

    /** Waits for a toast with the given text. */
    protected static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the activity starts another one, and returns that intent. */
    protected static Intent waitForStarted(Activity from) {
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * The directory RateDBUtil copies rate.db into, its path built as RateDBUtil builds it: a
     * phone's /data/data/<package>/databases, which under Robolectric is this host's own.
     */
    protected static File appDatabasesDir() {
        return new File("/data" + Environment.getDataDirectory().getAbsolutePath() + "/"
                + RuntimeEnvironment.getApplication().getPackageName() + "/databases");
    }

    /** Starts the activity that an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T launch(Intent intent) {
        assertNotNull(intent);
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
