package uk.co.galvator.timer.classiclite.model;

import java.io.Serializable;

/**
 * One named statistic, such as "Fastest" with its time text. Serializable because the running
 * Timer, which holds a list of these, is saved with Java serialization.
 */
public class NameValue implements Serializable {

	/**
	 * Both fields are set only in the constructor. An empty value gives a stat with no figure, as
	 * Session's Distance row does.
	 */
	private String name;
	private String value;

	public NameValue(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

}
