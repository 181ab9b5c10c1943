/*
 * Reads date fields and formats dates in the default time zone and locale. It builds a fresh
 * Calendar or SimpleDateFormat on every call, so no instance is shared between threads.
 */
package com.yy.bluetooth.le.wakeuplight.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 本地时区的日期工具
 *
 */
public class LocalDateUtils {

	public static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern).format(date);
	}

	public static int getHour(Date date) {
		return get(date, Calendar.HOUR_OF_DAY);
	}

	public static int getMinute(Date date) {
		return get(date, Calendar.MINUTE);
	}

	/**
	 * @return 1 = 星期一 … 7 = 星期日
	 */
	public static int getDayOfWeek(Date date) {
		// Calendar counts Sunday as 1; e.g. Monday 2 gives (2+5)%7+1 = 1, and Sunday 1 gives 7.
		return (get(date, Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
	}

	private static int get(Date date, int field) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(field);
	}
}
