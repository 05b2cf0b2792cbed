// Stand-in for the JMessage IM SDK's message direction: send in the sender's conversation,
// receive in the recipient's.
package cn.jpush.im.android.api.enums;

public enum MessageDirect {
    send, receive
}
