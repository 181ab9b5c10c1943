/*
 * Runs on the handler's thread to deliver one decoded bitmap. An immediate request with a listener
 * gets the bitmap directly, with no binding check or caching. Otherwise the bitmap is delivered
 * only if the view is still bound to this exact uri. After delivery, the view's binding is dropped
 * and the bitmap is cached under the uri.
 */
package com.yy.bluetooth.le.wakeuplight.image;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class BitmapDisplayTask implements Runnable {

    private final Bitmap bitmap;
    private final DisplayRequest request;
    private final ImageLoader loader;

    public BitmapDisplayTask(Bitmap bitmap, DisplayRequest request, ImageLoader loader) {
        this.bitmap = bitmap;
        this.request = request;
        this.loader = loader;
    }

    @Override
    public void run() {
        // An immediate request without a listener falls through to the binding check below.
        if (request.immediate && request.listener != null) {
            request.listener.onImageLoaded(request.uri, bitmap);
            return;
        }

        // Reference comparison, so an equal string held as a different object counts as a rebound
        // view and the result is dropped.
        if (request.uri != loader.getViewUri(request.view)) {
            return;
        }

        if (request.listener == null) {
            if (request.view instanceof ImageView) {
                ((ImageView) request.view).setImageBitmap(bitmap);
            }
        } else {
            request.listener.onImageLoaded(request.uri, bitmap);
        }

        loader.removeView(request.view);
        // The bitmap may be null if loading failed; it is passed to the cache as is.
        loader.putBitmap(request.uri, bitmap);
    }

}
