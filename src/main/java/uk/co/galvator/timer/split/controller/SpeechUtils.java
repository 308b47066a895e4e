/*
 * Builds a spoken-style phrase for a millisecond duration, taking words from Android string
 * resources and field values from TimeUtils. Hours, minutes and seconds each add a fragment only
 * when non-zero. A precision code then picks how many fractional digits are read out, one by one
 * after the point word.
 */
package uk.co.galvator.timer.split.controller;

import android.content.Context;

import uk.co.galvator.timer.classiclite.R;

public class SpeechUtils {

	/**
	 * Hours are not capped at 24; a value of 1 uses the literal word One, others a number with the
	 * plural word, and any non-empty result ends with a comma.
	 */
	private static String getHoursString(long t, Context ctx) {
		String textHour = ctx.getString(R.string.speech_hour);
		String textHours = ctx.getString(R.string.speech_hours);
		StringBuilder sbAnnouce = new StringBuilder();
		long hours = TimeUtils.getHoursTimeElement(t);
		if (hours > 0) {
			if (hours == 1) {
				sbAnnouce.append("One ").append(textHour);
			} else {
				sbAnnouce.append("  ").append(hours).append(" ").append(textHours);
			}
			sbAnnouce.append(", ");
		}
		return sbAnnouce.toString();
	}

	
	/**
	 * 1234 ms gives 23 hundredths, so ht is 3 and hu is 2, read as the point word, 2, 3; under 10
	 * ms adds nothing.
	 */
	private static String getHundrethsString(long t, Context ctx) {
		String textPoint = ctx.getString(R.string.speech_point);
		StringBuilder sbAnnouce = new StringBuilder();
		long hundreths = TimeUtils.getHundrethsTimeElement(t);
		long ht = hundreths % 10;
		long hu = (hundreths - ht) / 10;
		if (hundreths > 0) {
			sbAnnouce.append("  ").append(textPoint).append("   ").append(hu)
					.append("  ").append(ht);
		}
		return sbAnnouce.toString();
	}
	
	/**
	 * For 234 ms, ht is 4, thou is (34 - 4) / 10 = 3 and hu is (234 - 34) / 100 = 2, read as 2, 3,
	 * 4; zero milliseconds adds nothing.
	 */
	private static String getMillisString(long t, Context ctx) {
		String textPoint = ctx.getString(R.string.speech_point);
		StringBuilder sbAnnouce = new StringBuilder();
		long millis = TimeUtils.getMillisTimeElement(t);
		long ht = millis % 10;
		long thou = (millis % 100 - ht) / 10;
		long hu = (millis - ((millis % 100))) / 100;
		if (millis > 0) {
			sbAnnouce.append("  ").append(textPoint).append(" ").append(hu)
					.append("  ").append(thou).append(" ").append(ht);
		}
		return sbAnnouce.toString();
	}

	
	private static String getMinutesString(long t, Context ctx) {
		String textMinute = ctx.getString(R.string.speech_minute);
		String textMinutes = ctx.getString(R.string.speech_minutes);

		StringBuilder sbAnnouce = new StringBuilder();
		long minutes = TimeUtils.getMinutesTimeElement(t);
		if (minutes > 0) {
			if (minutes == 1) {
				sbAnnouce.append("1 ").append(textMinute);
			} else {
				sbAnnouce.append("  ").append(minutes).append(" ").append(textMinutes);
			}
			sbAnnouce.append(", ");
		}
		return sbAnnouce.toString();
	}
	

	
	/**
	 * Unlike hours and minutes, no comma follows: a plural ends with two spaces and the singular
	 * with nothing.
	 */
	private static String getSecondsString(long t, Context ctx) {
		String textSecond = ctx.getString(R.string.speech_second);
		String textSeconds = ctx.getString(R.string.speech_seconds);

		StringBuilder sbAnnouce = new StringBuilder();
		long seconds = TimeUtils.getSecondsTimeElement(t);
		if (seconds > 0) {
			if (seconds == 1) {
				sbAnnouce.append("1 ").append(textSecond);
			} else {
				sbAnnouce.append("").append(seconds).append(" ").append(textSeconds);
				sbAnnouce.append("  ");
			}
		}
		return sbAnnouce.toString();
	}

	
	
	private static String getTenthsString(long t, Context ctx) {
		String textPoint = ctx.getString(R.string.speech_point);
		StringBuilder sbAnnouce = new StringBuilder();
		long tenths = TimeUtils.getTenthsTimeElement(t);
		int i = Long.valueOf(tenths).intValue();
		if (i > 0) {
			sbAnnouce.append("  ").append(textPoint).append("   ").append(i);
		}
		return sbAnnouce.toString();
	}

	
	/**
	 * precision is compared as text: 3 reads milliseconds, 2 hundredths and 1 tenths, while
	 * anything else, null included, adds no fraction. For 61000 the result is 1 with the minute
	 * word, a comma, then 1 with the second word.
	 */
	public static String getTimeString(long time, String precision, Context ctx) {
		StringBuilder sbAnnouce = new StringBuilder();
		String stringHours = getHoursString(time, ctx);
		String stringMins = getMinutesString(time, ctx);
		String stringSecs = getSecondsString(time, ctx);
		String stringTime = "";
		if("3".equals(precision)) {
			stringTime = getMillisString(time, ctx) ;
		}else if("2".equals(precision)) {
			stringTime = getHundrethsString(time, ctx);
		}else if("1".equals(precision)) {
			stringTime = getTenthsString(time, ctx) ;
		}
		sbAnnouce.append(stringHours)
			.append(stringMins)
			.append(stringSecs)
			.append(stringTime);
		return sbAnnouce.toString();
	}
	

	/**
	 * The same whole-unit phrase as getTimeString, without any fraction.
	 */
	public static String getTimeStringExludingHundths(long time, Context ctx) {
		String strDH = getHoursString(time, ctx);
		String strDM = getMinutesString(time, ctx) ;
		String strDS = getSecondsString(time, ctx) ;
		return strDH + strDM + strDS;
	}

}
