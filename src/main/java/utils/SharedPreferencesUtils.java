/*
 * Every accessor opens the same file through getSp, and each string write goes through putString,
 * so null handling is identical for all string keys. Numbers use putInt or putLong directly. Each
 * write uses apply(), which updates the in-memory values at once and saves to disk in the
 * background. Keys passed by callers share the same namespace as the fixed keys below.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import bean.Note;
import bean.OtherLoginBean;
import bean.UserBean;

/**
 * The app's one private preferences file. Objects are kept as Gson JSON; a null value clears its
 * key, and getters give null (or 0 for numbers) when the key is absent.
 */
public class SharedPreferencesUtils {

    /**
     * Everything here is stored in this file, so renaming it leaves the data saved under the old
     * name out of reach.
     */
    private static final String FILE_NAME = "trip_together";

    private static final String KEY_USER = "user";
    private static final String KEY_PASSWORD = "password";
    /** Survey answers: setUserInfoString writes what getUserString reads. */
    private static final String KEY_QUESTIONS = "questions";
    private static final String KEY_IS_SHOW = "isShow";
    private static final String KEY_MSG_INFO = "msgInfo";
    private static final String KEY_VERSION = "version";
    private static final String KEY_RATE_VERSION = "rateVersion";

    /**
     * MODE_PRIVATE keeps the file readable by this app alone. Android caches one SharedPreferences
     * instance per file name, so calling this repeatedly is cheap.
     */
    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null value removes the key, so the matching getter returns its null default rather than an
     * empty entry.
     */
    private static void putString(Context context, String key, String value) {
        if (value == null) {
            getSp(context).edit().remove(key).apply();
        } else {
            getSp(context).edit().putString(key, value).apply();
        }
    }

    private static String getString(Context context, String key) {
        return getSp(context).getString(key, null);
    }

    /** Stores the server's "user" JSON as it came. */
    public static void setUser(Context context, String userJson) {
        putString(context, KEY_USER, userJson);
    }

    public static UserBean getUser(Context context) {
        // Gson's fromJson returns null for a null string, so a missing user gives null. Malformed
        // stored JSON makes it throw instead.
        return new Gson().fromJson(getString(context, KEY_USER), UserBean.class);
    }

    public static void setPassWord(Context context, String passWord) {
        putString(context, KEY_PASSWORD, passWord);
    }

    public static String getPassWord(Context context) {
        return getString(context, KEY_PASSWORD);
    }

    public static void setUserInfoString(Context context, String questions) {
        putString(context, KEY_QUESTIONS, questions);
    }

    public static String getUserString(Context context) {
        return getString(context, KEY_QUESTIONS);
    }

    /**
     * The caller's key lives alongside the fixed keys, so passing "user" here would overwrite the
     * user JSON read by getUser.
     */
    public static void setBean(Context context, OtherLoginBean bean, String key) {
        putString(context, key, bean == null ? null : new Gson().toJson(bean));
    }

    public static OtherLoginBean getBean(Context context, String key) {
        return new Gson().fromJson(getString(context, key), OtherLoginBean.class);
    }

    public static void setIsShow(Context context, int isShow) {
        getSp(context).edit().putInt(KEY_IS_SHOW, isShow).apply();
    }

    public static int getIsShow(Context context) {
        return getSp(context).getInt(KEY_IS_SHOW, 0);
    }

    public static void setMsgInfo(Context context, String msgInfo) {
        putString(context, KEY_MSG_INFO, msgInfo);
    }

    public static String getMsgInfo(Context context) {
        return getString(context, KEY_MSG_INFO);
    }

    /** Records the versionCode that has been started. */
    public static void setVersion(Context context, int versionCode) {
        getSp(context).edit().putInt(KEY_VERSION, versionCode).apply();
    }

    /** True if the recorded versionCode equals versionCode. */
    public static boolean isHadVersion(Context context, int versionCode) {
        // With nothing recorded the stored value reads as 0. For example, isHadVersion(context,
        // 12) is then false until setVersion(context, 12) has been called.
        return getSp(context).getInt(KEY_VERSION, 0) == versionCode;
    }

    /** The recorded versionCode as text ("0" when none). */
    public static String getHadVersion(Context context) {
        // A recorded 12 comes back as "12".
        return String.valueOf(getSp(context).getInt(KEY_VERSION, 0));
    }

    public static void saveRateVersionCode(Context context, int versionCode) {
        getSp(context).edit().putInt(KEY_RATE_VERSION, versionCode).apply();
    }

    public static void setNote(Context context, Note note, String key) {
        putString(context, key, note == null ? null : new Gson().toJson(note));
    }

    public static Note getNote(Context context, String key) {
        return new Gson().fromJson(getString(context, key), Note.class);
    }

    /**
     * The value is stored as a long, so reading the same key through getValues (a string read)
     * would throw ClassCastException.
     */
    public static void setDate(Context context, long time, String key) {
        getSp(context).edit().putLong(key, time).apply();
    }

    public static long getDate(Context context, String key) {
        return getSp(context).getLong(key, 0);
    }

    public static void setValues(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static String getValues(Context context, String key) {
        return getString(context, key);
    }
}
