/*
 * Binds named lap statistics to lap_stats_row rows and picks an icon and label from each stat's
 * name. "Slowest" and "Average" get their own icons, "Range" gets a delta label with no icon, and
 * any other name gets the fast icon. A value of one character or fewer is shown as the placeholder
 * from Utils.nullTimeForPrecision. After notifyNewLap, each row bound plays animation1 until
 * position 3 is bound. The row at position 0 gets a fixed background colour.
 */
package uk.co.galvator.timer.classiclite.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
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
import uk.co.galvator.timer.classiclite.model.NameValue;

public class LapStatsAdapter extends ArrayAdapter<NameValue> {

    private LinkedList<NameValue> stats;
    private Animation animation1;
    private String displayPrecision;
    /**
     * Dip offset added to BASE_FONT_SIZE for the value text.
     */
    private int textAdj;
    private boolean doAnimation;

    public LapStatsAdapter(Context context, int textViewResourceId, LinkedList<NameValue> stats) {
        super(context, textViewResourceId, stats);
        this.stats = stats;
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
            v = vi.inflate(R.layout.lap_stats_row, null);
        }
        NameValue stat = stats.get(position);
        if (stat != null) {

            TextView lapNameDisplay = (TextView) v.findViewById(R.id.lap_row_name);
            TextView lapTimeDisplay = (TextView) v.findViewById(R.id.lap_row_time);

            lapTimeDisplay.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textAdj + Globals.BASE_FONT_SIZE);


            // The fast icon is the fallback for any name matched by none of the branches below.
            Drawable img = getContext().getResources().getDrawable(R.drawable.ic_action_fast);
            // A recycled row may come from the Average or Range stat.
            lapNameDisplay.setText("");
            // Clears the left padding of 20 that the Range branch sets, in case this view was
            // recycled from that row.
            lapNameDisplay.setPadding(0, 0, 0, 0);

            if (stat.getName().equalsIgnoreCase("Slowest")) {

                img = getContext().getResources().getDrawable(R.drawable.ic_action_slow);

            } else if (stat.getName().equalsIgnoreCase("Average")) {
                img = getContext().getResources().getDrawable(R.drawable.ic_action_average);

                // The average symbol resource goes through Html.fromHtml, so any markup or
                // entities in it are rendered rather than shown as raw text.
                lapNameDisplay.setText(Html.fromHtml("" + parent.getContext().getString(R.string.average_symbol)));

            } else if (stat.getName().equalsIgnoreCase("Range")) {
                // A null image removes the icon once setCompoundDrawablesWithIntrinsicBounds is
                // called below.
                img = null;
                // Range shows a Greek capital delta and a space, indented 20 pixels because it has
                // no icon.
                lapNameDisplay.setText("\u0394 ");
                lapNameDisplay.setPadding(20, 0, 0, 0);
            }

            lapNameDisplay.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

            // Longer values are formatted to the precision. An empty or one-character value falls
            // to the placeholder.
            if (stat.getValue().length() > 1) {
                lapTimeDisplay.setText(Utils.correctTimeForPrecision(stat.getValue(), displayPrecision));
            } else {
                lapTimeDisplay.setText(Utils.nullTimeForPrecision(displayPrecision));
            }


            // Unlike the lap adapters, every row bound while the flag is set plays the animation.
            // The flag clears only when position 3 is bound.
            if (doAnimation) {
                lapNameDisplay.setAnimation(animation1);
                lapTimeDisplay.setAnimation(animation1);
                animation1.start();
                if (position == 3)
                    doAnimation = false;
            } else {
                lapNameDisplay.setAnimation(null);
                lapTimeDisplay.setAnimation(null);
            }

        }
        // Position 0 gets a fixed background colour; other positions clear it from a recycled view.
        if (position == 0) {
            v.setBackgroundColor(getContext().getResources().getColor(R.color.selection_hack_fix));

        } else {
            // Resource 0 removes the background, so a recycled row does not keep the colour from
            // position 0.
            v.setBackgroundResource(0);
        }
        return v;
    }

    public void notifyNewLap() {
        doAnimation = true;
        this.notifyDataSetChanged();
    }

    public void setTextSizeAdjustment(int textAdj) {
        this.textAdj = textAdj;
    }
}
