package com.melverel.xekele.util;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateFormatHelper {

	private static String TAG = "DateFormatHelper";

	/**
	 * Indexed 0-11 to match Calendar.MONTH, which is how getMonth reads it.
	 */
	public final static String[] months = { "Enero", "Febrero", "Marzo",
			"Abril", "Mayo", "Junio", "Julio", "Agosto", "Septiembre",
			"Octubre", "Noviembre", "Diciembre" };

	/**
	 * Ordered Monday first, while Calendar.DAY_OF_WEEK numbers Sunday as 1, so that value cannot
	 * index this array directly.
	 */
	public final static String[] dayOfWeeks = { "Lunes", "Martes", "Miercoles",
			"Jueves", "Viernes", "S\ufffdbado", "Domingo" };

	/**
	 * Gets the date in the following format: March 14,2014 08:38 AM. or <br/>
	 * 14 March 2014 08:38
	 * 
	 * @param timestamp
	 *            The time stamp
	 * @param europeFormat
	 *            true for europe format, false for the US format
	 * @return date format, or null on error.
	 */
	public static String getDate(long timestamp, boolean europeFormat) {

		String date = null;

		try {

			Calendar calendar = Calendar.getInstance();

			calendar.setTimeInMillis(timestamp);

			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			SimpleDateFormat timeFormat = null;

			if (!europeFormat) {

				// 12-hour clock with an AM/PM marker and a trailing dot. Month names in both
				// branches come from the default locale, not from the months array.
				timeFormat = new SimpleDateFormat("hh:mm aa.");

				date = getDate(year, month, day) + " "
						+ timeFormat.format(calendar.getTime());

			} else {

				timeFormat = new SimpleDateFormat("HH:mm");

				date = getDateEurFormat(year, month, day) + " "
						+ timeFormat.format(calendar.getTime());
			}

		} catch (Exception e) {

			Log.e(TAG, e.toString());

		}

		return date;
	}

	/**
	 * Expects fixed positions as in yyyy-MM-dd HH:mm:ss. Only the digit ranges 0-4, 5-7, 8-10,
	 * 11-13, 14-16 and 17-19 are read; separators are not checked. Short or non-numeric input
	 * returns -1.
	 */
	public static long getTimeStamp(String timeStamp) {

		long timeInMillis = -1;

		try {

			int year = Integer.parseInt(timeStamp.substring(0, 4));

			// Calendar months are 0-based, so text month 01 becomes 0.
			int month = Integer.parseInt(timeStamp.substring(5, 7)) - 1;

			int day = Integer.parseInt(timeStamp.substring(8, 10));

			int hours = Integer.parseInt(timeStamp.substring(11, 13));

			int minutes = Integer.parseInt(timeStamp.substring(14, 16));

			int seconds = Integer.parseInt(timeStamp.substring(17, 19));

			Calendar calendar = Calendar.getInstance();

			// Clearing drops the current milliseconds and other fields, so the same text always
			// gives the same instant in the default time zone.
			calendar.clear();

			calendar.set(Calendar.YEAR, year);
			calendar.set(Calendar.MONTH, month);
			calendar.set(Calendar.DAY_OF_MONTH, day);
			calendar.set(Calendar.HOUR_OF_DAY, hours);
			calendar.set(Calendar.MINUTE, minutes);
			calendar.set(Calendar.SECOND, seconds);

			timeInMillis = calendar.getTimeInMillis();

		} catch (Exception e) {

			Log.e(TAG, e.toString());
		}

		return timeInMillis;
	}

	/**
	 * 24-hour clock, zero-padded: hour 8, minute 5 gives 08:05.
	 */
	public static String getTimeReceivedAsString(long time) {

		Calendar calend = Calendar.getInstance();

		calend.setTimeInMillis(time);

		int hour = calend.get(Calendar.HOUR_OF_DAY);
		int minutes = calend.get(Calendar.MINUTE);

		return pad(hour) + ":" + pad(minutes);
	}

	public static String getTimeAsString(long time) {

		Calendar calend = Calendar.getInstance();

		calend.setTimeInMillis(time);

		SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");

		return timeFormat.format(calend.getTime());
	}

	/**
	 * Values below 10 get a leading zero, e.g. 7 becomes 07.
	 */
	private static String pad(int c) {
		if (c < 10)
			return "0" + String.valueOf(c);
		else
			return String.valueOf(c);
	}

	/**
	 * 
	 * @param homeDate
	 *            format yyyy-MM-dd HH:mm:ss
	 * @return the formatted date, or homeDate unchanged if it can't be parsed
	 */
	public static String getFormatedDate(String homeDate) {

		String date = homeDate;

		try {

			int year = Integer.parseInt(homeDate.substring(0, 4));

			int month = Integer.parseInt(homeDate.substring(5, 7)) - 1;

			int day = Integer.parseInt(homeDate.substring(8, 10));

			// Seconds in the input are ignored. Only hour and minute are written into a calendar
			// for today, and only those are printed after the date.
			int hours = Integer.parseInt(homeDate.substring(11, 13));

			int minutes = Integer.parseInt(homeDate.substring(14, 16));

			Calendar calendar = Calendar.getInstance();

			calendar.set(Calendar.HOUR_OF_DAY, hours);
			calendar.set(Calendar.MINUTE, minutes);

			SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa.");

			date = getDate(year, month, day) + " "
					+ timeFormat.format(calendar.getTime());

		} catch (Exception e) {

			Log.e(TAG, e.toString());

		}

		return date;
	}

	public static String getLocationRegisterDateFormat(long timestamp) {

		Calendar calend = Calendar.getInstance();

		calend.setTimeInMillis(timestamp);

		SimpleDateFormat dformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		return dformat.format(calend.getTime());
	}

	/**
	 * Month is 0-based. Calendar is lenient by default, so out-of-range values roll over: minute
	 * 60 becomes the next hour.
	 */
	public static String getYYMMDDHHMMSSFormat(int year, int month,
			int dayOfMonth, int hour, int minutels) {

		Calendar calend = Calendar.getInstance();

		calend.set(Calendar.YEAR, year);
		calend.set(Calendar.MONTH, month);
		calend.set(Calendar.DAY_OF_MONTH, dayOfMonth);

		calend.set(Calendar.HOUR_OF_DAY, hour);
		calend.set(Calendar.MINUTE, minutels);
		calend.set(Calendar.SECOND, 0);

		SimpleDateFormat dformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		return dformat.format(calend.getTime());
	}

	public static String getYYMMDDHHMMSSFormat(long timeStamp) {

		String date = null;
		try {
			Calendar calend = Calendar.getInstance();

			calend.setTimeInMillis(timeStamp);

			SimpleDateFormat dformat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");

			date = dformat.format(calend.getTime());

		} catch (Exception e) {

			Log.e(TAG, e.toString());

			// Fallback text returned when formatting fails, instead of null.
			date = "No Definida";
		}

		return date;
	}

	/**
	 * Full Date format: January 01,2014
	 */
	public static String getDate(int year, int month, int dayOfMonth) {

		GregorianCalendar calendar = new GregorianCalendar(year, month,
				dayOfMonth);
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd,yyyy");

		return sdf.format(calendar.getTime());
	}

	/**
	 * Full Date format: 01 January 2014
	 */
	public static String getDateEurFormat(int year, int month, int dayOfMonth) {

		GregorianCalendar calendar = new GregorianCalendar(year, month,
				dayOfMonth);
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");

		return sdf.format(calendar.getTime());
	}

	/**
	 * Gets today's week day(Saturday, Sunday, etc).
	 * 
	 * @return the current week day.
	 */
	public static String getWeekDay() {

		// The full weekday name follows the default locale, so its language follows the device.
		SimpleDateFormat sdf = new SimpleDateFormat("EEEE");

		Date date = new Date();

		return sdf.format(date);
	}

	public static String getFullDate(long time) {

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MMMM/yyyy");

		Date date = new Date(time);

		return sdf.format(date);
	}

	public static String getDestinationFormatDate(long time) {

		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		Date date = new Date(time);

		return sdf.format(date);
	}

	public static String getDestinationFormatTime(long time) {

		SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm aa");

		Date date = new Date(time);

		return timeFormat.format(date);
	}

	/**
	 * Returns null for any number outside 0-11.
	 */
	public static String getMonth(int monthNumber) {

		String month = null;

		switch (monthNumber) {

			case 0:
				month = DateFormatHelper.months[0];
				break;

			case 1:
				month = DateFormatHelper.months[1];
				break;

			case 2:
				month = DateFormatHelper.months[2];
				break;

			case 3:
				month = DateFormatHelper.months[3];
				break;

			case 4:
				month = DateFormatHelper.months[4];
				break;

			case 5:
				month = DateFormatHelper.months[5];
				break;

			case 6:
				month = DateFormatHelper.months[6];
				break;

			case 7:
				month = DateFormatHelper.months[7];
				break;

			case 8:
				month = DateFormatHelper.months[8];
				break;

			case 9:
				month = DateFormatHelper.months[9];
				break;

			case 10:
				month = DateFormatHelper.months[10];
				break;

			case 11:
				month = DateFormatHelper.months[11];
				break;

		}
		return month;
	}

	/**
	 * Retrieves the month and year date: diciembre,2013.
	 * 
	 * @param time
	 *            the requested time
	 * @return string in the following format: Month,Year
	 */
	public static String getMonthDate(long time) {

		SimpleDateFormat sdf = new SimpleDateFormat("MMMM,yyyy");

		Date date = new Date(time);

		return sdf.format(date);
	}

	/**
	 * Retrieves the first and last day as a string, for a specific week and year.
	 * 
	 * @param week
	 *            the wanted week
	 * @param year
	 *            the wanted year
	 * @return String in the following format: weekStartDate - weekEndDate.
	 */
	public static String getWeekDate(int week, int year) {

		// With the fields cleared and no day of week set, the date resolves to the Monday of that
		// week. How week 1 is counted still depends on the default locale.
		GregorianCalendar weekFirstDay = new GregorianCalendar();
		weekFirstDay.clear();
		weekFirstDay.setFirstDayOfWeek(Calendar.MONDAY);
		weekFirstDay.set(Calendar.WEEK_OF_YEAR, week);
		weekFirstDay.set(Calendar.YEAR, year);

		GregorianCalendar weeklastDay = (GregorianCalendar) weekFirstDay.clone();
		// Adding 6 days gives the Sunday that ends the week. DAY_OF_YEAR arithmetic carries into
		// the next year when needed.
		weeklastDay.add(Calendar.DAY_OF_YEAR, 6);

		return getDayMonthDate(weekFirstDay.getTimeInMillis())
				+ " - " + getDayMonthDate(weeklastDay.getTimeInMillis());
	}

	/**
	 * Retrieves the first and last day as a string, for the specific date time.
	 * 
	 * @param time
	 *            the current time
	 * @return String in the following format: weekStartDate - weekEndDate.
	 */
	public static String getWeekDate(long time) {

		// The week runs from the Monday on or before the date (Monday 0 to Sunday 6 days back)
		// to the Sunday 6 days later, whatever the locale's week numbering.
		GregorianCalendar c = new GregorianCalendar();
		c.setTimeInMillis(time);
		c.add(Calendar.DAY_OF_YEAR, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
		long weekFirstDay = c.getTimeInMillis();
		c.add(Calendar.DAY_OF_YEAR, 6);

		return getDayMonthDate(weekFirstDay) + " - " + getDayMonthDate(c.getTimeInMillis());
	}

	/**
	 * Gets a string date in the following format: 01 Jan.
	 * 
	 * @param time
	 *            the current time
	 * @return a string date.
	 */
	public static String getDayMonthDate(long time) {

		Date date = new Date(time);

		// Abbreviated month name in the default locale.
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM");

		return sdf.format(date);
	}
}
