/*
 * Date and time helpers: a list of the next 30 days, the clock time five minutes from now, and a
 * seconds-to-clock-string formatter built on two-digit padding.
 */
package com.bratanor.liveshare.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateUtil {
	private static final Integer DAY_INTERVAL = 30;//获取的天数
	private static final Integer TIME_INTERVAL = 5;
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * 获取从今天起30天的日期
	 *
	 * @return
	 */
	public static String[] getDate() {
		// Entry 0 is the literal label 今天 and entries 1 to 29 are yyyy-MM-dd dates. Calendar is
		// lenient by default, so setting a day past the month end rolls over: Jan 30 plus 5 gives
		// Feb 04.
		String[] days = new String[DAY_INTERVAL];
		days[0] = "今天";
		for (int i = 1; i < DAY_INTERVAL; i++) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.DAY_OF_MONTH,cal.get(Calendar.DAY_OF_MONTH)+i);
			String day = format.format(cal.getTime());
			days[i] = day;
		}
		return days;
	}

	/**
	 * 获取后5分钟的时间
	 *
	 * @return
	 */
	public static int[] getTime() {
		int[] times = new int[2];
		Calendar cal = Calendar.getInstance();
		// Minute overflow rolls into the next hour or day, so 23:58 gives {0, 3}; only the hour
		// and minute are returned.
		cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + TIME_INTERVAL);
		times[0] = cal.get(Calendar.HOUR_OF_DAY);
		times[1] = cal.get(Calendar.MINUTE);
		return times;
	}
	public static String secToTime(int time) {
		String timeStr = null;
		int hour = 0;
		int minute = 0;
		int second = 0;
		// Under an hour gives mm:ss, for example 125 gives 02:05. Otherwise the result is
		// hh:mm:ss, for example 3725 is 1 h, 2 min, 5 s, giving 01:02:05. Zero or less gives
		// 00:00:00, and 86400 or more is capped at 23:59:59.
		if (time <= 0)
			return "00:00:00";
		else {
			minute = time / 60;
			if (minute < 60) {
				second = time % 60;
				timeStr = unitFormat(minute) + ":" + unitFormat(second);
			} else {
				hour = minute / 60;
				if (hour >= 24){
					return "23:59:59";
				}
				minute = minute % 60;
				second = time - hour * 3600 - minute * 60;
				timeStr = unitFormat(hour) + ":" + unitFormat(minute) + ":" + unitFormat(second);
			}
		}
		return timeStr;
	}
	public static String unitFormat(int i) {
		String retStr = null;
		// Pads 0 to 9 to two digits; 10 and above, and negative values, are returned unpadded.
		if (i >= 0 && i < 10)
			retStr = "0" + Integer.toString(i);
		else
			retStr = "" + i;
		return retStr;
	}
}
