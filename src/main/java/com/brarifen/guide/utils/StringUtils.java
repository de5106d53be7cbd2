/*
 * Blank check used by form validation, for example " " counts as blank.
 */
package com.brarifen.guide.utils;

public class StringUtils {
	/**
	 * null, empty or only white space
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
}
