package cn.bong.android.sdk.a;

/**
 * Stand-in for the Bong wristband SDK's touch listener (obfuscated cn.bong.android.sdk.a.e), which
 * is not served by any registry: a is the band's short touch, b its long touch.
 */
public interface e {

    void a(d event);

    void b(d event);
}
