// Stand-in for the JMessage IM SDK's message: a text message from one user to another, created by
// Conversation.createSendTextMessage and sent with JMessageClient.sendMessage.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.api.BasicCallback;

public class Message {
    private final UserInfo fromUser;
    private final String targetID;
    private final String targetAppKey;
    private final MessageContent content;
    private final MessageDirect direct;
    private BasicCallback onSendCompleteCallback;

    Message(UserInfo fromUser, String targetID, String targetAppKey, MessageContent content,
            MessageDirect direct) {
        this.fromUser = fromUser;
        this.targetID = targetID;
        this.targetAppKey = targetAppKey;
        this.content = content;
        this.direct = direct;
    }

    public MessageContent getContent() {
        return content;
    }

    public UserInfo getFromUser() {
        return fromUser;
    }

    public MessageDirect getDirect() {
        return direct;
    }

    public void setOnSendCompleteCallback(BasicCallback callback) {
        this.onSendCompleteCallback = callback;
    }

    /** Stand-in plumbing for JMessageClient.sendMessage: the recipient's user name. */
    public String getTargetID() {
        return targetID;
    }

    /** Stand-in plumbing for JMessageClient.sendMessage. */
    public BasicCallback getOnSendCompleteCallback() {
        return onSendCompleteCallback;
    }

    String getTargetAppKey() {
        return targetAppKey;
    }
}
