/*
 * Formats times for display: today's date, today's weekday name from a fixed seven-entry table,
 * and a millisecond timestamp as a date or as a date plus hours and minutes, all in the device's
 * default time zone.
 */
package com.bravibex.trucker.mall.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	private static final String[] WEEKDAYS = { "星期日", "星期一", "星期二", "星期三",
			"星期四", "星期五", "星期六" };

	/**
	 * 今天的日期 yyyy-MM-dd
	 */
	public static String StringData() {
		return getDateToString(System.currentTimeMillis());
	}

	/**
	 * 今天是星期几
	 */
	public static String StringDataWeekday() {
		Calendar calendar = Calendar.getInstance();
		// DAY_OF_WEEK runs from SUNDAY (1) to SATURDAY (7), so subtracting SUNDAY indexes the
		// table from 0; a Wednesday, 4, gives index 3.
		return WEEKDAYS[calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
	}

	/**
	 * 毫秒 -> yyyy-MM-dd
	 */
	public static String getDateToString(long millis) {
		// A new formatter is made on each call because SimpleDateFormat holds mutable state and is
		// not thread-safe.
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(millis));
	}

	/**
	 * 毫秒 -> yyyy-MM-dd HH:mm
	 */
	public static String getDateToStringMin(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(millis));
	}
}
