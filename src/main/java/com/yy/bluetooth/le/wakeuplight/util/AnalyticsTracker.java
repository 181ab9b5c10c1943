/*
 * Static wrappers that pass a custom event to the analytics agent in one of three forms: bare,
 * with one label, or with a map of string attributes.
 */
package com.yy.bluetooth.le.wakeuplight.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.Map;

/**
 * 友盟事件统计
 *
 */
public class AnalyticsTracker {

	public static void trackEvent(Context context, String eventId) {
		MobclickAgent.onEvent(context, eventId);
	}

	public static void trackEvent(Context context, String eventId, String label) {
		MobclickAgent.onEvent(context, eventId, label);
	}

	public static void trackEvent(Context context, String eventId, Map<String, String> attrs) {
		MobclickAgent.onEvent(context, eventId, attrs);
	}
}
