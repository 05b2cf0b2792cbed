// Stand-in for a ShareSDK sign-in platform (WeChat, QQ): plain. authorize() always succeeds: it
// keeps a user id (generated once per platform, for the life of the process) and a new token in
// getDb() and calls onComplete, posted to the main thread. No client app is installed.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.UUID;

public abstract class Platform {
    // The action code passed to the listener for a sign-in.
    private static final int ACTION_AUTHORIZING = 1;

    private final String name;
    private final String userId;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    protected Platform(String name) {
        this.name = name;
        this.userId = name + "-" + UUID.randomUUID().toString().replace("-", "");
    }

    public String getName() {
        return name;
    }

    /** True once signed in, until removeAccount(). */
    public boolean isValid() {
        return db.getToken() != null;
    }

    public void removeAccount() {
        db.set(null, null);
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void authorize() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                db.set(userId, UUID.randomUUID().toString().replace("-", ""));
                if (listener != null) {
                    listener.onComplete(Platform.this, ACTION_AUTHORIZING, new HashMap<String, Object>());
                }
            }
        });
    }

    /** Whether the platform's own app is installed: never, here. */
    public boolean isClientValid() {
        return false;
    }

    public PlatformDb getDb() {
        return db;
    }
}
