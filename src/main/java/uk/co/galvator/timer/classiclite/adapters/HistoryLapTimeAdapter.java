/*
 * Binds saved history laps to lap_time_row rows. Each row shows a descending lap number and the
 * lap's own time, from getTime, formatted to the display precision. It lays out rows the same way
 * as HistoryLapCumulativeAdapter, which shows getElapsedTime instead.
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

public class HistoryLapTimeAdapter extends ArrayAdapter<HistoryLap> {

    private LinkedList<HistoryLap> laps;
    /**
     * Null until setDisplayPrecision runs; it is passed straight to the formatter on each bind.
     */
    private String displayPrecision;

    public void setDisplayPrecision(String displayPrecision) {
        this.displayPrecision = displayPrecision;
    }

    public HistoryLapTimeAdapter(Context context, int textViewResourceId, LinkedList<HistoryLap> laps) {
        super(context, textViewResourceId, laps);
        this.laps = laps;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.lap_time_row, null);
        }
        HistoryLap lap = laps.get(position);
        if (lap != null) {

            TextView lapNameDisplay = (TextView) v.findViewById(R.id.lap_row_name);
            TextView lapTimeDisplay = (TextView) v.findViewById(R.id.lap_row_time);

            // With 3 laps, positions 0, 1 and 2 show "3", "2" and "1".
            lapNameDisplay.setText(laps.size() - position + "");

            lapTimeDisplay.setTextColor(getContext().getResources().getColor(R.color.default_black));


            // Reads getTime rather than getElapsedTime, which is the only thing that sets this
            // adapter apart from the cumulative history adapter.
            lapTimeDisplay.setText(Utils.correctTimeForPrecision(lap.getTime(), displayPrecision));


        }
        return v;
    }

}
