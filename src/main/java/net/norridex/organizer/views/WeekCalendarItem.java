/*
 * Shows one day cell of the week grid: it inflates item_week, displays a day label and number,
 * lists event names as colored single-line rows, and stores the millisecond range of its day set
 * by the owning grid. Taps work through shared GUI state. A tap on a cell already in
 * GUI.weekItemsClicked within GUI.CLICK_DELAY of the last recorded tap switches the host's tab to
 * "day". Any other tap selects the day by its finish time. A long press opens EventAddActivity for
 * a result, so the context given must be a FragmentActivity.
 */
package net.norridex.organizer.views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import net.norridex.organizer.R;
import net.norridex.organizer.activities.CalendarActivity;
import net.norridex.organizer.activities.EventAddActivity;
import net.norridex.organizer.utils.Consts;
import net.norridex.organizer.utils.GUI;

public class WeekCalendarItem extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener, Consts {

    private TextView mItemLabel;
    private TextView mItemNumber;
    private LinearLayout mItemEvents;

    private long mTimeStart;
    private long mTimeFinish;
    /**
     * Static, so every instance shares it and onLongClick uses the context of the most recently
     * constructed item.
     */
    private static Context mContext;


    public WeekCalendarItem(Context context) {
        this(context, null);
    }

    public WeekCalendarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.item_week, this, true);

        // The layout is inflated with attachToRoot true, so these child views are found under this
        // view itself.
        mItemLabel = (TextView) findViewById(R.id.item_week_label);
        mItemNumber = (TextView) findViewById(R.id.item_week_number);
        mItemEvents = (LinearLayout) findViewById(R.id.item_week_events);

        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    // Set week label and day number
    public void setDayLabelNumber(String dayLabel, int dayNumber) {
        mItemLabel.setText(dayLabel);
        mItemNumber.setText("" + dayNumber);
    }

    /**
     * The background is white when selected and blue otherwise, and the text is blue for the
     * current day and white otherwise; the text color goes to both label and number.
     */
    public void setItemColors(boolean selected, boolean currentDay) {
        int backgroundColor;
        int textColor;
        if (selected) {
            if (currentDay) {
                backgroundColor = getResources().getColor(R.color.white);
                textColor = getResources().getColor(R.color.blue);
            } else {
                backgroundColor = getResources().getColor(R.color.white);
                textColor = getResources().getColor(R.color.white);
            }
        } else {
            if (currentDay) {
                backgroundColor = getResources().getColor(R.color.blue);
                textColor = getResources().getColor(R.color.blue);
            } else {
                backgroundColor = getResources().getColor(R.color.blue);
                textColor = getResources().getColor(R.color.white);
            }
        }
        setBackgroundColor(backgroundColor);
        mItemLabel.setTextColor(textColor);
        mItemNumber.setTextColor(textColor);
    }

    /**
     * Only the day number changes style, and the label is left as it is.
     */
    public void setItemTextBold(Context context, boolean isEnable) {
        if (isEnable)
            mItemNumber.setTextAppearance(context, R.style.boldText);
        else
            mItemNumber.setTextAppearance(context, R.style.normalText);
    }

    public void addItemEvent(Context context, String eventName, long timeMark, int eventColor) {
        // Starts as a fully opaque ARGB value with zero RGB, so adding an RGB value keeps alpha at
        // 0xFF; for example, case 0 gives 0xFF000000 + 0x00FF6464 = 0xFFFF6464.
        int color = 0xFF000000;
        switch (eventColor) {
            case 0:
                color += 0x00FF6464;
                break;
            case 1:
                color += 0x006464FF;
                break;
            case 2:
                color += 0x00646464;
                break;
            default:
                // Math.random() times 0xFFFFFF lies in [0, 0xFFFFFF), so after the cast and the +1
                // the random RGB is between 1 and 0xFFFFFF and cannot carry into the alpha byte.
                color += (int) ((Math.random() * ((0x00ffffff - 1) + 1))) + 1;
                break;
        }
        TextView tv = new TextView(context);
        tv.setText(eventName);
        // Zero height with weight 1 makes every added event row take an equal share of the events
        // column's height.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1);
        tv.setLayoutParams(lp);
        tv.setSingleLine();
        tv.setTextColor(color);
        mItemEvents.addView(tv);
    }

    public void removeItemEvents() {
        mItemEvents.removeAllViews();
    }

    // Properties
    public String getItemLabel() {
        return mItemLabel.getText().toString();
    }

    public String getItemNumber() {
        return mItemNumber.getText().toString();
    }

    public void setTimeStart(long timeStart) {
        this.mTimeStart = timeStart;
    }

    public void setTimeFinish(long timeFinish) {
        this.mTimeFinish = timeFinish;
    }

    public long getTimeStart() {
        return mTimeStart;
    }

    public long getTimeFinish() {
        return mTimeFinish;
    }
    // Properties

    @Override
    public void onClick(View v) {
        long delta;
        if (GUI.weekItemsClicked != null) {
            if (GUI.weekItemsClicked.contains(this)) {
                // checks if this week item is 'double' clicked
                if (GUI.clickTime != 0) delta = Calendar.getInstance().getTimeInMillis() - GUI.clickTime;
                else delta = Long.MAX_VALUE;
                // A tap counts as a double tap only when the first check above passed and the gap
                // is under the delay; clickTime is then reset to 0, so a third quick tap starts
                // over.
                if (delta < GUI.CLICK_DELAY) {
                    GUI.clickTime = 0;
                    onDoubleClick();
                    return;
                }
            }
        }
        // Records this tap as the start of a possible double tap for whichever cell is tapped
        // next.
        GUI.clickTime = Calendar.getInstance().getTimeInMillis();
        GUI.selectDay(getTimeFinish());
        // The contains check keeps each cell in the list at most once.
        if (!GUI.weekItemsClicked.contains(this)) GUI.weekItemsClicked.add(this);
    }

    /**
     * The boolean result is not used by onClick.
     */
    public boolean onDoubleClick() {
        CalendarActivity.mTabHost.setCurrentTabByTag("day");
        return true;
    }

    @Override
    public boolean onLongClick(View v) {
        // Adding event
        Intent intent = new Intent();
        intent.setClass(mContext, EventAddActivity.class);
        // The new event defaults to midnight at the start of this cell's day. The result arrives
        // with REQUEST_ADD.
        intent.putExtra("request_time", getTimeStart());
        ((FragmentActivity) mContext).startActivityForResult(intent, REQUEST_ADD);
        return true;
    }
}
