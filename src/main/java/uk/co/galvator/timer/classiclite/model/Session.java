/*
 * Records one timing run: a start clock reading, a running sum of paused time, and laps added at
 * the front so the newest comes first. The do-methods take a clock reading, adjust that state and
 * pass it on to the current lap. Completing a lap recomputes slowest, fastest, average and range
 * over the completed laps and rebuilds the name/value stats list. Most text getters turn
 * milliseconds into padded HH:MM:SS.mmm strings through shared scratch fields.
 */
package uk.co.galvator.timer.classiclite.model;

import android.text.format.DateUtils;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;

import uk.co.galvator.timer.classiclite.controller.Timer;

public class Session implements Serializable {
	
	/**
	 * stopTime is the clock reading of the latest stop and is zeroed on continue; totalTimeStopped
	 * sums every paused span so getTime can subtract it.
	 */
	private long startTime, stopTime, totalTimeStopped;
	private long averageLapTime, range;
	private Lap slowestLap, fastestLap;
		
	private Laps laps;
	/**
	 * Milliseconds, so the default is 15 s; getTargetLapTime falls back to it while no lap has
	 * completed.
	 */
	private long targetLapTime = 15000l;
	
	/**
	 * Cleared and refilled in place, so a list already returned by getStats shows later
	 * recalculations.
	 */
	LinkedList<NameValue> stats = new LinkedList<NameValue>();
	/**
	 * Scratch values shared by getTime and the text getters; each call overwrites them.
	 */
	private long elapsedMillis;
	private long elapsedSeconds;
	private long millis;
	

	public Session() {
		laps = new Laps();
		createStatsList();
	}
	
	/**
	 * Only completed laps count. The first one sets both extremes, and later laps replace them
	 * only on a strictly larger or smaller time, so ties keep the earlier lap. Final times 3000,
	 * 5000 and 4000 give an average of 12000 / 3 = 4000 and a range of 5000 - 3000 = 2000.
	 */
	private void calculateStats() {
		slowestLap = null;
		fastestLap = null;
		averageLapTime = 0l;
		long total = 0;
		int completionCount = 0;
		for (Iterator<Lap> iterator = laps.iterator(); iterator.hasNext();) {
			Lap lap = iterator.next();
			if(lap.isComplete()) {
				if(slowestLap == null) {
					slowestLap = lap;
				}
				if(lap.getFinalTime()>slowestLap.getFinalTime()) {
					slowestLap = lap;
				}
				if(fastestLap == null) {
					fastestLap = lap;
				}
				if(lap.getFinalTime()<fastestLap.getFinalTime()) {
					fastestLap = lap;
				}
				total += lap.getFinalTime();
				completionCount++;
			}
		}
		averageLapTime = total / completionCount;
		range = slowestLap.getFinalTime() - fastestLap.getFinalTime();
		createStatsList();
	}
	
	private void createStatsList(){
		stats.clear();
		// With no laps, as in the constructor and doReset, the list is left empty.
		if(this.getLaps().size() >= 1) {
			stats.add(new NameValue("Previous", laps.get(0).getFinalTimeText()));
			stats.add(new NameValue("Slowest", this.getSlowestLap().getFinalTimeText()));
			stats.add(new NameValue("Fastest", this.getFastestLap().getFinalTimeText()));
			stats.add(new NameValue("Average", this.getAverageLapTimeText()));
			stats.add(new NameValue("Range", this.getRangeText()));
			stats.add(new NameValue("Distance", ""));
		}
	}
	
	
	
	// Left-pads a time string to the full 00:00:00.000 form
	private StringBuilder padTimeString(StringBuilder sb) {
		// A 9-character value such as 01:05.250 becomes 00:01:05.250, and an 11-character one such
		// as 1:01:05.250 becomes 01:01:05.250; other lengths pass through unchanged.
		if(sb.length()==8) {
			sb.insert(0, "00:0");
		}else if(sb.length()==9) {
			sb.insert(0, "00:");
		}else if(sb.length()==11) {
			sb.insert(0, "0");
		}
		return sb;
	}
	
	public void doContinue(long time) {
		// Adds this pause; for example, stopped at 10000 and continued at 12500 adds 2500.
		totalTimeStopped +=(time-stopTime);
		stopTime = 0l;
		Lap lap = getCurrentLap();
		if(lap != null) lap.doContinue(time);
	}

	public void doLap(long time) {
		Lap lap = getCurrentLap();
		// The lap receives both the clock reading and the session's elapsed time net of pauses.
		if(lap != null) lap.doComplete(time, getTime(time));
		// Stats run before the new lap is added, so index 0 is still the lap just completed and
		// becomes the Previous entry.
		calculateStats();
		lap = new Lap(this, time);
		laps.addFirst(lap);
	}

	public void doLapWhenStopped(long time) {
		// Takes in the pause since the stop; the timer stays stopped, now from this lap on, so a
		// later doContinue does not count that pause again.
		totalTimeStopped +=(time-stopTime);
		stopTime = time;
		Lap lap = getCurrentLap();
		if(lap != null) lap.doCompleteWhenStopped(time, getTime(time));
		calculateStats();
		lap = new Lap(this, time);
		lap.doStop(time);
		laps.addFirst(lap);
	}

	
	public void doReset() {
		startTime = 0;
		stopTime = 0;
		totalTimeStopped = 0;
		fastestLap = null;
		slowestLap = null;
		averageLapTime = 0;
		laps.clear();
		createStatsList();
	}
	
	public void doStart(long time) {
		startTime = time;
		Lap lap = new Lap(this, time);
		laps.addFirst(lap);
	}

	public void doStop(long time) {
		stopTime = time;
		Lap lap = getCurrentLap();
		if(lap != null) lap.doStop(time);
	}

	
	public long getAverageLapTime() {
		return averageLapTime;
	}

	public String getAverageLapTimeText() {
		// Whole seconds go to formatElapsedTime and the remainder becomes the milliseconds; 65250
		// gives 65 s and 250 ms.
		elapsedMillis = averageLapTime;
		elapsedSeconds = elapsedMillis / 1000;
		millis = elapsedMillis % 1000;
		StringBuilder sb = new StringBuilder();
		sb.append(DateUtils.formatElapsedTime(elapsedSeconds));
		sb.append(".");
		sb.append(Timer.FORMAT_MILLIS.format(millis));
		return padTimeString(sb).toString();
	}

	public Lap getCurrentLap() {
		return laps.getCurrentLap();
	}

	public Lap getFastestLap() {
		return fastestLap;
	}

	public LinkedList<Lap> getLaps() {
		return laps;
	}

	public long getRange() {
		return range;
	}

	public String getRangeText() {
		elapsedMillis = range;
		elapsedSeconds = elapsedMillis / 1000;
		millis = elapsedMillis % 1000;
		StringBuilder sb = new StringBuilder();
		sb.append(DateUtils.formatElapsedTime(elapsedSeconds ));
		sb.append(".");
		sb.append(Timer.FORMAT_MILLIS.format(millis));
		return padTimeString(sb).toString();
	}


	public Lap getSlowestLap() {
		return slowestLap;
	}


	public long getStartTime() {
		return startTime;
	}

	
	public LinkedList<NameValue> getStats() {
		return stats;
	}

	public long getStopTime() {
		return stopTime;
	}

	
	public long getTargetLapTime() {
		// Until a lap completes there is no fastest lap to aim at, so the set target stands.
		return (fastestLap == null) ? targetLapTime : fastestLap.getFinalTime();
	}
	
	public String getTargetLapTimeText() {
		// Reads the stored target rather than getTargetLapTime and shows plain seconds: 15000
		// gives 15.000, which at 6 characters is not padded, and -2500 is shown as 2.500.
		long time = targetLapTime;
		if(time<0) time *= -1;
		long seconds = time / 1000;
		long millis = time % 1000;
		StringBuilder sb = new StringBuilder();
		sb.append(seconds);
		sb.append(".");
		sb.append(Timer.FORMAT_MILLIS.format(millis));
		return padTimeString(sb).toString();
	}
	
	
	
	public long getTime(long time) {
		// Clock reading minus start minus all pauses; started at 1000 with 500 paused, a reading
		// of 6000 gives 4500.
		elapsedMillis = (time-totalTimeStopped) - startTime;
		return elapsedMillis;
	}
	
	public String getTimeText(long time) {
		elapsedMillis = getTime(time);
		elapsedSeconds = elapsedMillis / 1000;
		millis = elapsedMillis % 1000;
		StringBuilder sb = new StringBuilder();
		sb.append(DateUtils.formatElapsedTime(elapsedSeconds ));
		sb.append(".");
		sb.append(Timer.FORMAT_MILLIS.format(millis));
		return padTimeString(sb).toString();
	}
	
	
	public void setTargetLapTime(long time) {
		targetLapTime = time;
	}
	

}
