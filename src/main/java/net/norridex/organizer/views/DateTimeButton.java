/*
 * Shows a chosen date and time as its own label and edits it through a dialog that holds a
 * DateTimePicker. The committed value lives in mTime. Clicking the button copies mTime into the
 * picker and opens the dialog, and the picker reports each change back so the dialog title follows
 * it. Only OK writes the picker value into mTime, updates the label and calls the registered
 * listener. The setMillis methods set mTime and the label directly and do not notify the listener.
 */
package net.norridex.organizer.views;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Calendar;

import net.norridex.organizer.R;
import net.norridex.organizer.utils.CalendarUtils;

public class DateTimeButton extends Button implements DateTimePicker.OnDurationChangedNewListener {

    private LayoutInflater inflater;

    private ViewGroup mDateTimeDialogView;
    private DateTimePicker mDateTime;
    private Dialog mDateTimeDialog;

    private OnDurationChangedListener mListener;

    /**
     * Committed time in epoch milliseconds. It changes only on OK or through a setMillis call, so
     * Cancel or Reset leave it as it was, and the next opening starts from it again.
     */
    public long mTime;

    public interface OnDurationChangedListener {

        void onDurationChangedNew(Button button);
    }

    public DateTimeButton(Context context) {
        this(context, null);
    }

    public DateTimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // A temporary picker reset to the current date and time supplies the starting value, so
        // mTime begins near the moment of construction. The label text is not set here.
        DateTimePicker mDateTimePicker = new DateTimePicker(getContext());
        mDateTimePicker.reset();

        mTime = mDateTimePicker.getDateTimeMillis();

        mDateTimeDialog = new Dialog(getContext());

        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The dialog content is inflated once and reused. Each showing attaches the button
        // handlers to this same view again.
        mDateTimeDialogView = (ViewGroup) inflater.inflate(R.layout.datetime_dialog, null);

        mDateTime = (DateTimePicker) mDateTimeDialogView
                .findViewById(R.id.datetime_dialog_datetime_picker);

        // Initialize
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimeDialog();
            }
        });
    }

    /**
     * Called by the picker on every date or time change while the dialog is open. Only the title
     * follows the change; the committed value waits for OK.
     */
    @Override
    public void onDurationChangedNew(DateTimePicker button) {
        mDateTimeDialog.setTitle(CalendarUtils.getDateTimeFormatted(mDateTime
                .getDateTimeMillis()));
    }

    public void setOnChangeListener(OnDurationChangedListener listener) {
        mListener = listener;
    }

    /**
     * Fires only from the OK handler, never from the setMillis methods.
     */
    private void notifyChange() {
        if (mListener != null) {
            mListener.onDurationChangedNew(this);
        }
    }

    private void showDateTimeDialog() {

        mDateTime.setIs24HourView(true);

        // Loading mTime here discards any uncommitted picker edits left from an earlier cancelled
        // opening.
        mDateTime.setDateTimeMillis(mTime);

        Button ok = ((Button) mDateTimeDialogView.findViewById(R.id.datetime_dialog_ok));

        ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Clearing focus first lets a picker field that is still being typed into commit
                // its value before the value is read.
                mDateTime.clearFocus();

                setText(CalendarUtils.getDateTimeFormatted(mDateTime.getDateTimeMillis()));

                mTime = mDateTime.getDateTimeMillis();

                notifyChange();
                mDateTimeDialog.dismiss();
            }
        });

        Button reset = ((Button) mDateTimeDialogView.findViewById(R.id.datetime_dialog_reset));

        reset.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Moves the picker to the current date and time; nothing is committed until OK.
                mDateTime.reset();
            }
        });

        Button cancel = ((Button) mDateTimeDialogView.findViewById(R.id.datetime_dialog_cancel));

        cancel.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                mDateTimeDialog.cancel();
            }
        });

        mDateTime.setOnChangeNewListener(this);

        mDateTimeDialog.setTitle(CalendarUtils.getDateTimeFormatted(mTime));
        mDateTimeDialog.setContentView(mDateTimeDialogView);
        mDateTimeDialog.show();
    }

    public void setMillis(long millis) {
        mTime = millis;
        setText(CalendarUtils.getDateTimeFormatted(mTime));
    }

    /**
     * Sets mTime to day start plus one hour past the current hour of the day, with minutes
     * dropped. At 14:35, hours becomes 15, giving daystarttime + 54,000,000 ms. At 23:xx it
     * becomes 24, which lands on the start of the next day.
     */
    public void setMillisRoundToNextNearestHour(long daystarttime) {
        int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        hours += 1;
        mTime = daystarttime + hours * 60 * 60 * 1000;

        setText(CalendarUtils.getDateTimeFormatted(mTime));
    }

    /**
     * Offsets millis by addtime, for example millis 1,000,000 and addtime 3,600,000 give
     * 4,600,000; the minus variant below subtracts instead.
     */
    public void setMillisPlusAddTime(long millis, long addtime) {
        mTime = millis + addtime;
        setText(CalendarUtils.getDateTimeFormatted(mTime));
    }

    public void setMillisMinusAddTime(long millis, long addtime) {
        mTime = millis - addtime;
        setText(CalendarUtils.getDateTimeFormatted(mTime));
    }

    public void setMillisForEndDay(long daystarttime) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(daystarttime);
        // Adds one day to the date and keeps the hour, minute and second of daystarttime. The
        // lenient Calendar rolls over month ends, so 31 January becomes 1 February.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) + 1);

        mTime = c.getTimeInMillis();

        setText(CalendarUtils.getDateTimeFormatted(mTime));
    }
}
