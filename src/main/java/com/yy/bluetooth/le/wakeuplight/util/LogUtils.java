/*
 * Static pass-throughs to Android's Log: log writes at debug level, and logError writes at error
 * level with the throwable.
 */
package com.yy.bluetooth.le.wakeuplight.util;

import android.util.Log;

public class LogUtils {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
