/*
 * Binds each Lap in the shared list to a row showing a "Lap N:" label and the lap's difference
 * from the average, coloured and signed by direction. The row at position 0 is hidden. Calling
 * notifyNewLap sets a flag and redraws, so the next bind of position 1 plays animation1 once.
 */
package uk.co.galvator.timer.classiclite.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.LinkedList;

import uk.co.galvator.timer.classiclite.R;
import uk.co.galvator.timer.classiclite.model.Lap;

public class CountDownAdapter extends ArrayAdapter<Lap> {

	/**
	 * The same list given to the superclass, so the counts and items it reports match what getView
	 * reads.
	 */
	private LinkedList<Lap> laps;
	private Animation animation1;
	private String displayPrecision;
	private boolean doAnimation;

	public CountDownAdapter(Context context, int textViewResourceId,
			LinkedList<Lap> laps) {
		super(context, textViewResourceId, laps);
		this.laps = laps;
	}

	public void setAnimation1(Animation animation) {
		animation1 = animation;
	}

	public void setDisplayPrecision(String displayPrecision) {
		this.displayPrecision = displayPrecision;
	}

	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) { 
		View v = convertView; 
		 if (v == null) { 
			 LayoutInflater vi;
			 vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			 v = vi.inflate(R.layout.lap_delta_row, null); 
		 } 
		
		 Lap lap = laps.get(position); 
		 
		 if (lap != null) { 
			
			 TextView lapNameDisplay = (TextView) v.findViewById(R.id.lap_row_name);
			 TextView lapDeltaDisplay = (TextView) v.findViewById(R.id.lap_row_time);
		 
			 // Position 0 never shows its views; setting them back to VISIBLE here matters because
			 // recycled rows may have been hidden.
			 if (position > 0) {
				 lapNameDisplay.setVisibility(View.VISIBLE);
				 lapDeltaDisplay.setVisibility(View.VISIBLE);
				 
				 // Numbers count down from the list end: with 4 laps, position 1 reads "Lap 3:".
				 lapNameDisplay.setText(
						 "Lap "
						 + (laps.size() - position)
					  	 + ":");
				 // When isDiffAverage is true, the text is shown in black with no sign; otherwise
				 // the negative flag picks a green "-" or a red "+".
				 if (lap.isDiffAverage()) {
					 lapDeltaDisplay.setTextColor(this.getContext().getResources().getColor(R.color.default_black));
					 lapDeltaDisplay.setText(lap.getDiffAverageText());
				 } else if (lap.isDiffAverageNegative()) {
					 lapDeltaDisplay.setTextColor(this.getContext().getResources().getColor(R.color.default_green));
					 lapDeltaDisplay.setText("-" + lap.getDiffAverageText());
				 } else {
					 lapDeltaDisplay.setTextColor(this.getContext().getResources().getColor(R.color.default_red));
					 lapDeltaDisplay.setText("+" + lap.getDiffAverageText());
				 }
			 
				 if (position == 1 && doAnimation) {
					 lapNameDisplay.setAnimation(animation1);
					 lapDeltaDisplay.setAnimation(animation1);
					 animation1.start();
					 // Clearing the flag limits the animation to one bind per new lap; other binds
					 // drop any leftover animation.
					 doAnimation = false;
				 } else {
					 lapNameDisplay.setAnimation(null);
					 lapDeltaDisplay.setAnimation(null);
				 }
		 	} else {
			 	lapNameDisplay.setVisibility(View.GONE);
			 	lapDeltaDisplay.setVisibility(View.GONE);
		 	}
		 } 
		 return v; 
	} 

	/**
	 * Arms the one-time animation for the row at position 1.
	 */
	public void notifyNewLap() {
		doAnimation = true;
		// redraw so that getView animates the newest lap row
		this.notifyDataSetChanged();
	}

}
