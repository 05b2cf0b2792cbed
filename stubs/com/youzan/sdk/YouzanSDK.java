// Stand-in for the Youzan shop SDK's entry point: plain; goods queries need no set-up and there is
// no shop account to sign out of.
package com.youzan.sdk;

import android.content.Context;

public class YouzanSDK {

    public static void init(Context context, String ua) {
    }

    public static void userLogout(Context context) {
    }
}
