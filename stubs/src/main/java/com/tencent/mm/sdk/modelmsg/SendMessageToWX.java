package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's SendMessageToWX, which is not served by any registry: the request that
 * shares a message.
 */
public class SendMessageToWX {

    public static class Req {

        /**
         * Only the timeline is defined here; the SDK also has WXSceneSession as 0, the value an
         * unset scene has.
         */
        public static final int WXSceneTimeline = 1;

        public String transaction;
        public WXMediaMessage message;
        public int scene;
    }
}
