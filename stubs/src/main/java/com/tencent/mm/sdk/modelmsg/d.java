package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's SendMessageToWX (obfuscated com.tencent.mm.sdk.modelmsg.d), which is
 * not served by any registry. Its request d.a_2 is also the readable SendMessageToWX.Req.
 */
public class d {

    public static class a_2 {

        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
