/*
 * Linked list of laps whose head is the current lap; getCurrentLap returns null when the list is
 * empty.
 */
package uk.co.galvator.timer.split.model;

import java.io.Serializable;
import java.util.LinkedList;

public class Laps extends LinkedList<Lap> implements Serializable {

	static final long serialVersionUID = -1l;
	
	public Lap getCurrentLap() {
		if(isEmpty()) return null;
		return this.get(0);
	}
	
	
	
}
