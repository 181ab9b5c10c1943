/*
 * Builds one Intent per call from alternating key/value arguments and sends it as an ordinary
 * broadcast. Specific types are tested before Serializable, so a String, Integer, Boolean or Long
 * arrives as a typed extra, such as one read with getIntExtra.
 */
package com.yy.bluetooth.le.wakeuplight.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Sends the app's broadcasts. Extras are given as key/value pairs and put
 * with their own type; null values are left out.
 */
public class BroadcastSender {

	public static void send(Context context, String action, Object... keyValuePairs) {
		Intent intent = new Intent(action);
		// A trailing key without a value is ignored, and a null key becomes "null" through
		// String.valueOf.
		for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
			String key = String.valueOf(keyValuePairs[i]);
			Object val = keyValuePairs[i + 1];
			if (val instanceof String) {
				intent.putExtra(key, (String) val);
			} else if (val instanceof Integer) {
				intent.putExtra(key, ((Integer) val).intValue());
			} else if (val instanceof Boolean) {
				intent.putExtra(key, ((Boolean) val).booleanValue());
			} else if (val instanceof Long) {
				intent.putExtra(key, ((Long) val).longValue());
			} else if (val instanceof Parcelable) {
				intent.putExtra(key, (Parcelable) val);
			} else if (val instanceof Serializable) {
				intent.putExtra(key, (Serializable) val);
			}
		}
		context.sendBroadcast(intent);
	}
}
