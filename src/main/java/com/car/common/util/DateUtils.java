package com.car.common.util;

import java.util.Calendar;

/**
 * Day boundaries as Unix timestamps in seconds, local time.
 */
public class DateUtils {

	public static long getTodayBeginTimestamp() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	public static long getYesterdayBeginTimestamp() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getTodayBeginTimestamp() * 1000);
		c.add(Calendar.DAY_OF_MONTH, -1);
		return c.getTimeInMillis() / 1000;
	}
}
