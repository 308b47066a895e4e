/*
 * Binds saved session files to history_list_row rows. Each row shows an optional title, the date,
 * the time of day the session started, the elapsed time at the display precision, and the lap
 * count. The date and time formatters are built once, in the constructor, from the locale the
 * context is configured with, and every bind reuses them. getSelectedFile reads the same list the
 * adapter was built on, so a row position maps straight to its file.
 */
package uk.co.galvator.timer.classiclite.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import uk.co.galvator.timer.classiclite.R;
import uk.co.galvator.timer.classiclite.Utils;
import uk.co.galvator.timer.classiclite.model.HistoryFile;

public class HistoryListAdapter extends ArrayAdapter<HistoryFile> {

    private ArrayList<HistoryFile> files;
    private SimpleDateFormat dateformat;
    private SimpleDateFormat timeformat;
    private String displayPrecision;

    public HistoryListAdapter(Context context, int textViewResourceId, ArrayList<HistoryFile> files) {
        super(context, textViewResourceId, files);
        this.files = files;
        // Takes the locale from the resources configuration, so day names, month names and the
        // AM/PM marker follow the device language.
        Locale locale = context.getResources().getConfiguration().locale;
        dateformat = new SimpleDateFormat("EEE, d MMM yyyy", locale);
        // "hh" is a 12-hour clock paired with the "a" marker, so 14:05 renders as "02:05 PM".
        timeformat = new SimpleDateFormat("hh:mm a", locale);
    }

    public void setDisplayPrecision(String displayPrecision) {
        this.displayPrecision = displayPrecision;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.history_list_row, null);
        }

        HistoryFile file = files.get(position);
        if (file != null) {
            TextView date = (TextView) v.findViewById(R.id.date);
            TextView title = (TextView) v.findViewById(R.id.title);
            TextView startTime = (TextView) v.findViewById(R.id.fastest);
            TextView elapsedTime = (TextView) v.findViewById(R.id.elapsed_time);
            TextView lapNum = (TextView) v.findViewById(R.id.laps);


            // An empty title hides the view with GONE so it takes up no space. VISIBLE has to be
            // set again in the other branch because a recycled row may still be hidden.
            if (file.getTitle().length() > 0) {
                title.setText(file.getTitle());
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.GONE);
            }

            // Date(long) takes milliseconds since the epoch, and the same value feeds both the
            // date and the start-time views.
            date.setText(dateformat.format(new Date(file.getDateLong())));
            elapsedTime.setText(Utils.correctTimeForPrecision(file.getElapsedTime(), displayPrecision));

            // The view with id fastest shows the time of day the session started, from the same
            // timestamp as the date.
            startTime.setText(timeformat.format(new Date(file.getDateLong())));

            // A count of "0" shows "-". Any other count, "1" included, shows the number followed
            // by a space, for example "12 ".
            if (file.getLapsNum().equalsIgnoreCase("0")) {
                lapNum.setText("-");
            } else if (file.getLapsNum().equalsIgnoreCase("1")) {
                lapNum.setText(file.getLapsNum() + " ");
            } else {
                lapNum.setText(file.getLapsNum() + " ");
            }

        }

        return v;
    }

    /**
     * Indexes the constructor's list, which is the adapter's backing list, so positions match the
     * rows on screen.
     */
    public HistoryFile getSelectedFile(int position) {
        return files.get(position);
    }
}
