// Stand-in for the JMessage IM SDK's client: a plain in-memory service for the life of the
// process. It keeps the registered users (name and password), who is logged in, their avatar
// file, and one-to-one conversations of text messages (model.Conversation). Every callback and
// event is posted to the main thread. Codes: 898001 user exists, 801003 unknown user, 801004 wrong
// password, 871300 nobody logged in.
package cn.jpush.im.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

public class JMessageClient {
    private static final Map<String, String> passwords = new HashMap<String, String>();
    private static final Map<String, File> avatars = new HashMap<String, File>();
    private static final List<Object> receivers = new ArrayList<Object>();
    private static UserInfo myInfo;

    public static void init(Context context) {
    }

    public static synchronized void register(String userName, String password, BasicCallback callback) {
        if (passwords.containsKey(userName)) {
            answer(callback, 898001, "用户已存在");
        } else {
            passwords.put(userName, password);
            answer(callback, 0, "Success");
        }
    }

    public static synchronized void login(String userName, String password, BasicCallback callback) {
        if (!passwords.containsKey(userName)) {
            answer(callback, 801003, "用户不存在");
        } else if (!passwords.get(userName).equals(password)) {
            answer(callback, 801004, "密码错误");
        } else {
            myInfo = UserInfo.get(userName);
            answer(callback, 0, "Success");
        }
    }

    public static synchronized void logout() {
        myInfo = null;
    }

    /** The logged-in user, null until login and after logout. */
    public static synchronized UserInfo getMyInfo() {
        return myInfo;
    }

    public static synchronized void updateMyInfo(UserInfo.Field field, UserInfo info, BasicCallback callback) {
        if (myInfo == null) {
            answer(callback, 871300, "尚未登录");
            return;
        }
        if (field == UserInfo.Field.nickname) {
            myInfo.setNickname(info.getNickname());
        }
        answer(callback, 0, "Success");
    }

    public static synchronized void updateUserAvatar(File avatar, BasicCallback callback) {
        if (myInfo == null) {
            answer(callback, 871300, "尚未登录");
            return;
        }
        avatars.put(myInfo.getUserName(), avatar);
        answer(callback, 0, "Success");
    }

    /**
     * Keeps the message in the sender's conversation with its recipient and in the recipient's
     * conversation with the sender, then answers the message's send-complete callback. Receivers
     * get a MessageEvent when the recipient is the logged-in user.
     */
    public static synchronized void sendMessage(Message message) {
        BasicCallback callback = message.getOnSendCompleteCallback();
        if (myInfo == null) {
            if (callback != null) {
                answer(callback, 871300, "尚未登录");
            }
            return;
        }
        Message received = Conversation.deliver(message);
        if (callback != null) {
            answer(callback, 0, "Success");
        }
        if (message.getTargetID().equals(myInfo.getUserName())) {
            final MessageEvent event = new MessageEvent(received);
            for (final Object receiver : new ArrayList<Object>(receivers)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        deliverEvent(receiver, event);
                    }
                });
            }
        }
    }

    /** The receiver gets onEventMainThread(MessageEvent), found by reflection, if it has one. */
    public static synchronized void registerEventReceiver(Object receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public static synchronized void unRegisterEventReceiver(Object receiver) {
        receivers.remove(receiver);
    }

    // Entering or leaving a conversation only mutes notifications in the SDK; there are none here.
    public static void enterSingleConversation(String username, String appKey) {
    }

    public static void exitConversation() {
    }

    private static void deliverEvent(Object receiver, MessageEvent event) {
        synchronized (JMessageClient.class) {
            if (!receivers.contains(receiver)) {
                return;
            }
        }
        Method method;
        try {
            method = receiver.getClass().getMethod("onEventMainThread", MessageEvent.class);
        } catch (NoSuchMethodException e) {
            return;
        }
        try {
            method.invoke(receiver, event);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    private static void answer(final BasicCallback callback, final int code, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.gotResult(code, message);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
