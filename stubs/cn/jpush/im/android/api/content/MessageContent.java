// Stand-in for the JMessage IM SDK's message content base class.
package cn.jpush.im.android.api.content;

public abstract class MessageContent {
}
