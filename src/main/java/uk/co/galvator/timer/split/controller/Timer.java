/*
 * Holds one stopwatch's state: a Session that records times and laps, a mode flag of pending,
 * running or stopped, and user settings for title, notes, target time, countdowns and speed. Each
 * action passes a clock reading to the session and then sets the mode, so the mode matches the
 * last action called. Queries about times, laps and stats are answered by the session, and the
 * mode decides which clock reading the total time uses.
 */
package uk.co.galvator.timer.split.controller;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

import uk.co.galvator.timer.split.model.Lap;
import uk.co.galvator.timer.split.model.NameValue;
import uk.co.galvator.timer.split.model.Session;

public class Timer implements Serializable {
	
	/**
	 * Mode codes held in timerMode; a new Timer starts as PENDING.
	 */
	public static final int STOPPED = 2;
	public static final int RUNNING = 1;
	public static final int PENDING = 0;
	/**
	 * Zero-padding formats: 7 becomes 07 or 007.
	 */
	public static final DecimalFormat FORMAT_HUNDRETHS = new DecimalFormat("00");
	public static final DecimalFormat FORMAT_MILLIS = new DecimalFormat("000");
	/**
	 * Shared static formatters for showing dates; the short form drops seconds and milliseconds.
	 */
	public static SimpleDateFormat FORMAT_DATE = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss.SSS");
	public static SimpleDateFormat FORMAT_DATE_SHORT = new SimpleDateFormat("EEE d MMM yyyy HH:mm");
	
	
	private String title, notes;
	/**
	 * Settings are stored as given, with defaults of target time 90000 and speed distance 400; the
	 * unit fields are plain integer codes.
	 */
	private boolean targetTimeActive = true;
	
	private int timerMode;
	private int startCountdown = 0;
	private long targetTime = 90000l;
	private int targetCountdown = 0;
	
	private boolean speedActive = true;
	private int speedUnit = 0;
	private int speedDistanceUnit = 0;
	private float speedDistance = 400;
	
	private Session session;
	
	public Timer() {
		super();
		timerMode = PENDING;
		session = new Session();
	}
	
	
	
	public void doContinue(long time) {
		session.doContinue(time);
		timerMode = RUNNING;
	}

	public void doLap(long time) {
		session.doLap(time);
		timerMode = RUNNING;
	}

	/**
	 * Unlike doLap, this leaves the timer stopped.
	 */
	public void doLapWhenStopped(long time) {
		session.doLapWhenStopped(time);
		timerMode = STOPPED;
	}
	

	public void doReset() {
		session.doReset();
		timerMode = PENDING;
	}

	public void doStart(long time) {
		session.doStart(time);
		timerMode = RUNNING;
	}

	public void doStop(long time) {
		session.doStop(time);
		timerMode = STOPPED;
	}

	
	/**
	 * Returns the list size, so it counts every lap the session holds.
	 */
	public int getCurrentLapNumber() {
		LinkedList<Lap> laps = session.getLaps();
		if(laps != null) {
			return laps.size();
		}
		return 0;
	}


	public long getCurrentLapTime(long time) {
		Lap lap = session.getCurrentLap();
		if(lap!= null) {
			return lap.getElapsedTime(time);
		}else {
			return 0;
		}
	}

	public String getCurrentLapTimeText(long time) {
		Lap lap = session.getCurrentLap();
		if(lap!= null) {
			return lap.getTimeText(time);
		}else {
			// Fallback text when there is no current lap.
			return "00:00:00.000";
		}
	}

	
	public LinkedList<Lap> getLaps() {
		return session.getLaps();
	}
	/**
	 * Skips the head at index 0 and returns the entry after it; with fewer than two laps it
	 * returns null.
	 */
	public Lap getLatestCompleteLap() {
		LinkedList<Lap> laps = session.getLaps();
		if(laps!=null && laps.size()>1) {
			return laps.get(1);
		}else {
			return null;
		}
	}

	
	public String getNotes() {
		return notes;
	}

	
	public Session getSession() {
		return session;
	}

	public boolean getSpeedActive() {
		return speedActive;
	}

	public float getSpeedDistance() {
		return speedDistance;
	}
	public int getSpeedDistanceUnit() {
		return speedDistanceUnit;
	}
	
	
	public int getSpeedUnit() {
		return speedUnit;
	}
	
	
	public int getStartCountdown() {
		return this.startCountdown;
	}
	
	
	public long getStartTime() {
		return session.getStartTime();
	}

	public String getStartTimeText() {
		return FORMAT_DATE_SHORT.format(new Date(session.getStartTime()));
	}

	public LinkedList<NameValue> getStats() {
		return session.getStats();
	}
	
	
	public long getStopTime() {
		return session.getStopTime();
	}
	public int getTargetCountdown() {
		return this.targetCountdown;
	}
	
	public long getTargetTime() {
		return targetTime;
	}

	public boolean getTargetTimeActive() {
		return targetTimeActive;
	}

	public String getTitle() {
		return title;
	}
	public long getTotalTime(long stopTime) {
		return session.getTime(stopTime);
	}

	
	
	/**
	 * When running, measures against the system clock now; when stopped, against the recorded stop
	 * time, so the figure holds still; when pending, returns 0.
	 */
	public long getTotalTimeSession() {
		if(isRunning()) {
			return session.getTime(System.currentTimeMillis());
		}else if (isStopped()) {
			return session.getTime(getStopTime());
		}else {
			return 0;
		}
	}

	public String getTotalTimeText(long stopTime) {
		return session.getTimeText(stopTime);
	}

	/**
	 * True only when a current lap exists and its elapsed time at the given reading is above zero.
	 */
	public boolean hasCurrentLapTime(long time) {
		Lap lap = session.getCurrentLap();
		if((lap != null) && (lap.getElapsedTime(time)>0)) {
			return true;
		}else {
			return false;
		}
	}

	
	public boolean isPending() {
		return (timerMode == PENDING);
	}
	

	public boolean isRunning() {
		return (timerMode == RUNNING);
	}
	
	public boolean isStopped() {
		return (timerMode == STOPPED);
	}
	
	public void setNotes(String notes) {
		this.notes=notes;
	}
		
	
	public void setSpeedActive(boolean value) {
		speedActive = value;
	}

	public void setSpeedDistance(float dist) {
		this.speedDistance = dist;
	}

	public void setSpeedDistanceUnit(int value) {
		this.speedDistanceUnit = value;
	}
	
	public void setSpeedUnit(int value) {
		this.speedUnit = value;
	}

	public void setStartCountdown(int countdown) {
		this.startCountdown = countdown;
	}
	public void setTargetCountdown(int countdown) {
		this.targetCountdown = countdown;
	}
	

	public void setTargetTime(long time) {
		this.targetTime = time;
	}
	
	public void setTargetTimeActive(boolean isActive) {
		this.targetTimeActive = isActive;
	}
	
	public void setTitle(String value) {
		title = value;         
	}
	
	
	

}
