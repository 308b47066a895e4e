/*
 * Holds one saved timer session for display: text versions of its times, matching millisecond
 * values, the laps, and a stats list built on demand. The text and number fields are set
 * separately, and nothing here keeps each pair in step. getStats reads only the text fields.
 */
package uk.co.galvator.timer.classiclite.model;

import java.util.LinkedList;

public class HistoryItem {

	/** Text fields **/
	private String remainderTime;
	private String title;
	private String notes;
	private String startTime;
	private String endTime;
	private String elapsedTime;
	private String fastestLapTime;
	private String averageLapTime;
	private String slowestLapTime;
	private String range;
	/** End Text fields **/

	/** Number fields **/
	private long remainderTimeLong;
	/**
	 * These are number twins of the text fields above; each is 0 until its setter runs.
	 */
	private long startTimeLong;
	private long endTimeLong;
	private long elapsedTimeLong;
	private long fastestLapTimeLong;
	private long averageLapTimeLong;
	private long slowestLapTimeLong;
	/** End Number fields **/

	private LinkedList<NameValue> stats;
	/**
	 * Held by reference: setLaps stores the given list and getLaps returns that same list, or null
	 * if it was never set.
	 */
	private LinkedList<HistoryLap> laps;

	public long getRemainderTimeLong() {
		return remainderTimeLong;
	}

	public void setRemainderTimeLong(long remainderTimeLong) {
		this.remainderTimeLong = remainderTimeLong;
	}

	public LinkedList<NameValue> getStats() {
		// Built once on the first call and then cached, in the order Slowest, Average, Fastest,
		// Range. It takes the text values present at that moment, so later setter calls on those
		// fields do not change the returned list. A null text field is passed through as it is.
		if (stats == null) {
			stats = new LinkedList<NameValue>();
			stats.add(new NameValue("Slowest", getSlowestLapTime()));
			stats.add(new NameValue("Average", getAverageLapTime()));
			stats.add(new NameValue("Fastest", getFastestLapTime()));
			stats.add(new NameValue("Range", getRange()));
		}
		return stats;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(String elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public String getFastestLapTime() {
		return fastestLapTime;
	}

	public void setFastestLapTime(String fastestLapTime) {
		this.fastestLapTime = fastestLapTime;
	}

	public String getAverageLapTime() {
		return averageLapTime;
	}

	public void setAverageLapTime(String averageLapTime) {
		this.averageLapTime = averageLapTime;
	}

	public String getSlowestLapTime() {
		return slowestLapTime;
	}

	public void setSlowestLapTime(String slowestLapTime) {
		this.slowestLapTime = slowestLapTime;
	}

	public long getStartTimeLong() {
		return startTimeLong;
	}

	public void setStartTimeLong(long startTimeLong) {
		this.startTimeLong = startTimeLong;
	}

	public long getEndTimeLong() {
		return endTimeLong;
	}

	public void setEndTimeLong(long endTimeLong) {
		this.endTimeLong = endTimeLong;
	}

	public long getElapsedTimeLong() {
		return elapsedTimeLong;
	}

	public void setElapsedTimeLong(long elapsedTimeLong) {
		this.elapsedTimeLong = elapsedTimeLong;
	}

	public long getFastestLapTimeLong() {
		return fastestLapTimeLong;
	}

	public void setFastestLapTimeLong(long fastestLapTimeLong) {
		this.fastestLapTimeLong = fastestLapTimeLong;
	}

	public long getAverageLapTimeLong() {
		return averageLapTimeLong;
	}

	public void setAverageLapTimeLong(long averageLapTimeLong) {
		this.averageLapTimeLong = averageLapTimeLong;
	}

	public long getSlowestLapTimeLong() {
		return slowestLapTimeLong;
	}

	public void setSlowestLapTimeLong(long slowestLapTimeLong) {
		this.slowestLapTimeLong = slowestLapTimeLong;
	}

	public LinkedList<HistoryLap> getLaps() {
		return laps;
	}

	public void setLaps(LinkedList<HistoryLap> laps) {
		this.laps = laps;
	}

	public String getRemainderTime() {
		return remainderTime;
	}

	public void setRemainderTime(String remainderTime) {
		this.remainderTime = remainderTime;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	/*
	 * Convenience
	 */
	public boolean hasRemainderTime() {
		// Compares against the all-zero text "00:00:00.000", so the remainder text must be
		// non-null and in that exact padded form; "0:00:00.000" would count as having a remainder.
		return !remainderTime.equals("00:00:00.000");
	}

}
