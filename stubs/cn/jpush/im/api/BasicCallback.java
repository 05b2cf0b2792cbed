// Stand-in for the JMessage IM SDK's result callback: responseCode 0 is success, anything else
// comes with a message. The stand-in calls it on the main thread.
package cn.jpush.im.api;

public abstract class BasicCallback {

    public abstract void gotResult(int responseCode, String responseMessage);
}
