package com.tencent.mm.sdk.f;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.d;

/**
 * Stand-in for the WeChat SDK's WXAPIFactory (obfuscated com.tencent.mm.sdk.f.c), which is not served
 * by any registry, together with the WeChat app itself: a sent request is answered the way the WeChat
 * app does, by starting the app's wxapi.WXEntryActivity with the reply in the intent.
 */
public class c {

    /**
     * The reply code every sent request gets: 0 success (unless a test sets it otherwise), -2 cancelled
     * by the user, other values errors.
     */
    public static int replyCode = 0;

    /** The last request WeChat got. */
    public static d.a_2 sent;

    public static a_2 a(final Context context, String appId, boolean checkSignature) {
        return new a_2() {

            private String registeredId;

            public boolean a(String id) {
                registeredId = id;
                return true;
            }

            public void a() {
                registeredId = null;
            }

            public boolean a(d.a_2 req) {
                if (registeredId == null) {
                    return false;
                }
                sent = req;
                Intent intent = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXEntryActivity");
                intent.putExtra("_wxapi_baseresp_errcode", replyCode);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        };
    }
}
