/*
 * Binds live laps to lap_time_row rows, showing a descending lap number and each lap's final time
 * at the display precision. The row at position 0 is bound but hidden. Time text is sized at
 * BASE_FONT_SIZE plus textAdj dips. notifyNewLap arms a one-shot flag and refreshes the list, so
 * the row at position 1 plays animation1 once. setAnimation1 is needed before that, because
 * getView starts the animation.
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

public class LapTimeAdapter extends ArrayAdapter<Lap> {

    private LinkedList<Lap> laps;
    private Animation animation1;
    /**
     * Dip offset on BASE_FONT_SIZE; it is 0 until setTextSizeAdjustment is called.
     */
    private int textAdj;
    private String displayPrecision;
    /**
     * Set by notifyNewLap and cleared once position 1 has animated.
     */
    private boolean doAnimation;

    public LapTimeAdapter(Context context, int textViewResourceId, LinkedList<Lap> laps) {
        super(context, textViewResourceId, laps);
        this.laps = laps;
    }

    public void setAnimation1(Animation animation) {
        this.animation1 = animation;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.lap_time_row, null);
        }
        Lap lap = laps.get(position);
        if (lap != null) {


            TextView lapNameDisplay = (TextView) v.findViewById(R.id.lap_row_name);
            TextView lapTimeDisplay = (TextView) v.findViewById(R.id.lap_row_time);

            lapTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textAdj + Globals.BASE_FONT_SIZE);

            // Position 0 is hidden with GONE. Other rows are set back to VISIBLE, since recycled
            // views may arrive hidden.
            if (position == 0) {
                lapNameDisplay.setVisibility(View.GONE);
                lapTimeDisplay.setVisibility(View.GONE);
            } else {
                lapNameDisplay.setVisibility(View.VISIBLE);
                lapTimeDisplay.setVisibility(View.VISIBLE);

                // With 5 laps, position 1 shows "4" and position 4 shows "1".
                lapNameDisplay.setText(laps.size() - position + "");

                lapTimeDisplay.setText(Utils.correctTimeForPrecision(lap.getFinalTimeText(), displayPrecision));

                // Only position 1 plays the animation. Other rows clear theirs so reused views do
                // not replay it.
                if (position == 1 && doAnimation) {
                    lapNameDisplay.setAnimation(animation1);
                    lapTimeDisplay.setAnimation(animation1);
                    animation1.start();
                    doAnimation = false;
                } else {
                    lapNameDisplay.setAnimation(null);
                    lapTimeDisplay.setAnimation(null);
                }

            }

        }
        return v;
    }

    public void notifyNewLap() {
        // The flag is set before notifyDataSetChanged, so the rebind it causes animates the row.
        doAnimation = true;
        this.notifyDataSetChanged();
    }

    public void setTextSizeAdjustment(int textAdj) {
        this.textAdj = textAdj;
    }

    public void setDisplayPrecision(String displayPrecision) {
        this.displayPrecision = displayPrecision;
    }

}
