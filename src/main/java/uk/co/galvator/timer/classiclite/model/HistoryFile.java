/*
 * Holds the display fields of one saved history entry as strings, plus its date as a number. It
 * has no logic beyond getters and setters, so nothing keeps the date text and dateLong in
 * agreement.
 */
package uk.co.galvator.timer.classiclite.model;

public class HistoryFile {

	private String fileName;
	private String title;
	private String date;
	private String lapsNum;
	private String elapsedTime;
	private String average;
	private String fastest;
	/**
	 * This is a boxed Long, so getDateLong returns null until setDateLong is called, and unboxing
	 * that null into a long throws NullPointerException.
	 */
	private Long dateLong;

	public Long getDateLong() {
		return dateLong;
	}

	public void setDateLong(long dateLong) {
		this.dateLong = dateLong;
	}

	public String getFastest() {
		return fastest;
	}

	public void setFastest(String fastest) {
		this.fastest = fastest;
	}

	public String getAverage() {
		return average;
	}

	public void setAverage(String average) {
		this.average = average;
	}

	public String getElapsedTime() {
		return elapsedTime;
	}

	public void setElapsedTime(String elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	public String getLapsNum() {
		return lapsNum;
	}

	public void setLapsNum(String lapsNum) {
		this.lapsNum = lapsNum;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setFileName(String filename) {
		this.fileName = filename;
	}

	public String getDate() {
		return date;
	}

	public String getTitle() {
		return title;
	}

	public String getFileName() {
		return fileName;
	}
}
