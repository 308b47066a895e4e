/*
 * A LinkedList of laps that treats its head, index 0, as the current lap.
 */
package uk.co.galvator.timer.classiclite.model;

import java.util.LinkedList;

public class Laps extends LinkedList<Lap> {

	static final long serialVersionUID = -1L;

	public Lap getCurrentLap() {
		// Take the top item
		return get(0);
	}

}
