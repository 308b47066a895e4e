/*
 * Compound view that inflates a layout of four NumberPickers: hours 0–23, minutes and seconds
 * 0–59, and tenths 0–9. Each picker's value is also kept in its own int field. A user scroll goes
 * from the picker's change callback into the matching field, then to the OnTimeChangedListener
 * with all four values. Programmatic setters run the other way: they write the field, push it into
 * the picker and notify the listener. A shared no-op listener must be installed before any setter
 * runs, and saved instance state carries hour and minute.
 */
package uk.co.galvator.timer.split.views;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import java.util.Locale;

import uk.co.galvator.timer.classiclite.R;

public class TimePicker extends FrameLayout{

    /**
     * Do-nothing default listener, so the notify paths can call the listener without null checks.
     */
    private static final OnTimeChangedListener noOpListener = new OnTimeChangedListener() {
        @Override
        public void onTimeChanged(final TimePicker timePicker, final int h, final int m, final int s, final int t) {}
    };

    private final NumberPicker           hourPicker;
    private final NumberPicker           minutePicker;
    private final NumberPicker           secondsPicker;
    private final NumberPicker           tenthsPicker;
    /**
     * Current values read by the getters and reported to the listener. They are written before the
     * listener is called, so the callback sees the new time.
     */
    private       int                    hour     = 00;
    private       int                    minute   = 00;
    private       int                    seconds  = 00;
    private       int                    tenths   = 00;
    private       OnTimeChangedListener  listener;

    /**
     * Pads values under ten with a leading zero, so 7 becomes "07" and 42 stays "42". Locale.US
     * keeps the digits ASCII whatever the device locale. The hour, minute and seconds pickers
     * share it, while the tenths picker gets no formatter and shows single digits.
     */
    public static final NumberPicker.Formatter twoDigitFormatter = new NumberPicker.Formatter() {
        @Override
        public String format(final int value) {
            return String.format(Locale.US,"%02d",value);
        }
    };

    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker view, int h, int m, int s, int t);
    }

    public TimePicker(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePicker(final Context context, final AttributeSet attrs, final int defStyle) {

        super(context, attrs, defStyle);

        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated pickers as children of this FrameLayout, so
        // findViewById below finds them by id.
        layoutInflater.inflate(R.layout.time_picker_widget, this, true);

        hourPicker = findViewById(R.id.hour);
        // Each change callback stores the value before notifying. For example, scrolling minutes
        // from 4 to 5 sets minute to 5 and then reports hour, 5, seconds and tenths.
        hourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                hour = newVal;
                notifyTimeChanged();
            }
        });

        minutePicker = findViewById(R.id.minute);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);

        minutePicker.setFormatter(twoDigitFormatter);

        minutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                minute = newVal;
                notifyTimeChanged();
            }
        });

        secondsPicker = findViewById(R.id.seconds);
        secondsPicker.setMinValue(0);
        secondsPicker.setMaxValue(59);

        secondsPicker.setFormatter(twoDigitFormatter);

        secondsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                seconds = newVal;
                notifyTimeChanged();
            }
        });

        tenthsPicker = findViewById(R.id.tenths);
        tenthsPicker.setMinValue(0);
        tenthsPicker.setMaxValue(9);

        tenthsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(final NumberPicker picker, final int oldVal, final int newVal) {
                tenths = newVal;
                notifyTimeChanged();
            }
        });

        initHourPicker();

        // This must come before the setters below. Each setter calls the listener, and the field
        // is null until here, so reordering would throw a NullPointerException.
        setOnTimeChangedListener(noOpListener);

        setCurrentHour(0);
        setCurrentMinute(0);
        setCurrentSecond(0);
        setCurrentSecond(0);
    }

    private void initHourPicker() {
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);

        hourPicker.setFormatter(twoDigitFormatter);
    }

    /**
     * The keyboard-tap haptic uses FLAG_IGNORE_GLOBAL_SETTING, so it is requested even when
     * haptics are off system-wide. The listener then gets all four current values.
     */
    private void notifyTimeChanged() {
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
        listener.onTimeChanged(this, getCurrentHour(),getCurrentMinute(),getCurrentSeconds(),getCurrentTenths());
    }

    /**
     * Programmatic hour changes go through notifyTimeChanged and so also give haptic feedback. The
     * minute, seconds and tenths sync methods call the listener directly without it.
     */
    private void syncHourPicker() {
        hourPicker.setValue(hour);
        notifyTimeChanged();
    }

    private void syncMinutePicker() {
        minutePicker.setValue(minute);

        listener.onTimeChanged(this, getCurrentHour(),getCurrentMinute(),getCurrentSeconds(),getCurrentTenths());
    }

    private void syncSecondsPicker() {
        secondsPicker.setValue(seconds);

        listener.onTimeChanged(this, getCurrentHour(),getCurrentMinute(),getCurrentSeconds(),getCurrentTenths());
    }

    private void syncTenthsPicker() {
        tenthsPicker.setValue(tenths);

        listener.onTimeChanged(this, getCurrentHour(),getCurrentMinute(),getCurrentSeconds(),getCurrentTenths());
    }

    /**
     * Reporting the hour picker's baseline lets baseline-aligned parents line up nearby text with
     * the picker digits.
     */
    @Override
    public int getBaseline() {
        return hourPicker.getBaseline();
    }

    public Integer getCurrentHour() {
        return hour;
    }

    public Integer getCurrentMinute() {
        return minute;
    }

    public Integer getCurrentSeconds() {
        return seconds;
    }

    public Integer getCurrentTenths() {
        return tenths;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable parcelable) {
        // The cast requires the Parcelable to be a TimePickerState as produced by
        // onSaveInstanceState. Hour and minute are restored through the setters, which update the
        // pickers and notify the listener.
        final TimePickerState state = (TimePickerState) parcelable;
        super.onRestoreInstanceState(state.getSuperState());
        setCurrentHour(state.getHour());
        setCurrentMinute(state.getMinute());
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The superclass state is wrapped so normal View restoration still runs, and hour and
        // minute are stored beside it.
        final Parcelable parcelable = super.onSaveInstanceState();
        return new TimePickerState(parcelable, hour, minute);
    }

    /**
     * The setters unbox Integer into int fields, so a null argument throws a NullPointerException.
     * Values are not range-checked here.
     */
    public void setCurrentHour(final Integer currentHour) {
        this.hour = currentHour;
        syncHourPicker();
    }

    public void setCurrentMinute(final Integer currentMinute) {
        this.minute = currentMinute;
        syncMinutePicker();
    }

    public void setCurrentSecond(final Integer currentSecond) {
        this.seconds = currentSecond;
        syncSecondsPicker();
    }
    public void setCurrentTenths(final Integer currentTenth) {
        this.tenths = currentTenth;
        syncTenthsPicker();
    }

    /**
     * This replaces the single listener. Setting null would make the next notification throw, so
     * pass a no-op listener to silence callbacks.
     */
    public void setOnTimeChangedListener(final OnTimeChangedListener onTimeChangedListener) {
        this.listener = onTimeChangedListener;
    }

    /**
     * Parcelable holder for hour and minute. CREATOR lets the framework rebuild it from a Parcel.
     */
    private static class TimePickerState extends BaseSavedState {
        public static final Creator<TimePickerState> CREATOR = new Creator<TimePickerState>() {

            @Override
            public TimePickerState createFromParcel(final Parcel parcel) {
                return new TimePickerState(parcel);
            }

            @Override
            public TimePickerState[] newArray(final int size) {
                return new TimePickerState[size];
            }
        };

        private final int hour;
        private final int minute;

        /**
         * Reads happen in the same order writeToParcel writes: super state, then hour, then
         * minute. Changing one order without the other would swap or corrupt the values.
         */
        private TimePickerState(final Parcel in) {
            super(in);
            hour = in.readInt();
            minute = in.readInt();
        }

        private TimePickerState(final Parcelable superState, final int hour, final int minute) {
            super(superState);
            this.hour = hour;
            this.minute = minute;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(hour);
            dest.writeInt(minute);
        }
    }
}
