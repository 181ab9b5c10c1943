/*
 * Receives a loaded bitmap together with the URI it was requested for.
 */
package com.yy.bluetooth.le.wakeuplight.image;

import android.graphics.Bitmap;

public interface ImageLoadListener {

    void onImageLoaded(String uri, Bitmap bitmap);
}
