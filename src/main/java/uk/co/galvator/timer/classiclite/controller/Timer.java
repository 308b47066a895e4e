/*
 * Drives a stopwatch run. Each action is passed to the Session, then timerMode is set to PENDING,
 * RUNNING or STOPPED so callers can ask which state applies. Times are caller-supplied millisecond
 * clock values, and the same kind of value is used for state changes and for reading elapsed and
 * lap times. Lap and statistic queries are delegated to the Session and its current lap.
 */
package uk.co.galvator.timer.classiclite.controller;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import uk.co.galvator.timer.classiclite.model.Lap;
import uk.co.galvator.timer.classiclite.model.NameValue;
import uk.co.galvator.timer.classiclite.model.Session;

public class Timer implements Serializable {

	public final static int PENDING = 0;
	public final static int RUNNING = 1;
	public final static int STOPPED = 2;
	public final static DecimalFormat FORMAT_HUNDRETHS = new DecimalFormat("00");
	public final static DecimalFormat FORMAT_MILLIS = new DecimalFormat("000");
	public final static SimpleDateFormat FORMAT_DATE = new SimpleDateFormat(
			"EEE, d MMM yyyy HH:mm:ss.SSS");
	public final static SimpleDateFormat FORMAT_DATE_SHORT = new SimpleDateFormat(
			"EEE d MMM yyyy HH:mm");

	/**
	 * Starts as PENDING and only the do methods change it. The mode is set after the Session call,
	 * so if that call throws, the previous mode stays.
	 */
	private int timerMode = PENDING;
	private Session session;

	public Timer() {
		session = new Session();
	}

	public void doStart(long time) {
		session.doStart(time);
		timerMode = RUNNING;
	}

	public void doStop(long time) {
		session.doStop(time);
		timerMode = STOPPED;
	}

	public void doContinue(long time) {
		session.doContinue(time);
		timerMode = RUNNING;
	}

	public Session getSession() {
		return session;
	}

	public void doReset() {
		session.doReset();
		timerMode = PENDING;
	}

	/**
	 * Laps keep the mode: doLap leaves it RUNNING and doLapWhenStopped leaves it STOPPED.
	 */
	public void doLap(long time) {
		session.doLap(time);
		timerMode = RUNNING;
	}

	public void doLapWhenStopped(long time) {
		session.doLapWhenStopped(time);
		timerMode = STOPPED;
	}

	public boolean isRunning() {
		return timerMode == RUNNING;
	}

	public boolean isPending() {
		return timerMode == PENDING;
	}

	public boolean isStopped() {
		return timerMode == STOPPED;
	}

	public String getCurrentLapTimeText(long time) {
		return session.getCurrentLap().getTimeText(time);
	}

	public long getCurrentLapTime(long time) {
		return session.getCurrentLap().getElapsedTime(time);
	}

	public String getTotalTimeText(long time) {
		return session.getTimeText(time);
	}

	public long getTotalTime(long time) {
		return session.getTime(time);
	}

	public LinkedList<Lap> getLaps() {
		return session.getLaps();
	}

	public long getStartTime() {
		return session.getStartTime();
	}

	/**
	 * Start text uses the short date format without seconds, while stop text uses the full format
	 * with milliseconds.
	 */
	public String getStartTimeText() {
		return FORMAT_DATE_SHORT.format(new Date(session.getStartTime()));
	}

	public long getStopTime() {
		return session.getStopTime();
	}

	public String getStopTimeText() {
		return FORMAT_DATE.format(new Date(session.getStopTime()));
	}

	public LinkedList<NameValue> getStats() {
		return session.getStats();
	}

	public int getCurrentLapNumber() {
		return session.getLaps().size();
	}

	/**
	 * False at the instant a lap starts, when its elapsed time is still 0.
	 */
	public boolean hasCurrentLapTime(long time) {
		return (session.getCurrentLap().getElapsedTime(time) > 0);
	}

	public String getCurrentLapDiffText(long timeNow) {
		return session.getCurrentLap().getDiffTargetTextWhilstRunning(timeNow);
	}

	public long getCurrentLapDiff(long timeNow) {
		return session.getCurrentLap().getDiffTargetTimeWhilstRunning(timeNow);
	}

	public String getTargetLapTimeText() {
		return session.getTargetLapTimeText();
	}

	/**
	 * Needs at least two laps in the list; with fewer, LinkedList.get(1) throws
	 * IndexOutOfBoundsException.
	 */
	public Lap getPreviousLap() {
		// Previous lap will be second item in list
		return getLaps().get(1);
	}

}
