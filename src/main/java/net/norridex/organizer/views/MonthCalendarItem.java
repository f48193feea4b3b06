/*
 * One cell of the month grid. It inflates item_month and shows either a weekday name or a day
 * number, colors itself by month and today state, and stacks event icons. MonthView gives each
 * cell a start and an end time in millis. A tap selects the day through GUI using the end time. A
 * second tap on the same cell within GUI.CLICK_DELAY switches CalendarActivity to the "day" tab. A
 * long press opens EventAddActivity for the start time. Click state lives in GUI's static
 * clickTime and monthItemsClicked, which all cells share.
 */
package net.norridex.organizer.views;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

import net.norridex.organizer.R;
import net.norridex.organizer.activities.CalendarActivity;
import net.norridex.organizer.activities.EventAddActivity;
import net.norridex.organizer.models.EventObject;
import net.norridex.organizer.utils.CalendarUtils;
import net.norridex.organizer.utils.Consts;
import net.norridex.organizer.utils.GUI;

public class MonthCalendarItem extends RelativeLayout implements Consts, View.OnClickListener, View.OnLongClickListener {

    /**
     * Static, so every item shares the context passed to the most recently constructed item;
     * onLongClick starts the activity from it and casts it to FragmentActivity.
     */
    private static Context mContext;
    
    private LinearLayout mItemBg;
    private LinearLayout mItemEvents;
    private TextView mItemText;
    /**
     * Start is the cell day's midnight and finish is one millisecond before the next midnight,
     * both set by MonthView.createUI; onClick uses finish and onLongClick uses start.
     */
    private long mTimeStart;
    private long mTimeFinish;
    
    public MonthCalendarItem(Context context) {
        this(context, null);
    }
    
    public MonthCalendarItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.item_month, this, true);
        mItemBg = (LinearLayout)findViewById(R.id.item_month_bg);
        mItemEvents = (LinearLayout)findViewById(R.id.item_month_events);
        mItemText = (TextView)findViewById(R.id.item_month_text);
    }

    public void setListeners() {
        setOnClickListener(this);
        setOnLongClickListener(this);
    }
    
    /**
     * Used for header cells: name is the column index 0 to 6 passed to
     * CalendarUtils.getDayNameCut, and the inner background turns gray.
     */
    public void setItemTextName(int name){
        mItemText.setText(CalendarUtils.getDayNameCut(name));
        mItemBg.setBackgroundColor(getResources().getColor(R.color.gray));
    }

    public void setItemTextNumber(int number){
        mItemText.setText(""+number);
    }
    
    public void setItemTextGravity(int gravity){
        mItemText.setGravity(gravity);
    }
    
    /**
     * Background depends only on selected (white if selected, blue otherwise); text color depends
     * only on today (blue for today, white otherwise). This colors the outer cell, while
     * setItemThisMonth colors the inner mItemBg layer.
     */
    public void setItemColors(boolean selected, boolean today){
        int itemColor=0;
        int textColor=0;

        if(selected){
            itemColor=getResources().getColor(R.color.white);
            
            if(today){
                textColor=getResources().getColor(R.color.blue);
            } else
                textColor=getResources().getColor(R.color.white);
        } else {
            itemColor=getResources().getColor(R.color.blue);
            
            if(today){
                textColor=getResources().getColor(R.color.blue);
            } else
                textColor=getResources().getColor(R.color.white);
        }
        setBackgroundColor(itemColor);
        mItemText.setTextColor(textColor);
    }
    
    /**
     * Bold text on dark gray marks the header row and days of the shown month; normal text on
     * black marks leading and trailing days from adjacent months.
     */
    public void setItemThisMonth(Context context, boolean state){
        if(state){
            mItemText.setTextAppearance(context, R.style.boldText);
            mItemBg.setBackgroundColor(getResources().getColor(R.color.gray_dark));
        } else {
            mItemText.setTextAppearance(context, R.style.normalText);
            mItemBg.setBackgroundColor(getResources().getColor(R.color.black));
        }
    }
    
    /**
     * type, priority and progress index EVENT_ICONS in that order and must be in range. Each icon
     * gets zero height with weight 1, so the icons share the cell's height equally and are drawn
     * aligned to the start.
     */
    public void addItemEvent(Context context, int type, int priority, int progress) {
        ImageView iv = new ImageView(context);
        iv.setImageResource(EventObject.EVENT_ICONS[type][priority][progress]);
        iv.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        iv.setScaleType(ImageView.ScaleType.FIT_START);
        
        mItemEvents.addView(iv);
    }
    
    public void removeItemEvents() {
        mItemEvents.removeAllViews();
    }
    
    public String getItemText(){
        return mItemText.getText().toString();
    }
    
    public void setTimeStart(long ts){
        mTimeStart=ts;
    }
    
    public void setTimeFinish(long tf){
        mTimeFinish=tf;
    }
    
    public long getTimeStart(){
        return mTimeStart;
    }
    
    public long getTimeFinish(){
        return mTimeFinish;
    }

    @Override
    public void onClick(View v) {
        // Long.MAX_VALUE stands for "no earlier click", so a clickTime of 0 can never count as a
        // double click.
        long delta=Long.MAX_VALUE;
        
        if(GUI.monthItemsClicked!=null){
            if(GUI.monthItemsClicked.contains(this)){
                if(GUI.clickTime!=0)
                    delta=Calendar.getInstance().getTimeInMillis()-GUI.clickTime;
                // Second tap only for a cell already in monthItemsClicked and within CLICK_DELAY
                // ms of the shared clickTime; resetting clickTime makes a third tap start over.
                if(delta<GUI.CLICK_DELAY){
                    GUI.clickTime=0;
                    onDoubleClick();
                    return;
                }
            }
        }
        
        // Single tap: record the time for the next comparison, select the day by its end millis,
        // and remember this cell once.
        GUI.clickTime=Calendar.getInstance().getTimeInMillis();
        
        GUI.selectDay(getTimeFinish());

        if(!GUI.monthItemsClicked.contains(this)){
            GUI.monthItemsClicked.add(MonthCalendarItem.this);
        }
    }

    public boolean onDoubleClick(){
        CalendarActivity.mTabHost.setCurrentTabByTag("day");
        return true;
    }

    /**
     * Opens the add-event screen for this day's midnight with REQUEST_ADD. The click is
     * consumed, so onClick does not also run.
     */
    @Override
    public boolean onLongClick(View v) {
        Intent i=new Intent();
        i.setClass(mContext, EventAddActivity.class);
        i.putExtra("request_time", getTimeStart());
        ((FragmentActivity)mContext).startActivityForResult(i, REQUEST_ADD);
        return true;
    }

}
