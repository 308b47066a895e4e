/*
 * Times one lap from a caller-supplied start and subtracts any paused time: doStop marks where a
 * pause began, and doContinue or doCompleteWhenStopped adds that pause to totalTimeStopped.
 * doComplete or doCompleteWhenStopped freezes the final time, its text and the session total. Diff
 * methods compare the final or running time against the Session's average and target and format
 * only the magnitude as seconds.millis; separate methods give the sign. Time text is a padded
 * clock string built with Android's DateUtils.
 */
package uk.co.galvator.timer.classiclite.model;

import android.text.format.DateUtils;

import java.io.Serializable;

import uk.co.galvator.timer.classiclite.controller.Timer;

public class Lap implements Serializable {

	/**
	 * These three are overwritten as scratch values by getElapsedTime, getTimeText and
	 * getFormattedTimeString, and they hold whatever the last call left.
	 */
	private long millis;
	private long elapsedSeconds;

	private long startTime;
	private long elapsedMillis;

	private long stopTime;
	private String name;
	private long finalTime;
	private long totalElapsedTime;

	private String finalTimeText;
	private Session session;

	private boolean isComplete;
	/**
	 * The sum of all paused intervals, in the same units as the times passed in; only doContinue
	 * and doCompleteWhenStopped add to it.
	 */
	private long totalTimeStopped;

	public Lap(Session session, long time) {
		this.session = session;
		this.startTime = time;
	}

	public void doStop(long time) {
		this.stopTime = time;
	}

	public void doContinue(long time) {
		// The pause runs from stopTime to now: stopped at 4000 and continued at 7000 adds 3000.
		this.totalTimeStopped += time - stopTime;
		this.stopTime = 0;
	}

	public void doComplete(long time, long totalElapsedTime) {
		// The diff getters read finalTime, which stays 0 until one of the complete methods runs.
		this.finalTime = getElapsedTime(time);
		this.finalTimeText = getTimeText(time);
		this.totalElapsedTime = totalElapsedTime;
		this.isComplete = true;
	}

	/*
	 * This lap was completed whilst the timer was stopped, so an extra step of removing stopped time must take place.
	 */
	public void doCompleteWhenStopped(long time, long totalElapsedTime) {
		// Adds the open pause first so that it is excluded: start 0, stopped at 4000 and completed
		// at 7000 gives totalTimeStopped 3000 and finalTime 4000.
		this.totalTimeStopped += time - stopTime;
		this.finalTime = getElapsedTime(time);
		this.finalTimeText = getTimeText(time);
		this.totalElapsedTime = totalElapsedTime;
		this.isComplete = true;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getElapsedTime(long time) {
		this.elapsedMillis = time - totalTimeStopped - startTime;
		return elapsedMillis;
	}

	public String getTimeText(long time) {
		this.elapsedMillis = getElapsedTime(time);
		return getFormattedTimeString(elapsedMillis);
	}

	public String getElapsedTotalTimeText() {
		// Returns empty text when no total was recorded, that is, when totalElapsedTime is 0.
		return totalElapsedTime == 0 ? "" : getFormattedTimeString(totalElapsedTime);
	}

	public long getElapsedTotalTime() {
		return totalElapsedTime;
	}

	public long getFinalTime() {
		return finalTime;
	}

	public String getFinalTimeText() {
		return finalTimeText;
	}

	private long getDiffAverage() {
		return (finalTime - session.getAverageLapTime());
	}

	private long getDiffTarget() {
		return (finalTime - session.getTargetLapTime());
	}

	public boolean isDiffAverageNegative() {
		return (getDiffAverage() < 0);
	}

	public boolean isDiffTargetNegative() {
		return (getDiffTarget() < 0);
	}

	public boolean isDiffTarget() {
		return getDiffTarget() == 0;
	}

	public boolean isDiffAverage() {
		return getDiffAverage() == 0;
	}

	public String getDiffAverageText() {
		String s = "";
		if (isComplete) {
			long diff = getDiffAverage();
			if (diff < 0) {
				diff = diff * (-1);
			}
			long secs = diff / 1000;
			// The magnitude only; the sign is reported separately through isDiffAverageNegative.
			// For a diff of -2345 ms the text is "2.345", which padTimeString leaves as it is.
			long mils = diff % 1000;

			StringBuilder timeText = new StringBuilder();
			timeText.append(secs);
			timeText.append(".");
			timeText.append(Timer.FORMAT_MILLIS.format(mils));
			padTimeString(timeText);
			s = timeText.toString();
		}
		return s;
	}

	public String getDiffTargetTextWhilstRunning(long time) {
		String s = "";
		if (!isComplete) {
			long diff = getElapsedTime(time) - session.getTargetLapTime();
			if (diff < 0) {
				diff = diff * (-1);
			}
			long secs = diff / 1000;
			long mils = diff % 1000;

			StringBuilder timeText = new StringBuilder();
			timeText.append(secs);
			timeText.append(".");
			timeText.append(Timer.FORMAT_MILLIS.format(mils));
			padTimeString(timeText);
			s = timeText.toString();
		}
		return s;
	}

	public long getDiffTargetTimeWhilstRunning(long time) {
		// Signed, unlike the text methods: 2000 ms elapsed against a 1500 ms target gives 500, and
		// 1000 ms gives -500. Once the lap is complete, the result is 0.
		return (isComplete) ? 0 : getElapsedTime(time) - session.getTargetLapTime();
	}

	public String getDiffTargetText() {
		String s = "";
		if (isComplete) {
			long diff = getDiffTarget();
			if (diff < 0) {
				diff = diff * (-1);
			}
			long secs = diff / 1000;
			long mils = diff % 1000;

			StringBuilder timeText = new StringBuilder();
			timeText.append(secs);
			timeText.append(".");
			timeText.append(Timer.FORMAT_MILLIS.format(mils));
			padTimeString(timeText);
			s = timeText.toString();
		}
		return s;
	}

	public boolean isComplete() {
		return isComplete;
	}

	private String getFormattedTimeString(long elapsedMillis) {

		this.elapsedMillis = elapsedMillis;
		this.elapsedSeconds = elapsedMillis / 1000;
		this.millis = elapsedMillis % 1000;

		StringBuilder timeText = new StringBuilder();
		timeText.append(DateUtils.formatElapsedTime(elapsedSeconds));
		timeText.append(".");
		timeText.append(Timer.FORMAT_MILLIS.format(millis));
		padTimeString(timeText);
		return timeText.toString();

	}

	/**
	 * Pads by length to the hours form: "05:07.123" (9 chars) becomes "00:05:07.123" and
	 * "1:00:00.000" (11 chars) becomes "01:00:00.000". Other lengths are left as they are.
	 */
	private StringBuilder padTimeString(StringBuilder builder) {
		if (builder.length() == 8) {
			builder.insert(0, "00:0");
		} else if (builder.length() == 9) {
			builder.insert(0, "00:");
		} else if (builder.length() == 11) {
			builder.insert(0, "0");
		}
		return builder;
	}
}
