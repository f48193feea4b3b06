/*
 * Combines a DatePicker and a TimePicker from one inflated layout into a single date-time value
 * held in mCalendar. Each picker change callback merges its fields into mCalendar and then tells
 * the one registered listener. setDateTimeMillis goes the other way: it loads a value into
 * mCalendar and pushes it out to both pickers. Seconds and milliseconds are not shown by either
 * picker, but they stay in mCalendar and so appear in getDateTimeMillis.
 */
package net.norridex.organizer.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

import net.norridex.organizer.R;

public class DateTimePicker extends LinearLayout implements DatePicker.OnDateChangedListener,
        TimePicker.OnTimeChangedListener {

    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Holds the combined value. It starts at construction time and is the only state read by
     * getDateTimeMillis and get.
     */
    private Calendar mCalendar;

    public DateTimePicker(Context context) {
        this(context, null);
    }

    public void setOnChangeNewListener(OnDurationChangedNewListener listener) {
        mNewListener = listener;
    }

    private void notifyChange() {
        if (mNewListener != null) {
            mNewListener.onDurationChangedNew(this);
        }
    }

    @SuppressLint("NewApi")
    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.datetime_layout, this, true);

        mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(System.currentTimeMillis());

        datePicker = (DatePicker) findViewById(R.id.datetime_dialog_date_picker);

        // setCalendarViewShown exists only from Honeycomb on, hence the version guard and the
        // NewApi suppression.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            datePicker.setCalendarViewShown(false);
        }

        // Registers this view as the date listener; without it, date changes would never reach
        // mCalendar.
        datePicker.init(mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH),
                this);

        timePicker = (TimePicker) findViewById(R.id.datetime_dialog_time_picker);
        timePicker.setOnTimeChangedListener(this);
    }

    public DateTimePicker(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    /**
     * monthOfYear is zero-based like Calendar.MONTH, so it goes in unchanged. Hour and minute are
     * read back from mCalendar so that only the date part changes.
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        mCalendar.set(year, monthOfYear, dayOfMonth, mCalendar.get(Calendar.HOUR_OF_DAY),
                mCalendar.get(Calendar.MINUTE));
        notifyChange();
    }

    /**
     * Replaces only hour and minute; the five-field set leaves seconds untouched.
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        mCalendar.set(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
        notifyChange();
    }

    public int get(int field) {
        return mCalendar.get(field);
    }

    /**
     * Writes only to the pickers, and mCalendar follows through their change callbacks. A field
     * that already matches produces no callback and so no change.
     */
    public void reset() {
        Calendar c = Calendar.getInstance();
        updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    public long getDateTimeMillis() {
        return mCalendar.getTimeInMillis();
    }

    /**
     * Sets mCalendar first so its seconds come from millis, then pushes date and time to the
     * pickers, whose callbacks write the same values back. For example, millis at 10:30:45 keeps
     * the 45 seconds in getDateTimeMillis.
     */
    public void setDateTimeMillis(long millis) {
        mCalendar.setTimeInMillis(millis);
        datePicker.updateDate(mCalendar.get(Calendar.YEAR),
                mCalendar.get(Calendar.MONTH),
                mCalendar.get(Calendar.DAY_OF_MONTH));
        updateTime(mCalendar.get(Calendar.HOUR_OF_DAY),
                mCalendar.get(Calendar.MINUTE));
    }

    public void setIs24HourView(boolean is24HourView) {
        timePicker.setIs24HourView(is24HourView);
    }

    public boolean is24HourView() {
        return timePicker.is24HourView();
    }

    public void updateDate(int year, int monthOfYear, int dayOfMonth) {

        datePicker.updateDate(year, monthOfYear, dayOfMonth);
    }

    public void updateTime(int currentHour, int currentMinute) {
        timePicker.setCurrentHour(currentHour);
        timePicker.setCurrentMinute(currentMinute);
    }

    /**
     * Single listener slot: setting another listener replaces it, and null silences notifications.
     */
    private OnDurationChangedNewListener mNewListener;

    public interface OnDurationChangedNewListener {

        void onDurationChangedNew(DateTimePicker button);
    }
}
