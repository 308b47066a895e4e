/*
 * Breaks a millisecond count into clock components and tests whether it falls on interval
 * boundaries. Interval tests truncate to whole seconds and check divisibility, so any time from 0
 * to 999 ms counts as every boundary.
 */
package uk.co.galvator.timer.classiclite.controller;

import java.util.concurrent.TimeUnit;

public class TimeUtils {

	public static boolean isHour(long millis) {
		return isTimePoint(getSeconds(millis), 60 * 60);
	}

	public static boolean isThirtyMinuteDivision(long millis) {
		return isTimePoint(getSeconds(millis), 30 * 60);
	}

	public static boolean isFifteenMinuteDivision(long millis) {
		return isTimePoint(getSeconds(millis), 15 * 60);
	}

	public static boolean isTenMinuteDivision(long millis) {
		return isTimePoint(getSeconds(millis), 10 * 60);
	}

	public static boolean isFiveMinuteDivision(long millis) {
		return isTimePoint(getSeconds(millis), 5 * 60);
	}

	public static boolean isTwoMinuteDivision(long millis) {
		return isTimePoint(getSeconds(millis), 2 * 60);
	}

	public static boolean isMinute(long millis) {
		return isTimePoint(getSeconds(millis), 60);
	}

	public static boolean isHalfMin(long millis) {
		return isTimePoint(getSeconds(millis), 30);
	}

	public static boolean isQuarterMin(long millis) {
		return isTimePoint(getSeconds(millis), 15);
	}

	public static boolean isTenSecondDivision(long millis) {
		return isTimePoint(getSeconds(millis), 10);
	}

	public static boolean isFiveSecondDivision(long millis) {
		return isTimePoint(getSeconds(millis), 5);
	}

	public static boolean isTwoSecondDivision(long millis) {
		return isTimePoint(getSeconds(millis), 2);
	}

	/**
	 * True during the first 100 ms of each second: 12,050 has tenths digit 0 and is true, while
	 * 12,150 has 1 and is false.
	 */
	public static boolean isSecond(long time) {
		long hundths = (time % 1000) / 100;
		return hundths == 0;
	}

	public static long getHoursTimeElement(long time) {
		long seconds = getSeconds(time);
		// Subtracting the remainder before dividing gives whole hours, not wrapped at 24. For
		// 3,725,000 ms this is 3725 s, so 1 hour, with minutes 2 and seconds 5 from the other
		// element methods.
		return (seconds - (seconds % 3600)) / 3600;
	}

	public static long getSecondsTimeElement(long time) {
		return getSeconds(time) % 60;
	}

	public static long getMinutesTimeElement(long time) {
		return getMinutes(time) % 60;
	}

	public static long getHundrethsTimeElement(long millis) {
		// Only the sub-second part is used: 12,345 ms gives 34 hundredths, 3 tenths and 345 millis
		// from these three methods.
		return (millis % 1000) / 10;
	}

	public static long getTenthsTimeElement(long millis) {
		return (millis % 1000) / 100;
	}

	public static long getMillisTimeElement(long millis) {
		return millis % 1000;
	}

	private static boolean isTimePoint(long units, long div) {
		return (units % div == 0);
	}

	private static long getSeconds(long millis) {
		return TimeUnit.MILLISECONDS.toSeconds(millis);
	}

	private static long getMinutes(long millis) {
		int seconds = (int) TimeUnit.MILLISECONDS.toSeconds(millis);
		int minutes = seconds / 60;
		return minutes;
	}

}
