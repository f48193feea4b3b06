/*
 * Lays out a week as four equal horizontal rows of two WeekCalendarItem cells, eight in all, and
 * fills them for the week that contains a given day. The constructor builds the cells once, gives
 * them fixed ids and adds each to GUI.weekCalendarItems. setDay, or createUI called directly, then
 * walks from that week's Monday through the following Monday. For each cell it decides whether the
 * date falls in the previous, current or next month, then sets its label, number, bold style,
 * today highlight and millisecond range.
 */
package net.norridex.organizer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Calendar;

import net.norridex.organizer.utils.CalendarUtils;
import net.norridex.organizer.utils.GUI;

public class WeekView extends LinearLayout {

    /**
     * The cells get ids BASE_DAY_ID to BASE_DAY_ID + 7, and createUI finds them by these ids, so
     * both loops must agree on the count of 8.
     */
    private static final int BASE_DAY_ID = 200001;
    private Context mContext;
    private Calendar mDay;
    private Calendar prevWeekDay;
    private Calendar nextWeekDay;
    private int currentMonth;
    private int nextMonth;
    private int prevMonth;
    private int currentYear;
    private int nextYear;
    private int prevYear;

    public Calendar getDay() {
        return mDay;
    }

    /**
     * Copies the day into a new Calendar at local midnight, so the caller's object is not kept and
     * the hour, minute, second and millisecond are zero before the grid is filled.
     */
    public void setDay(Calendar mDay) {
        this.mDay = Calendar.getInstance();
        this.mDay.set(mDay.get(Calendar.YEAR), mDay.get(Calendar.MONTH),
                mDay.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        this.mDay.set(Calendar.MILLISECOND, 0);
        createUI(this.mDay);
    }

    public WeekView(Context context) {
        this(context, null);
    }

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        LinearLayout.LayoutParams week_lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(week_lp);
        setOrientation(VERTICAL);
        // A weight sum of 4 with each row at weight 1 splits the height into four equal rows, and
        // each row's weight sum of 2 does the same for its two cells.
        setWeightSum(4f);

        WeekCalendarItem dayLayout = new WeekCalendarItem(context);
        LinearLayout.LayoutParams day_lp = new LinearLayout.LayoutParams(
                0, LayoutParams.MATCH_PARENT, 1);

        LinearLayout lineLayout = new LinearLayout(context);
        LinearLayout.LayoutParams line_lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, 0, 1);

        // Seven days plus one extra cell, two per row
        for (int i = 0; i < 8; i++) {
            if (i % 2 == 0) {
                lineLayout = new LinearLayout(context);
                lineLayout.setLayoutParams(line_lp);
                lineLayout.setOrientation(LinearLayout.HORIZONTAL);
                lineLayout.setWeightSum(2f);
                addView(lineLayout);
            }
            dayLayout = new WeekCalendarItem(context);
            dayLayout.setLayoutParams(day_lp);
            dayLayout.setId(BASE_DAY_ID + i);
            lineLayout.addView(dayLayout);
            // Each constructed WeekView adds its eight cells to this shared static list.
            GUI.weekCalendarItems.add(dayLayout);
        }
    }

    public void createUI(Calendar currentWeekDay) {
        this.mDay = currentWeekDay;
        currentMonth = currentWeekDay.get(Calendar.MONTH);
        currentYear = currentWeekDay.get(Calendar.YEAR);

        // The dates one week earlier and later are used only to get the neighboring month and
        // year; the cells run from at most 6 days before the given day to 7 days after it, so any
        // cell outside the current month lies in the month of one of these two dates.
        prevWeekDay = Calendar.getInstance();
        prevWeekDay.set(currentWeekDay.get(Calendar.YEAR),
                currentWeekDay.get(Calendar.MONTH),
                currentWeekDay.get(Calendar.DAY_OF_MONTH) - 7, 0, 0, 0);
        nextWeekDay = Calendar.getInstance();
        nextWeekDay.set(currentWeekDay.get(Calendar.YEAR),
                currentWeekDay.get(Calendar.MONTH),
                currentWeekDay.get(Calendar.DAY_OF_MONTH) + 7, 0, 0, 0);
        prevMonth = prevWeekDay.get(Calendar.MONTH);
        nextMonth = nextWeekDay.get(Calendar.MONTH);

        prevYear = prevWeekDay.get(Calendar.YEAR);
        nextYear = nextWeekDay.get(Calendar.YEAR);
        int prevDays = CalendarUtils
                .getDaysOfMonth(prevMonth, prevYear);
        int currDays = CalendarUtils
                .getDaysOfMonth(currentMonth, currentYear);

        // Day of month of the Monday of this week (may be <= 0)
        int currentDayNumber = currentWeekDay.get(Calendar.DAY_OF_MONTH)
                - (currentWeekDay.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        // dayIndex is the day of month in the current month, so it can be 0 or negative, or above
        // the month's length; e.g. Wednesday the 3rd has DAY_OF_WEEK 4, (4 + 5) % 7 = 2, so Monday
        // is 1, while Tuesday the 1st gives Monday 0.
        int dayIndex = currentDayNumber;
        for (int i = 0; i < 8; i++) {
            Calendar cal = Calendar.getInstance();
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            WeekCalendarItem dayLayout = ((WeekCalendarItem) findViewById(BASE_DAY_ID
                    + i));
            if (dayIndex <= 0) {
                // Previous month
                currentDayNumber = prevDays + dayIndex;
                dayLayout.setItemTextBold(mContext, false);
                // A non-positive index counts back from the previous month's end; with 31 days
                // there, index 0 gives the 31st and index -1 gives the 30th.
                cal.set(prevYear, prevMonth, currentDayNumber, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                dayLayout.setTimeStart(cal.getTimeInMillis());
                // Today is found by comparing day, month and year with a fresh Calendar; the cell
                // is always drawn as unselected.
                if (cal.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance()
                        .get(Calendar.DAY_OF_MONTH)
                        && cal.get(Calendar.MONTH) == Calendar.getInstance()
                        .get(Calendar.MONTH)
                        && cal.get(Calendar.YEAR) == Calendar.getInstance()
                        .get(Calendar.YEAR)) {
                    dayLayout.setItemColors(false, true);
                } else {
                    dayLayout.setItemColors(false, false);
                }
                // The finish is the next midnight minus 1 ms, e.g. 00:00:00.000 to 23:59:59.999,
                // and a day past the month's end rolls into the next month because Calendar is
                // lenient by default.
                cal.set(prevYear, prevMonth, currentDayNumber + 1, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                dayLayout.setTimeFinish(cal.getTimeInMillis() - 1);
            } else if (dayIndex <= currDays) {
                // Current month
                currentDayNumber = dayIndex;
                // Only days of the current month get the bold number.
                dayLayout.setItemTextBold(mContext, true);
                cal.set(currentYear, currentMonth, currentDayNumber, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                dayLayout.setTimeStart(cal.getTimeInMillis());
                if (cal.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance()
                        .get(Calendar.DAY_OF_MONTH)
                        && cal.get(Calendar.MONTH) == Calendar.getInstance()
                        .get(Calendar.MONTH)
                        && cal.get(Calendar.YEAR) == Calendar.getInstance()
                        .get(Calendar.YEAR)) {
                    dayLayout.setItemColors(false, true);
                } else {
                    dayLayout.setItemColors(false, false);
                }
                cal.set(currentYear, currentMonth, currentDayNumber + 1, 0, 0,
                        0);
                cal.set(Calendar.MILLISECOND, 0);
                dayLayout.setTimeFinish(cal.getTimeInMillis() - 1);
            } else {
                // Next month
                currentDayNumber = dayIndex - currDays;
                dayLayout.setItemTextBold(mContext, false);
                // An index past the month's end wraps into the next month; with 30 days, index 32
                // becomes day 2 of nextMonth.
                cal.set(nextYear, nextMonth, currentDayNumber, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                dayLayout.setTimeStart(cal.getTimeInMillis());
                if (cal.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance()
                        .get(Calendar.DAY_OF_MONTH)
                        && cal.get(Calendar.MONTH) == Calendar.getInstance()
                        .get(Calendar.MONTH)
                        && cal.get(Calendar.YEAR) == Calendar.getInstance()
                        .get(Calendar.YEAR)) {
                    dayLayout.setItemColors(false, true);
                } else {
                    dayLayout.setItemColors(false, false);
                }
                cal.set(nextYear, nextMonth, currentDayNumber + 1, 0, 0, 0);
                cal.set(Calendar.MILLISECOND, 0);
                dayLayout.setTimeFinish(cal.getTimeInMillis() - 1);
            }

            // The label comes from the cell position i, and the number is the day of month
            // resolved in the branch above.
            dayLayout.setDayLabelNumber(
                    CalendarUtils.getDayNameCut(i), currentDayNumber);
            dayIndex++;
        }
    }
}
