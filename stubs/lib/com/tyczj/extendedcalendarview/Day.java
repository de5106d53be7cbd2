package com.tyczj.extendedcalendarview;

/**
 * Stand-in for the calendar widget's day (the widget library can't be had here).
 */
public class Day {
	private final int year;
	private final int month;
	private final int day;

	Day(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
	}

	/** "year-month-day", the month counted from 0 as java.util.Calendar does, the day in two digits. */
	public String getValue() {
		return year + "-" + month + "-" + (day < 10 ? "0" : "") + day;
	}

	String key() {
		return String.format("%d-%02d-%02d", year, month + 1, day);
	}

	int getDay() {
		return day;
	}
}
