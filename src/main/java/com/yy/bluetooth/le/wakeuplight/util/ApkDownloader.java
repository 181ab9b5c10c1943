/*
 * Downloads an APK over HTTP on a background thread into update.apk and then opens the system
 * package installer on it. The file goes in the app's external files folder, or the internal one
 * when external storage is unavailable. On an I/O failure it shows an error toast on the main
 * thread instead.
 */
package com.yy.bluetooth.le.wakeuplight.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.yy.bluetooth.le.wakeuplight.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本安装包并打开安装界面
 *
 */
public class ApkDownloader {
	private static final String TAG = "ApkDownloader";

	public static void downloadApk(final Context context, final String url) {
		// This toast is shown on the caller's thread, so downloadApk must be called from a thread
		// with a Looper, normally the main thread.
		Toast.makeText(context, R.string.download_downloading, Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				File dir = context.getExternalFilesDir(null);
				// Using a fixed file name means each download overwrites the previous one.
				File apk = new File(dir != null ? dir : context.getFilesDir(), "update.apk");
				if (download(url, apk)) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				} else {
					// Toasts need a Looper thread, so the failure message is posted back to the
					// main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, R.string.download_sdcard_error, Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	private static boolean download(String url, File dest) {
		InputStream is = null;
		OutputStream os = null;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5 * 1000);
			conn.setReadTimeout(20 * 1000);
			is = conn.getInputStream();
			os = new FileOutputStream(dest);
			StreamUtils.copy(is, os);
			// Closing here lets a failed final write or close count as a failure; the later
			// closeQuietly on the already closed stream then does nothing.
			os.close();
			return true;
		} catch (IOException e) {
			LogUtils.logError(TAG, e.toString(), e);
			return false;
		} finally {
			StreamUtils.closeQuietly(is);
			StreamUtils.closeQuietly(os);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
