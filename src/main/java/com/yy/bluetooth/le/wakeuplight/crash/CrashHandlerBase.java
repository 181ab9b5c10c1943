/*
 * Keeps whichever default uncaught-exception handler existed when the object was built, and sends
 * each uncaught exception to the subclass's handleUncaught hook.
 */
package com.yy.bluetooth.le.wakeuplight.crash;

public abstract class CrashHandlerBase implements Thread.UncaughtExceptionHandler {

    protected Thread.UncaughtExceptionHandler previousHandler;

    protected CrashHandlerBase() {
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        handleUncaught(thread, ex);
    }

    protected abstract void handleUncaught(Thread thread, Throwable ex);

}
