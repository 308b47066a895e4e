/*
 * Trims formatted time strings to the chosen display precision, drops a zero hours field and
 * supplies matching blank placeholders.
 */
package uk.co.galvator.timer.classiclite;

public class Utils implements Globals {
	/**
	 * For "00:01:23.456" at precision "1", dotPos is 8, the cut keeps "00:01:23.4", and "01:23.4"
	 * is returned.
	 */
	public static String correctTimeForPrecision(String time, String precision) {

		try {
			// With no dot the time is returned uncut, keeping the hours.
			int dotPos = time.indexOf(".");
			if (dotPos < 0) {
				return time;
			}
			if (PREF_DISPLAY_PRECISION_SECONDS.equals(precision)) {
				time = time.substring(0, dotPos);
				return correctForHoursVisble(time);
			}

			if (PREF_DISPLAY_PRECISION_TENTHS.equals(precision)) {
				time = time.substring(0, dotPos + 2);
				return correctForHoursVisble(time);
			}

			if (PREF_DISPLAY_PRECISION_HUNDS.equals(precision)) {
				time = time.substring(0, dotPos + 3);
				return correctForHoursVisble(time);
			}

		} catch (Exception ex) {
			// Reached when the fraction is too short for the cut, such as "12.3" at precision "2";
			// the input comes back untrimmed, hours included.
			return time;
		}
		// return millis - default if none of the precisions are matched
		return correctForHoursVisble(time);

	}

	public static String correctForHoursVisble(String time) {

		// Only an exact leading "00:" is removed, so "01:02:03" keeps its hours.
		if (time.startsWith("00:")) {
			time = time.substring(3);
		}

		return time;
	}

	public static String nullTimeForPrecision(String precision) {
		if (PREF_DISPLAY_PRECISION_SECONDS.equals(precision)) {
			return "--:--";
		}

		if (PREF_DISPLAY_PRECISION_TENTHS.equals(precision)) {
			return "--:--.-";
		}

		if (PREF_DISPLAY_PRECISION_HUNDS.equals(precision)) {
			return "--:--.--";
		}

		return "--:--.---";

	}

}
