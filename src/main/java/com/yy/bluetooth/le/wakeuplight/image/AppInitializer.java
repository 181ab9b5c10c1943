/*
 * Chooses the image cache folder, using external cache when getExternalCacheDir returns one and
 * internal cache otherwise. Each cached file is named by Utils.computeMd5Hex of its URI, and init
 * must run before getCacheFile.
 */
package com.yy.bluetooth.le.wakeuplight.image;

import android.content.Context;

import com.yy.bluetooth.le.wakeuplight.util.Utils;

import java.io.File;

/**
 * 初始化图片缓存目录
 */
public class AppInitializer {

    private static File cacheDir;

    public static void init(Context context) {
        File dir = context.getExternalCacheDir();
        cacheDir = new File(dir != null ? dir : context.getCacheDir(), "image");
        cacheDir.mkdirs();
    }

    public static File getCacheFile(String imageUri) {
        return new File(cacheDir, Utils.computeMd5Hex(imageUri));
    }
}
