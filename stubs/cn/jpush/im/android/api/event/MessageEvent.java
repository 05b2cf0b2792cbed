// Stand-in for the JMessage IM SDK's incoming-message event, handed to the receivers registered
// with JMessageClient.registerEventReceiver through their onEventMainThread(MessageEvent).
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

public class MessageEvent {
    private final Message message;

    public MessageEvent(Message message) {
        this.message = message;
    }

    public Message getMessage() {
        return message;
    }
}
