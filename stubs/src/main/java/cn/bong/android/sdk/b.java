package cn.bong.android.sdk;

import android.content.Context;
import android.util.Log;

import cn.bong.android.sdk.a.d;
import cn.bong.android.sdk.a.e;

/**
 * Stand-in for the Bong wristband SDK's manager (obfuscated cn.bong.android.sdk.b), which is not
 * served by any registry: it keeps the touch listener, and touch(longTouch) plays the band's short
 * or long touch to it (the start and the tests are the band).
 */
public class b {

    private static final String TAG = "BongSdk";

    private static e listener;

    public static void a(Context context, String appId) {
        Log.d(TAG, "initialize " + appId);
    }

    public static void a(e touchListener) {
        listener = touchListener;
    }

    public static void a() {
        listener = null;
    }

    public static void touch(boolean longTouch) {
        if (listener == null) {
            return;
        }
        if (longTouch) {
            listener.b(new d());
        } else {
            listener.a(new d());
        }
    }
}
