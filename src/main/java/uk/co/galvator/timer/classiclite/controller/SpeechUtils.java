/*
 * Builds spoken-style phrases for a millisecond duration by asking TimeUtils for each component
 * and joining the hour, minute, second and optional fraction phrases in that order. Any component
 * that is zero is left out, so a zero duration gives an empty string.
 */
package uk.co.galvator.timer.classiclite.controller;

public class SpeechUtils {

	public static String getTimeStringExludingHundths(long time) {
		StringBuffer timeString = new StringBuffer();
		String hoursText = getHoursString(time);
		String minutesText = getMinutesString(time);
		String secondsText = getSecondsString(time);

		timeString.append(hoursText);
		timeString.append(minutesText);
		timeString.append(secondsText);
		return timeString.toString();
	}

	/**
	 * precision picks the fraction: "3" gives milliseconds, "2" hundredths and "1" tenths. Any
	 * other value adds no fraction, and so does null, because equals is called on the literal.
	 */
	public static String getTimeString(long time, String precision) {
		StringBuffer timeString = new StringBuffer();
		String hoursText = getHoursString(time);
		String minutesText = getMinutesString(time);
		String secondsText = getSecondsString(time);

		String fractionText = "";
		if ("3".equals(precision)) {
			fractionText = getMillisString(time);
		} else if ("2".equals(precision)) {
			fractionText = getHundrethsString(time);
		} else if ("1".equals(precision)) {
			fractionText = getTenthsString(time);
		}

		timeString.append(hoursText);
		timeString.append(minutesText);
		timeString.append(secondsText);
		timeString.append(fractionText);
		return timeString.toString();
	}

	private static String getHoursString(long time) {
		StringBuffer hoursText = new StringBuffer("");
		long hours = TimeUtils.getHoursTimeElement(time);
		// Hours are not wrapped at 24, so 25 hours is spoken as 25.
		if (hours > 0) {
			if (hours == 1) {
				hoursText.append("One Hour, ");
			} else {
				hoursText.append("  " + hours + " Hours, ");
			}
		}
		return hoursText.toString();
	}

	private static String getMinutesString(long time) {
		StringBuffer minutesText = new StringBuffer("");
		long minutes = TimeUtils.getMinutesTimeElement(time);
		if (minutes > 0) {
			if (minutes == 1) {
				minutesText.append("one Minute, ");
			} else {
				minutesText.append("  " + minutes + " Minutes, ");
			}
		}
		return minutesText.toString();
	}

	private static String getSecondsString(long time) {
		StringBuffer secondsText = new StringBuffer("");
		long seconds = TimeUtils.getSecondsTimeElement(time);
		if (seconds > 0) {
			if (seconds == 1) {
				secondsText.append("one Second  ");
			} else {
				secondsText.append(seconds + " Seconds  ");
			}
		}
		return secondsText.toString();
	}

	private static String getHundrethsString(long time) {
		StringBuffer hundsText = new StringBuffer("");
		long hunds = TimeUtils.getHundrethsTimeElement(time);
		// The two hundredths digits are spoken separately, so 34 hundredths gives Point 3 4 and 5
		// hundredths gives Point 0 5.
		long secondDig = hunds % 10;
		long firstDig = ((hunds - secondDig) / 10);

		if (hunds > 0) {
			hundsText.append("  Point   " + firstDig + "  " + secondDig);
		}
		return hundsText.toString();
	}

	private static String getTenthsString(long time) {
		StringBuffer text = new StringBuffer("");
		long tenth = TimeUtils.getTenthsTimeElement(time);
		int digit = (int) tenth;
		// Tenths range from 0 to 9, so the int cast loses nothing.
		if (digit > 0) {
			text.append("  Point   " + digit);
		}
		return text.toString();
	}

	private static String getMillisString(long time) {
		StringBuffer millisText = new StringBuffer("");
		long millis = TimeUtils.getMillisTimeElement(time);
		// Splits 0 to 999 into three digits: for 345 they are 3, 4 and 5, and for 7 they are 0, 0
		// and 7.
		long thirdDig = millis % 10;
		long secndDig = ((millis % 100) - thirdDig) / 10;
		long firstDig = (millis - (millis % 100)) / 100;
		if (millis > 0) {
			millisText.append("  Point " + firstDig + "  " + secndDig + "   "
					+ thirdDig);
		}
		return millisText.toString();
	}

}
