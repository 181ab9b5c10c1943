/*
 * Shows images in ImageViews, taking them from the shared memory cache at once when present.
 * Otherwise a DisplayRequest goes to a PhotoLoaderTask on a single background thread. viewUris
 * records the uri each view last asked for, and tasks reach back through getViewUri, removeView,
 * putBitmap and the pause flag. Every request for the same uri carries the same lock from
 * uriLocks.
 */
package com.yy.bluetooth.le.wakeuplight.image;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.yy.bluetooth.le.wakeuplight.LightApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 异步加载图片（缩略图、本地文件、网络图片）并显示到ImageView
 */
public class ImageLoader {

    private static ImageLoader instance;

    /**
     * Weak keys let a view that is no longer referenced elsewhere drop out of the map without
     * removeView.
     */
    private final Map<View, String> viewUris = Collections.synchronizedMap(new WeakHashMap<View, String>());
    private final Map<String, ReentrantLock> uriLocks = new HashMap<String, ReentrantLock>();
    private final AtomicBoolean pause = new AtomicBoolean(false);
    // 单线程：同一uri的锁可重入，加载任务依次执行
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    public void displayImage(String uri, ImageView view, int size) {
        Bitmap bitmap = getMemoryCache().get(uri);
        if (bitmap != null) {
            // A cache hit clears the view's entry, so an earlier request still queued no longer
            // matches getViewUri for this view.
            viewUris.remove(view);
            view.setImageBitmap(bitmap);
            return;
        }
        // Recorded before the task is queued, so the map holds the latest uri for the view; a
        // later call for the same view overwrites it.
        viewUris.put(view, uri);
        DisplayRequest request = DisplayRequest.create().setUri(uri).setSize(size).setView(view).setLock(getLock(uri));
        executor.execute(new PhotoLoaderTask(this, request, handler));
    }

    String getViewUri(View view) {
        return viewUris.get(view);
    }

    void removeView(View view) {
        viewUris.remove(view);
    }

    void putBitmap(String uri, Bitmap bitmap) {
        if (bitmap != null) {
            getMemoryCache().put(uri, bitmap);
        }
    }

    AtomicBoolean getPauseFlag() {
        return pause;
    }

    private synchronized ReentrantLock getLock(String uri) {
        ReentrantLock lock = uriLocks.get(uri);
        if (lock == null) {
            lock = new ReentrantLock();
            uriLocks.put(uri, lock);
        }
        return lock;
    }

    private MemoryCache getMemoryCache() {
        return LightApplication.getInstance().getMemoryCache();
    }
}
