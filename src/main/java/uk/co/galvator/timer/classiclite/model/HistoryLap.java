/*
 * Holds one lap of a saved session: its index and name, two times each stored as text and as a
 * long, and delta text against the average and fastest lap, with a state string for each. It only
 * stores values and computes or checks nothing, so the caller must keep each text and long pair in
 * agreement.
 */
package uk.co.galvator.timer.classiclite.model;

public class HistoryLap {

	/**
	 * A plain int that stays 0 until setIndex is called.
	 */
	private int index;
	private String name;
	private String elapsedTime;
	private String time;

	private long elapsedTimeLong;
	private long timeLong;

	private String deltaAverage;
	private String deltaFastest;
	private String deltaAverageState;
	private String deltaFastestState;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(String elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public long getElapsedTimeLong() {
		return elapsedTimeLong;
	}

	public void setElapsedTimeLong(long elapsedTimeLong) {
		this.elapsedTimeLong = elapsedTimeLong;
	}

	public long getTimeLong() {
		return timeLong;
	}

	public void setTimeLong(long timeLong) {
		this.timeLong = timeLong;
	}

	public String getDeltaAverage() {
		return deltaAverage;
	}

	public void setDeltaAverage(String deltaAverage) {
		this.deltaAverage = deltaAverage;
	}

	public String getDeltaFastest() {
		return deltaFastest;
	}

	public void setDeltaFastest(String deltaFastest) {
		this.deltaFastest = deltaFastest;
	}

	public String getDeltaAverageState() {
		return deltaAverageState;
	}

	public void setDeltaAverageState(String deltaAverageState) {
		this.deltaAverageState = deltaAverageState;
	}

	public String getDeltaFastestState() {
		return deltaFastestState;
	}

	public void setDeltaFastestState(String deltaFastestState) {
		this.deltaFastestState = deltaFastestState;
	}

}
