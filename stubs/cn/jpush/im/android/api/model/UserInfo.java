// Stand-in for the JMessage IM SDK's user info: the user name and nickname, kept in memory, one
// instance per user name for the life of the process.
package cn.jpush.im.android.api.model;

import java.util.HashMap;
import java.util.Map;

public class UserInfo {

    /** The fields JMessageClient.updateMyInfo can update. */
    public enum Field {
        nickname
    }

    private static final Map<String, UserInfo> users = new HashMap<String, UserInfo>();

    private final String userName;
    private String nickname;

    private UserInfo(String userName) {
        this.userName = userName;
    }

    /** Stand-in plumbing for JMessageClient and Conversation: the one instance for userName. */
    public static synchronized UserInfo get(String userName) {
        UserInfo info = users.get(userName);
        if (info == null) {
            info = new UserInfo(userName);
            users.put(userName, info);
        }
        return info;
    }

    public String getUserName() {
        return userName;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}
