/*
 * Binds saved history laps to rows of the lap_time_row layout. Each row shows a lap number and
 * that lap's elapsed time, formatted to the display precision. Numbers count down from the list
 * size, so the first item in the list gets the highest number.
 */
package uk.co.galvator.timer.classiclite.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.LinkedList;

import uk.co.galvator.timer.classiclite.R;
import uk.co.galvator.timer.classiclite.Utils;
import uk.co.galvator.timer.classiclite.model.HistoryLap;

public class HistoryLapCumulativeAdapter extends ArrayAdapter<HistoryLap> {

    private LinkedList<HistoryLap> laps;
    /**
     * Stays null until setDisplayPrecision is called; it is handed to
     * Utils.correctTimeForPrecision on every bind.
     */
    private String displayPrecision;

    public void setDisplayPrecision(String displayPrecision) {
        this.displayPrecision = displayPrecision;
    }

    public HistoryLapCumulativeAdapter(Context context, int textViewResourceId, LinkedList<HistoryLap> laps) {
        super(context, textViewResourceId, laps);
        this.laps = laps;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates only when the list offers no recycled row to reuse.
            v = vi.inflate(R.layout.lap_time_row, null);
        }
        HistoryLap lap = laps.get(position);
        if (lap != null) {

            TextView lapNameDisplay = (TextView) v.findViewById(R.id.lap_row_name);
            TextView lapTimeDisplay = (TextView) v.findViewById(R.id.lap_row_time);

            // Counts down from the size, so with 5 laps position 0 shows "5" and position 4 shows
            // "1".
            lapNameDisplay.setText(laps.size() - position + "");

            // Sets the colour on every bind, so a reused row never keeps a colour that other code
            // gave it.
            lapTimeDisplay.setTextColor(getContext().getResources().getColor(R.color.default_black));

            lapTimeDisplay.setText(Utils.correctTimeForPrecision(lap.getElapsedTime(), displayPrecision));

        }
        return v;
    }

}
