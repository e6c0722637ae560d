package com.brasario.main.utils;

import org.joda.time.format.ISODateTimeFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date parsing and formatting shared by the app. A new SimpleDateFormat is made on each call,
 * since the parsers run on the http callback threads as well as the main thread.
 */
public class DateHelper {

	/**
	 * Birthdays travel as month-day-year, for example "1-5-1995" for 5 January 1995.
	 */
	private static final String BIRTHDAY_FORMAT = "M-d-yyyy";

	/**
	 * The time comes last after the comma, so CustomLanguageText can split date and time on ",".
	 * Example: "May 1, 3:20 PM".
	 */
	private static final String SHORT_DATE_TIME_FORMAT = "MMM d, h:mm a";

	/**
	 * Example: "May 1, 2014".
	 */
	private static final String SHORT_DATE_FORMAT = "MMM d, yyyy";

	/**
	 * Example: "3:20 PM".
	 */
	private static final String SHORT_TIME_FORMAT = "h:mm a";

	/**
	 * Parses the server's ISO-8601 timestamps, such as "2014-05-01T10:20:30.000Z" or
	 * "2014-05-01T10:20:30+02:00". A text without an offset is read in the default time zone.
	 */
	public static Date parseISO8601(String date) throws ParseException {
		if (date == null) {
			throw new ParseException("Unparseable date: null", 0);
		}
		try {
			return ISODateTimeFormat.dateTimeParser().parseDateTime(date.trim()).toDate();
		} catch (IllegalArgumentException e) {
			throw new ParseException("Unparseable date: \"" + date + "\"", 0);
		}
	}

	/**
	 * Parses a "M-d-yyyy" birthday as midnight UTC, so that a birthday read from a timestamp at
	 * midnight UTC ("1995-01-05T00:00:00.000Z") formats back to the same day in any time zone.
	 */
	public static Date parseBirthday(String birthday) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(BIRTHDAY_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(birthday);
	}

	/**
	 * The reverse of parseBirthday: "M-d-yyyy", read in UTC.
	 */
	public static String formatBirthday(Date birthday) {
		if (birthday == null) {
			return "";
		}
		SimpleDateFormat format = new SimpleDateFormat(BIRTHDAY_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(birthday);
	}

	public static String formatShortDate(Date date) {
		return format(date, SHORT_DATE_FORMAT, Locale.getDefault());
	}

	public static String formatShortDateTime(Date date) {
		return format(date, SHORT_DATE_TIME_FORMAT, Locale.getDefault());
	}

	public static String formatShortTime(Date date) {
		return format(date, SHORT_TIME_FORMAT, Locale.getDefault());
	}

	/**
	 * Keeps only the day: the time is set to midnight in the default time zone, so two dates of
	 * the same day compare equal.
	 */
	public static Date parseToPlainDate(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}

	/**
	 * Callers format before checking the date for null, so a null date gives an empty text.
	 */
	private static String format(Date date, String pattern, Locale locale) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern, locale).format(date);
	}
}
