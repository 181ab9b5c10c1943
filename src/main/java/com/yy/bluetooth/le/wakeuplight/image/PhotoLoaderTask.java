/*
 * Background job that loads one image for a DisplayRequest and posts the result to a Handler. run
 * waits while the loader's pause flag is set. It then takes the request's lock, re-checks that the
 * request is still wanted, loads the bitmap and posts a BitmapDisplayTask. loadBitmap chooses the
 * source by uri scheme: a media thumbnail id, a local file, or an http(s) download cached to a
 * file. decodeFile applies the EXIF rotation and optional downsampling.
 */
package com.yy.bluetooth.le.wakeuplight.image;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import com.yy.bluetooth.le.wakeuplight.LightApplication;
import com.yy.bluetooth.le.wakeuplight.util.LogUtils;
import com.yy.bluetooth.le.wakeuplight.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

public class PhotoLoaderTask implements Runnable {

    private final ImageLoader loader;
    private final DisplayRequest info;
    private final Handler handler;

    public PhotoLoaderTask(ImageLoader loader, DisplayRequest info, Handler handler) {
        this.loader = loader;
        this.info = info;
        this.handler = handler;
    }

    @Override
    public void run() {
        // 判断是否暂停
        AtomicBoolean pause = loader.getPauseFlag();
        // Waiting on the flag object means whoever clears the flag must notify on that same
        // object, or paused tasks stay blocked. The loop re-checks after each wake-up, and an
        // interrupt ends the task without loading.
        synchronized (pause) {
            while (pause.get()) {
                try {
                    pause.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
        // 锁住任务
        ReentrantLock lock = info.lock;
        // The lock is held through loading and posting, so tasks sharing one lock load one at a
        // time; finally releases it even if loading throws.
        lock.lock();
        try {
            // The re-check skips loading for views rebound while this task was queued; a null
            // bitmap is still posted.
            if (info.immediate || isViewBound()) {
                Bitmap bitmap = loadBitmap(info.uri, info.size);
                BitmapDisplayTask bitmapTask = new BitmapDisplayTask(bitmap, info, loader);
                handler.post(bitmapTask);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null for an unrecognised scheme or when the source cannot be read or decoded.
     */
    static Bitmap loadBitmap(String imageUri, int size) {
        Bitmap bitmap = null;

        Uri uri = Uri.parse(imageUri);

        String scheme = uri.getScheme();

        if (scheme.equals("thumb")) {
            long id = ContentUris.parseId(uri);
            if (id > 0) {
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(LightApplication.getInstance().getContentResolver(), id,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
            }
        } else if (scheme.equals("file")) {
            File file = new File(uri.getPath());
            bitmap = decodeFile(file, size);
        } else if (scheme.equals("http") || scheme.equals("https")) {
            // An existing cache file is reused without downloading again. A failed download
            // deletes the file, so the next call retries, and decodeFile returns null for a
            // missing file.
            File file = AppInitializer.getCacheFile(imageUri);
            if (!file.exists()) {
                downloadFile(file, imageUri);
            }

            bitmap = decodeFile(file, size);
        }

        return bitmap;
    }

    // 判断view当前是否仍对应此uri
    private boolean isViewBound() {
        String currentUrl = loader.getViewUri(info.view);
        // Reference comparison, matching the check in BitmapDisplayTask.
        return currentUrl == info.uri;
    }

    /**
     * An imageMaxSize of 0 or less decodes at full size. EXIF read errors leave the image
     * unrotated rather than failing.
     */
    public static Bitmap decodeFile(File file, int imageMaxSize) {
        // 先获取图片旋转角度
        int rotateHint = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(file.getAbsolutePath());
            if (exifInterface != null) {
                int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                // Flipped or transposed orientations leave rotateHint at 0, so only pure rotations
                // are corrected.
                switch (exifOrientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotateHint = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotateHint = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotateHint = 270;
                        break;
                }
            }
        } catch (IOException ignored) {
        }

        FileInputStream is = null;
        BitmapFactory.Options decodingOptions = new BitmapFactory.Options();

        decodingOptions.inPurgeable = true;
        decodingOptions.inInputShareable = true;
        decodingOptions.inTempStorage = new byte[32 * 1024];
        // RGB_565 uses two bytes per pixel instead of four and drops alpha.
        decodingOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        try {
            is = new FileInputStream(file);

            FileDescriptor fd = is.getFD();
            if (imageMaxSize > 0) {
                decodingOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(fd, null, decodingOptions);

                // Example: a 4000×3000 image with max 1000 gives heightRatio 3 and widthRatio 4,
                // so 3. The decoder then uses a power of two, and a value below 1 is treated as 1.
                decodingOptions.inSampleSize = calculateSampleSize(decodingOptions, imageMaxSize, imageMaxSize);

                decodingOptions.inJustDecodeBounds = false;
            }

            Bitmap result = BitmapFactory.decodeFileDescriptor(fd, null, decodingOptions);

            if (rotateHint > 0 && result != null) {
                Matrix matrix = new Matrix();
                matrix.setRotate(rotateHint, result.getWidth() / 2, result.getHeight() / 2);

                Bitmap rotatedBitmap = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix,
                        true);
                // createBitmap can return the same object when no transform applies, so the source
                // is recycled only when a new bitmap was made.
                if (rotatedBitmap != result) {
                    result.recycle();
                    return rotatedBitmap;
                }
            }
            return result;
        } catch (IOException e) {
            return null;
        } finally {
            StreamUtils.closeQuietly(is);
        }
    }

    /**
     * Requests gzip and unwraps it only when the server declares that encoding. An error status
     * makes getInputStream throw, which takes the same path as any IOException. The output file is
     * created only after the connection returns a stream. On IOException the partial file is
     * deleted so it is not mistaken for a complete cache entry.
     */
    public static void downloadFile(File file, String imageUrl) {
        InputStream is = null;
        OutputStream os = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageUrl).openConnection();
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(20 * 1000);
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.connect();

            String contentEncoding = connection.getContentEncoding();
            is = new BufferedInputStream(connection.getInputStream(), 8192);
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                is = new GZIPInputStream(is);
            }

            os = new BufferedOutputStream(new FileOutputStream(file), 8192);

            StreamUtils.copy(is, os);
        } catch (IOException e) {
            LogUtils.logError("PhotoLoaderTask", "IOException", e);
            file.delete();
        } finally {
            StreamUtils.closeQuietly(is);
            StreamUtils.closeQuietly(os);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // 取宽高缩放比例中较小者作为采样率
    private static int calculateSampleSize(BitmapFactory.Options options, int maxWidth, int maxHeight) {
        final int outWidth = options.outWidth;
        final int outHeight = options.outHeight;

        int sampleSize = 1;

        // Example: 2500×800 with max 1000 gives heightRatio round(0.8)=1 and widthRatio
        // round(2.5)=3, so 1 and no downsampling. 3000×400 gives heightRatio round(0.4)=0, so 0. A
        // failed bounds pass leaves the dimensions at -1, so this stays 1.
        if (outWidth > maxWidth || outHeight > maxHeight) {
            int heightRatio = Math.round((float) outHeight / (float) maxHeight);
            int widthRatio = Math.round((float) outWidth / (float) maxWidth);

            sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return sampleSize;
    }
}
