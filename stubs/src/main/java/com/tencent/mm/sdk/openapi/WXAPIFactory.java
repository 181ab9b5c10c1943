package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in for the WeChat SDK's WXAPIFactory, which is not served by any registry, together with the
 * WeChat app itself: a sent request is answered the way the WeChat app does, by starting the app's
 * wxapi.WXEntryActivity with the reply in the intent.
 */
public class WXAPIFactory {

    /**
     * The reply code every sent request gets: 0 success (unless a test sets it otherwise), -2 cancelled
     * by the user, other values errors.
     */
    public static int replyCode = 0;

    /** The last request WeChat got. */
    public static SendMessageToWX.Req sent;

    /**
     * checkSignature is ignored here, while the SDK uses it to check the installed WeChat app's
     * signature.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {

            private String registeredId;

            public boolean registerApp(String id) {
                registeredId = id;
                return true;
            }

            public void unregisterApp() {
                registeredId = null;
            }

            public boolean sendReq(SendMessageToWX.Req req) {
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
