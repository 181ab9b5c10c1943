package com.tencent.mm.sdk.modelmsg;

/**
 * Stand-in for the WeChat SDK's SendMessageToWX under its readable name, which is not served by any
 * registry: Req is the obfuscated d.a_2 request, so that it can be sent where d.a_2 is expected.
 */
public class SendMessageToWX {

    public static class Req extends d.a_2 {
    }
}
