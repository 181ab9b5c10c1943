/*
 * Logs each uncaught exception with its stack trace. It then passes the exception to the handler
 * that was the default when this object was built, if there was one.
 */
package com.yy.bluetooth.le.wakeuplight.crash;

import com.yy.bluetooth.le.wakeuplight.util.LogUtils;

public class LoggingCrashHandler extends CrashHandlerBase {

    private static final String TAG = LoggingCrashHandler.class.getSimpleName();

    @Override
    protected void handleUncaught(Thread thread, Throwable ex) {
        LogUtils.logError(TAG, ex.toString(), ex);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
