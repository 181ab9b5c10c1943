package cn.bong.android.sdk.a;

/**
 * Stand-in for the Bong wristband SDK's touch event (obfuscated cn.bong.android.sdk.a.d), which is
 * not served by any registry: the app only receives it.
 */
public class d {
}
