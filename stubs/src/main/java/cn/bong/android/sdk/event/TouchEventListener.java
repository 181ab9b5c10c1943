package cn.bong.android.sdk.event;

/**
 * Stand-in for the Bong wristband SDK's touch listener, which is not served by any registry: onTouch is
 * the band's short touch, onLongTouch its long touch.
 */
public interface TouchEventListener {

    void onTouch(TouchEvent event);

    void onLongTouch(TouchEvent event);
}
