package cn.bong.android.sdk.event;

/**
 * Stand-in for the Bong wristband SDK's touch event, which is not served by any registry: the app only
 * receives it.
 */
public class TouchEvent {
}
