package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in for the WeChat SDK's IWXAPI, which is not served by any registry. Made by
 * WXAPIFactory.createWXAPI(...).
 */
public interface IWXAPI {

    /** Registers the app id with WeChat. */
    boolean registerApp(String appId);

    void unregisterApp();

    /** WeChat answers through the app's wxapi.WXEntryActivity. */
    boolean sendReq(SendMessageToWX.Req req);
}
