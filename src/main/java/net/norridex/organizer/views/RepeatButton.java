/*
 * A button that opens a dialog for choosing how an event repeats and keeps the result in public
 * fields for the repeat type position, the interval and the count. The dialog view is inflated
 * once in the constructor and reused by each showRepeatDialog call. Spinner selections show or
 * hide the interval, end-mode, count and until-date widgets. Pressing OK parses the inputs and
 * derives the count from either the typed number or the until date. It then notifies the
 * registered DateTimeButton.OnDurationChangedListener and dismisses. refresh copies the fields
 * back into the widgets.
 */
package net.norridex.organizer.views;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.Calendar;

import net.norridex.organizer.R;

@SuppressLint("NewApi")
public class RepeatButton extends Button implements AdapterView.OnItemSelectedListener {
    private Dialog                                       mRepeatDialog;
    public int mRepeatType;
    public int mRepeatInterval;
    public int mRepeatCount;
    /**
     * Optional; notifyChange skips the call when it is null.
     */
    private DateTimeButton.OnDurationChangedListener mListener;

    private LayoutInflater                               inflater; 
    private ViewGroup                                    mRepeatDialogView;
    private Spinner repeat_dialog_type;
    private EditText repeat_interval;
    private Spinner repeat_dialog_before;
    private EditText repeat_repeats;
    private DatePicker repeat_until;
    private RelativeLayout repeat_dialog_layout_interval;
    private LinearLayout repeat_dialog_layout_before;
    
    public RepeatButton(Context context) {
        this(context, null);
    }

    public RepeatButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The dialog and its content are built once here and kept, so widget values persist
        // between openings of the dialog.
        mRepeatDialog=new Dialog(getContext());
        
        inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        mRepeatDialogView = (ViewGroup) inflater.inflate(R.layout.dialog_repeat, null);
        repeat_dialog_type = (Spinner)mRepeatDialogView.findViewById(R.id.repeat_dialog_type);
        repeat_interval = (EditText)mRepeatDialogView.findViewById(R.id.repeat_interval);
        repeat_dialog_before = (Spinner)mRepeatDialogView.findViewById(R.id.repeat_dialog_before);
        repeat_repeats = (EditText)mRepeatDialogView.findViewById(R.id.repeat_repeats);
        repeat_until = (DatePicker)mRepeatDialogView.findViewById(R.id.repeat_until);
        repeat_dialog_layout_interval=(RelativeLayout)mRepeatDialogView.findViewById(R.id.repeat_dialog_layout_interval);
        repeat_dialog_layout_before=(LinearLayout)mRepeatDialogView.findViewById(R.id.repeat_dialog_layout_before);
        
        // setCalendarViewShown exists only from API 11, hence the version check.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            repeat_until.setCalendarViewShown(false);
        
        repeat_dialog_type.setOnItemSelectedListener(this);
        repeat_dialog_before.setOnItemSelectedListener(this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showRepeatDialog();
            }
        });
    }
    
    /**
     * Pushes stored values back into the dialog; an interval or count of 0 or less leaves that
     * text field as it is.
     */
    public void refresh(){
        repeat_dialog_type.setSelection(mRepeatType);
        if(mRepeatInterval>0)
            repeat_interval.setText(String.valueOf(mRepeatInterval));
        if(mRepeatCount>0)
            repeat_repeats.setText(String.valueOf(mRepeatCount));
    }

    public void setOnChangeListener(DateTimeButton.OnDurationChangedListener listener) {
        mListener = listener;
    }

    private void notifyChange() {
        if (mListener != null)
            mListener.onDurationChangedNew(this);
    }

    private void showRepeatDialog() {        
        // Listeners are set again on each opening; the OK handler reads the widgets at click time.
        mRepeatDialogView.findViewById(R.id.repeat_dialog_ok).setOnClickListener(new OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                mRepeatType=repeat_dialog_type.getSelectedItemPosition();
                // An unparsable interval keeps 1 and writes 1 back to the field; a parsed value
                // below 1 is raised to 1.
                mRepeatInterval=1;
                try{
                    mRepeatInterval=Integer.parseInt(repeat_interval.getText().toString());
                    mRepeatInterval=Math.max(mRepeatInterval, 1);
                } catch(NumberFormatException e) {
                    Toast.makeText(getContext(), "Incorrect interval.", Toast.LENGTH_SHORT).show();
                    repeat_interval.setText(String.valueOf(mRepeatInterval));
                    e.printStackTrace();
                }

                // End mode position 0 takes a typed count, and position 1 derives the count from
                // the until date.
                switch(repeat_dialog_before.getSelectedItemPosition()){
                    case 0:
                        try{
                            // A bad count keeps the previous mRepeatCount and writes it back to
                            // the field; type 0 then forces a count of 1 regardless.
                            mRepeatCount=Integer.parseInt(repeat_repeats.getText().toString());
                        } catch(NumberFormatException e) {
                            Toast.makeText(getContext(), "Incorrect count.", Toast.LENGTH_SHORT).show();
                            repeat_repeats.setText(String.valueOf(mRepeatCount));
                            e.printStackTrace();
                        }
                        if(mRepeatType==0)
                            mRepeatCount=1;
                    break;
                    case 1:
                        Calendar c=Calendar.getInstance();
                        // Only year, month and day are set, so the until moment keeps the current
                        // time of day; time is the millis from now until then, never negative.
                        c.set(repeat_until.getYear(), repeat_until.getMonth(), repeat_until.getDayOfMonth());
                        long time=Math.max(c.getTimeInMillis()-Calendar.getInstance().getTimeInMillis(), 0);
                        int d;
                        // periods in milliseconds: day, week, 31-day month, 366-day year
                        switch(repeat_dialog_type.getSelectedItemPosition()){
                            case 0:
                                mRepeatCount=1;
                            break;
                            case 1:
                                // Periods until the date, rounded up, then divided by the interval
                                // and rounded up again, capped at 100. Example: 10 days with
                                // interval 3 gives ceil(10/3) = 4; a date not after now gives time
                                // 0 and a count of 0.
                                d=(int) Math.ceil(time/8.64E07F);
                                mRepeatCount=(int) Math.min(Math.ceil((float)d/mRepeatInterval), 100);
                            break;
                            case 2:
                                d=(int) Math.ceil(time/6.048E08F);
                                mRepeatCount=(int) Math.min(Math.ceil((float)d/mRepeatInterval), 100);
                            break;
                            case 3:
                                d=(int) Math.ceil(time/2.6784E09F);
                                mRepeatCount=(int) Math.min(Math.ceil((float)d/mRepeatInterval), 100);
                            break;
                            case 4:
                                d=(int) Math.ceil(time/3.16224E10F);
                                mRepeatCount=(int) Math.min(Math.ceil((float)d/mRepeatInterval), 100);
                            break;
                        }
                    break;
                }
                // The listener is told before the dialog closes; Cancel below closes without
                // touching the fields.
                notifyChange();
                mRepeatDialog.dismiss();
            }
        });
            
        mRepeatDialogView.findViewById(R.id.repeat_dialog_cancel).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mRepeatDialog.cancel();
            }
        });
        
        mRepeatDialog.setTitle(getContext().getString(R.string.repeat));
        mRepeatDialog.setContentView(mRepeatDialogView);
        mRepeatDialog.show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both spinners share this listener, so the parent's id tells which one changed.
        switch(parent.getId()){
            case R.id.repeat_dialog_type:
                switch(position){
                // Type 0 hides the interval and end-mode sections; types 1 to 4 show both.
                case 0:
                    repeat_dialog_layout_interval.setVisibility(View.GONE);
                    repeat_dialog_layout_before.setVisibility(View.GONE);
                break;
                case 1:
                    repeat_dialog_layout_interval.setVisibility(View.VISIBLE);
                    repeat_dialog_layout_before.setVisibility(View.VISIBLE);
                break;
                case 2:
                    repeat_dialog_layout_interval.setVisibility(View.VISIBLE);
                    repeat_dialog_layout_before.setVisibility(View.VISIBLE);
                break;
                case 3:
                    repeat_dialog_layout_interval.setVisibility(View.VISIBLE);
                    repeat_dialog_layout_before.setVisibility(View.VISIBLE);
                break;
                case 4:
                    repeat_dialog_layout_interval.setVisibility(View.VISIBLE);
                    repeat_dialog_layout_before.setVisibility(View.VISIBLE);
                break;
                }
            break;
            case R.id.repeat_dialog_before:
                switch(position){
                    // End mode 0 shows the count field and 1 shows the date picker; the other one
                    // is hidden.
                    case 0:
                        repeat_repeats.setVisibility(View.VISIBLE);
                        repeat_until.setVisibility(View.GONE);
                    break;
                    case 1:
                        repeat_repeats.setVisibility(View.GONE);
                        repeat_until.setVisibility(View.VISIBLE);
                    break;
                }
            break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
