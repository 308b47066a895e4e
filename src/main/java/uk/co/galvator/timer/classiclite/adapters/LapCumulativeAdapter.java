/*
 * Binds live laps to lap_cumulative_row rows, showing a descending lap number and each lap's
 * running total time at the display precision. The row at position 0 is bound but hidden. Time
 * text is sized at BASE_FONT_SIZE plus textAdj dips. notifyNewLap arms a one-shot flag and
 * refreshes the list, so the row at position 1 plays animation1 once. setAnimation1 must be called
 * before the first notifyNewLap, because getView calls start on the animation.
 */
package uk.co.galvator.timer.classiclite.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.LinkedList;

import uk.co.galvator.timer.classiclite.Globals;
import uk.co.galvator.timer.classiclite.R;
import uk.co.galvator.timer.classiclite.Utils;
import uk.co.galvator.timer.classiclite.model.Lap;

public class LapCumulativeAdapter extends ArrayAdapter<Lap> {

    private LinkedList<Lap> laps;
    private Animation animation1;
    /**
     * Dip offset added to Globals.BASE_FONT_SIZE; it is 0 until setTextSizeAdjustment is called.
     */
    private int textAdj;
    private String displayPrecision;
    /**
     * One-shot flag: notifyNewLap sets it and binding position 1 clears it.
     */
    private boolean doAnimation;

    public LapCumulativeAdapter(Context context, int textViewResourceId, LinkedList<Lap> laps) {
        super(context, textViewResourceId, laps);
        this.laps = laps;
    }

    public void setAnimation1(Animation animation1) {
        this.animation1 = animation1;
    }

    public void setDisplayPrecision(String displayPrecision) {
        this.displayPrecision = displayPrecision;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.lap_cumulative_row, null);
        }
        Lap lap = laps.get(position);
        if (lap != null) {


            TextView lapNameDisplay = (TextView) v.findViewById(R.id.lap_row_name);
            TextView lapTotalTimeDisplay = (TextView) v.findViewById(R.id.lap_row_time);

            // For example, textAdj 4 sizes the time at BASE_FONT_SIZE + 4 dips.
            lapTotalTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textAdj + Globals.BASE_FONT_SIZE);

            // Position 0 is hidden with GONE. The else branch sets both views back to VISIBLE,
            // since a recycled row may arrive hidden.
            if (position > 0) {
                lapNameDisplay.setVisibility(View.VISIBLE);
                lapTotalTimeDisplay.setVisibility(View.VISIBLE);
                // With 4 laps, position 1 shows "3" and position 3 shows "1".
                lapNameDisplay.setText(laps.size() - position + "");
                lapTotalTimeDisplay.setText(Utils.correctTimeForPrecision(lap.getElapsedTotalTimeText(), displayPrecision));

                // Only position 1 animates. Every other row clears its animation so a recycled
                // view does not replay it.
                if (position == 1 && doAnimation) {
                    lapNameDisplay.setAnimation(animation1);
                    lapTotalTimeDisplay.setAnimation(animation1);
                    animation1.start();
                    doAnimation = false;
                } else {
                    lapNameDisplay.setAnimation(null);
                    lapTotalTimeDisplay.setAnimation(null);
                }

            } else {
                lapNameDisplay.setVisibility(View.GONE);
                lapTotalTimeDisplay.setVisibility(View.GONE);
            }
        }
        return v;
    }

    public void notifyNewLap() {
        // The flag is set before the refresh, so the rebind that notifyDataSetChanged triggers can
        // see it.
        doAnimation = true;
        this.notifyDataSetChanged();
    }

    public void setTextSizeAdjustment(int textAdj) {
        this.textAdj = textAdj;
    }


}
