package com.tencent.mm.sdk.f;

import com.tencent.mm.sdk.modelmsg.d;

/**
 * Stand-in for the WeChat SDK's IWXAPI (obfuscated com.tencent.mm.sdk.f.a_2; com.tencent.mm.sdk.openapi
 * in the readable SDK), which is not served by any registry. Made by c.a(...).
 */
public interface a_2 {

    /** registerApp: registers the app id with WeChat. */
    boolean a(String appId);

    /** unregisterApp. */
    void a();

    /** sendReq: WeChat answers through the app's wxapi.WXEntryActivity. */
    boolean a(d.a_2 req);
}
