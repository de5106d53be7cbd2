/*
 * Converts between Date and text. It builds a new SimpleDateFormat on every call, so no formatter
 * is shared between threads, and text that cannot be parsed gives null.
 */
package com.brarifen.guide.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtils {
	public static final String DATE_FORMAT_DATE = "yyyy-MM-dd";

	public static String date2string(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * "yyyy-MM-dd" to a date, null when it can't be read
	 */
	public static Date string2date(String s) {
		try {
			return new SimpleDateFormat(DATE_FORMAT_DATE).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}
}
