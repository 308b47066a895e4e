/*
 * Splits a millisecond duration into display fields and builds one from parts. For 3723400 ms the
 * helpers give hours 1, minutes 2, seconds 3, tenths 4, hundredths 40 and millis 400.
 */
package uk.co.galvator.timer.split.controller;

import java.util.concurrent.TimeUnit;

public class TimeUtils {
	
	/**
	 * Each hundreths unit adds 100 ms, so createDuration(1, 2, 3, 4) = 3600000 + 120000 + 3000 +
	 * 400 = 3723400.
	 */
	public static long createDuration(final int hours, final int minutes, final int seconds, final int hundreths) {
		long duration = TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes)+ TimeUnit.SECONDS.toMillis(seconds) + hundreths*100;
		return duration;
	}
	

	public static long getMillisTimeElement(long time) {
		return time % 1000;
	}
	
	public static long getTenthsTimeElement(long time) {
		return (time%1000) / 100;
	}
	
	public static long getHundrethsTimeElement(long time) {
		return (time%1000) / 10;
	}

	private static long getSeconds(long time) {
		long totalSecs = TimeUnit.MILLISECONDS.toSeconds(time);
		return totalSecs;
	}

	private static long getMinutes(long time) {
		long totalMins = (int) getSeconds(time) / 60;
		return totalMins;
	}
	
	public static long getHoursTimeElement(long time) {
		long total = getSeconds(time);
		return (total - ((total)%3600)) / 3600;
	}
	
	public static long getMinutesTimeElement(long time) {
		return getMinutes(time)%60;
	}
	
	public static long getSecondsTimeElement(long time) {
		return getSeconds(time)%60;
	}

}
