/*
 * Builds a fixed 7 by 7 grid of MonthCalendarItem cells and fills it for the month of a given day.
 * The constructor creates all 49 cells once, gives each an id from its row and column, and
 * registers each in GUI.monthCalendarItems. It attaches click listeners to every row except the
 * header. setDay normalizes the day to midnight and calls createUI, which finds the cells by those
 * ids. createUI writes day names in row 0 and, in rows 1 to 6, days from the previous, current and
 * next month, each with start and end millis. createUI relies on the constructor's cells existing.
 */
package net.norridex.organizer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

import java.util.Calendar;

import net.norridex.organizer.utils.CalendarUtils;
import net.norridex.organizer.utils.GUI;

public class MonthView extends LinearLayout {
    
    /**
     * Cell ids run from BASE_DAY_ID+1 at row 0, column 0 to BASE_DAY_ID+49 at row 6, column 6;
     * createUI recomputes the same formula to find each cell.
     */
    private static final int BASE_DAY_ID=300001;
    
    private Calendar mDay;
    private int currentYear;
    private int currentMonth;
    private int prevYear;
    private int prevMonth;
    /**
     * Day counts of the previous and the shown month, refreshed by each createUI call.
     */
    public  int prevDays;
    private int nextYear;
    private int nextMonth;
    public  int currDays;
    
    private Calendar nextMonthDay;
    private Calendar prevMonthDay;
    
    private Context mContext;
    
    public Calendar getDay() {
        return mDay;
    }

    /**
     * Copies only year, month and date onto a fresh Calendar at 00:00:00.000, so the caller's
     * Calendar object is not the one kept.
     */
    public void setDay(Calendar day) {
        mDay=Calendar.getInstance();
        mDay.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE), 0, 0, 0);
        mDay.set(Calendar.MILLISECOND, 0);
        createUI(mDay);
    }
    
    public MonthView(Context context) {
        this(context, null);
    }
    public MonthView(Context context, AttributeSet attrs) {
         super(context, attrs);
         
         mContext=context;
         
         LinearLayout.LayoutParams month_lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
         setLayoutParams(month_lp);
         setOrientation(VERTICAL);
         // Seven rows of weight 1 each: one header row plus six week rows.
         setWeightSum(7);
         
         new MonthCalendarItem(context);
         
         LinearLayout.LayoutParams day_lp=new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
         
         for(int j=0;j<7;j++){
            LinearLayout weekLayout=new LinearLayout(mContext);
            weekLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
            weekLayout.setOrientation(LinearLayout.HORIZONTAL);
            weekLayout.setWeightSum(7);
            for(int i=0;i<7;i++){  
                MonthCalendarItem dayLayout=new MonthCalendarItem(mContext);
                dayLayout.setLayoutParams(day_lp);
                dayLayout.setGravity(Gravity.CENTER);
                dayLayout.setId(BASE_DAY_ID+(j*7)+i+1);
                // Row 0 is the weekday header, so its cells get no click or long-click listeners
                // and get centered text.
                if(j!=0)
                    dayLayout.setListeners();
                else {
                    dayLayout.setItemTextGravity(Gravity.CENTER);
                }
                weekLayout.addView(dayLayout);
                
                GUI.monthCalendarItems.add(dayLayout);
            }                
            addView(weekLayout);
         }
    }
    
    public void createUI(Calendar day){

        mDay=day;
        currentMonth=mDay.get(Calendar.MONTH);
        currentYear=mDay.get(Calendar.YEAR);
        prevMonth=currentMonth-1;
        nextMonth=currentMonth+1;
        prevYear=currentYear;
        nextYear=currentYear;

        // Months wrap at the ends of the year: January's previous month is December of the year
        // before, and December's next month is January of the year after.
        if(currentMonth==0){
            prevMonth=11;
            prevYear--;
        } else if(currentMonth==11){
            nextMonth=0;
            nextYear++;
        }
        
        prevDays=CalendarUtils.getDaysOfMonth(prevMonth, prevYear);
        currDays=CalendarUtils.getDaysOfMonth(currentMonth, currentYear);
        
        prevMonthDay=Calendar.getInstance();
        prevMonthDay.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH)-1, day.get(Calendar.DATE), 0, 0, 0);
        nextMonthDay=Calendar.getInstance();
        nextMonthDay.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH)+1, day.get(Calendar.DATE), 0, 0, 0);

        Calendar firstMonthDay=Calendar.getInstance();
        firstMonthDay.setFirstDayOfWeek(Calendar.MONDAY);
        firstMonthDay.set(currentYear, currentMonth, 1);
        
        // Calendar numbers Sunday 1 to Saturday 7, so this counts the cells before day 1 in a
        // Monday-first week: Monday 0, Tuesday 1, up to Sunday 6. A month that starts on a Monday
        // gets 7 instead, so the first week row always holds previous-month days.
        int daysOfPrevMonth=(firstMonthDay.get(Calendar.DAY_OF_WEEK)+5)%7;

        if(daysOfPrevMonth==0)
            daysOfPrevMonth=7;
        
        // d counts only the date cells, the header row is skipped
        for(int d=0, j=0;j<7;j++){
            for(int i=0;i<7;i++){
                MonthCalendarItem dayLayout=(MonthCalendarItem)findViewById(BASE_DAY_ID+(j*7)+i+1);
                int dayNumber=0;
                if(j==0){
                    dayLayout.setItemThisMonth(mContext, true);
                    dayLayout.setItemTextName(i);
                } else {
                    Calendar curr=Calendar.getInstance();
                    curr.setFirstDayOfWeek(Calendar.MONDAY);
                    
                    // Leading cells count back from the previous month's end: with 2 leading cells
                    // and a 31-day previous month, d=0 gives 31-(2-0)+1 = 30 and d=1 gives 31.
                    if(d<daysOfPrevMonth){
                        dayNumber=prevDays-(daysOfPrevMonth-d)+1;

                        dayLayout.setItemThisMonth(mContext, false);
                        
                        curr.set(prevYear, prevMonth, dayNumber, 0, 0, 0);
                        curr.set(Calendar.MILLISECOND, 0);
                        dayLayout.setTimeStart(curr.getTimeInMillis());
                        
                        // The today check compares date, month and year with the current clock, so
                        // the highlighted cell follows the device date at the moment createUI
                        // runs.
                        if(curr.get(Calendar.DATE)==Calendar.getInstance().get(Calendar.DATE) && curr.get(Calendar.MONTH)==Calendar.getInstance().get(Calendar.MONTH) && curr.get(Calendar.YEAR)==Calendar.getInstance().get(Calendar.YEAR)){
                            dayLayout.setItemColors(false, true);
                        } else {
                            dayLayout.setItemColors(false, false);       
                        }
                        
                        // End is the next midnight minus 1 ms; a lenient Calendar rolls
                        // dayNumber+1 past the month's end into the next month, so the 31st ends 1
                        // ms before midnight of the 1st.
                        curr.set(prevYear, prevMonth, dayNumber+1, 0, 0, 0);
                        curr.set(Calendar.MILLISECOND, 0);
                        dayLayout.setTimeFinish(curr.getTimeInMillis()-1);
                    } else if(d<daysOfPrevMonth+currDays) {
                        // Current month: dayNumber runs 1 to currDays as d runs on from
                        // daysOfPrevMonth.
                        dayNumber=d-daysOfPrevMonth+1;

                        dayLayout.setItemThisMonth(mContext, true);
                        
                        curr.set(currentYear, currentMonth, dayNumber, 0, 0, 0);
                        curr.set(Calendar.MILLISECOND, 0);
                        dayLayout.setTimeStart(curr.getTimeInMillis());
                        
                        if(curr.get(Calendar.DATE)==Calendar.getInstance().get(Calendar.DATE) && curr.get(Calendar.MONTH)==Calendar.getInstance().get(Calendar.MONTH) && curr.get(Calendar.YEAR)==Calendar.getInstance().get(Calendar.YEAR)){
                            dayLayout.setItemColors(false, true);
                        } else {
                            dayLayout.setItemColors(false, false);       
                        }
                        
                        curr.set(currentYear, currentMonth, dayNumber+1, 0, 0, 0);
                        curr.set(Calendar.MILLISECOND, 0);
                        dayLayout.setTimeFinish(curr.getTimeInMillis()-1);
                    } else {
                        // Trailing cells fill the rest of the 42 date cells from day 1 of the next
                        // month; for example, 7 leading cells plus 31 days leave 4, numbered 1 to
                        // 4.
                        dayNumber=d-daysOfPrevMonth-currDays+1;
                        
                        dayLayout.setItemThisMonth(mContext, false);
                        
                        curr.set(nextYear, nextMonth, dayNumber, 0, 0, 0);
                        curr.set(Calendar.MILLISECOND, 0);
                        dayLayout.setTimeStart(curr.getTimeInMillis());
                        
                        if(curr.get(Calendar.DATE)==Calendar.getInstance().get(Calendar.DATE) && curr.get(Calendar.MONTH)==Calendar.getInstance().get(Calendar.MONTH) && curr.get(Calendar.YEAR)==Calendar.getInstance().get(Calendar.YEAR)){
                            dayLayout.setItemColors(false, true);
                        } else {
                            dayLayout.setItemColors(false, false);       
                        }
                        
                        curr.set(nextYear, nextMonth, dayNumber+1, 0, 0, 0);
                        curr.set(Calendar.MILLISECOND, 0);
                        dayLayout.setTimeFinish(curr.getTimeInMillis()-1);
                    }

                    dayLayout.setItemTextNumber(dayNumber);
                    d++;
                }
            }
         }
    }    
}
