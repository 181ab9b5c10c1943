package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

/**
 * Stand-in for the WeChat SDK's WXImageObject, which is not served by any registry: the image to share.
 */
public class WXImageObject implements WXMediaMessage.IMediaObject {

    private final Bitmap image;

    public WXImageObject(Bitmap image) {
        this.image = image;
    }
}
