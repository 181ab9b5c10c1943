/*
 * closeQuietly closes a non-null Closeable and swallows its IOException, while copy moves bytes in
 * 8 KB chunks until end of stream and leaves both streams open.
 */
package com.yy.bluetooth.le.wakeuplight.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {

	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	public static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int length;
		while ((length = is.read(buffer)) != -1) {
			os.write(buffer, 0, length);
		}
	}
}
