package cn.bong.android.sdk;

import android.content.Context;
import android.util.Log;

import cn.bong.android.sdk.event.TouchEvent;
import cn.bong.android.sdk.event.TouchEventListener;

/**
 * Stand-in for the Bong wristband SDK's manager, which is not served by any registry: it keeps the touch
 * listener, and touch(longTouch) plays the band's short or long touch to it (the start and the tests are
 * the band).
 */
public class BongManager {

    private static final String TAG = "BongSdk";

    private static TouchEventListener listener;

    public static void initialize(Context context, String appId) {
        Log.d(TAG, "initialize " + appId);
    }

    public static void turnOnTouchEventListen(TouchEventListener touchListener) {
        listener = touchListener;
    }

    public static void turnOffTouchEventListen() {
        listener = null;
    }

    public static void touch(boolean longTouch) {
        if (listener == null) {
            return;
        }
        if (longTouch) {
            listener.onLongTouch(new TouchEvent());
        } else {
            listener.onTouch(new TouchEvent());
        }
    }
}
