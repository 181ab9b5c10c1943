/*
 * Deletes the file at a path, skipping null or empty paths and ignoring whether the delete
 * succeeded.
 */
package com.yy.bluetooth.le.wakeuplight.util;

import android.text.TextUtils;

import java.io.File;

public class FileUtils {

	public static void deleteFile(String path) {
		if (!TextUtils.isEmpty(path)) {
			new File(path).delete();
		}
	}
}
