/*
 * Static calendar helpers: month lengths with leap-year handling, localized month and weekday
 * names read from string-array resources through the application context, a formatted date-time
 * string, and truncation of a Calendar to midnight. Every name and length lookup wraps its index
 * with the same add-then-modulo step, so an index out of range in either direction lands on a
 * valid array slot. getDateTimeFormatted builds its text from getDayNameCut and getMonthNameSkl.
 */
package net.norridex.organizer.utils;

import java.util.Calendar;

import net.norridex.organizer.OrganizerApplication;
import net.norridex.organizer.R;

public class CalendarUtils {

    final private static int[] daysOfMonth =            {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    final private static int[] daysOfMonthLeapYear =    {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * The month is zero-based. The loop adds 12 until the value is non-negative and the modulo
     * folds larger values, so -1 gives 11 and 13 gives 1. The leap check always uses the year
     * exactly as passed.
     */
    public static int getDaysOfMonth(int when, int year) {
        while (when < 0) {
            when += 12;
        }
        when %= 12;
        return isLeapYear(year) ? daysOfMonthLeapYear[when] : daysOfMonth[when];
    }

    public static String getMonthName(int when) {
        while (when < 0) {
            when += 12;
        }
        when %= 12;
        String arr[] = OrganizerApplication.getContext().getResources().getStringArray(R.array.months);
        return arr[when];
    }

    public static String getMonthNameSkl(int when) {
        while (when < 0) {
            when += 12;
        }
        when %= 12;
        String arr[] = OrganizerApplication.getContext().getResources().getStringArray(R.array.months_sclon);
        return arr[when];
    }

    /**
     * The weekday index wraps over 7 the same way. The mapping in getDateTimeFormatted puts Monday
     * at index 0.
     */
    public static String getDayName(int when) {
        while (when < 0) {
            when += 7;
        }
        when %= 7;
        String arr[] = OrganizerApplication.getContext().getResources().getStringArray(R.array.weekdays);
        return arr[when];
    }

    public static String getDayNameCut(int when) {
        while (when < 0) {
            when += 7;
        }
        when %= 7;
        String arr[] = OrganizerApplication.getContext().getResources().getStringArray(R.array.weekdays_cut);
        return arr[when];
    }

    /**
     * Gregorian rule: multiples of 400 are leap years (2000), other century years are not (1900),
     * and otherwise divisibility by 4 decides (2024 yes, 2023 no).
     */
    public static boolean isLeapYear(int currentYear) {
        boolean result = true;
        if (currentYear % 400 != 0) {
            if (currentYear % 100 == 0) {
                result = false;
            } else if (currentYear % 4 != 0) {
                result = false;
            }
        }
        return result;
    }

    public static String getDateTimeFormatted(final long milis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milis);
        StringBuilder sb = new StringBuilder();

        // Calendar numbers Sunday as 1 and Monday as 2. Subtracting 2 puts Monday at index 0 and
        // Sunday at -1, which the wrap in getDayNameCut turns into 6.
        sb.append(getDayNameCut(c.get(Calendar.DAY_OF_WEEK) - 2));
        sb.append(", ");

        // Day, hour and minute are padded to two digits, so 5 becomes "05" and a time of 9:07
        // becomes "09:07".
        int day_tmp = c.get(Calendar.DAY_OF_MONTH);
        if (day_tmp < 10) {
            sb.append("0");
        }
        sb.append(day_tmp);
        sb.append(" ");

        sb.append(getMonthNameSkl(c.get(Calendar.MONTH)));
        sb.append(" ");
        sb.append(c.get(Calendar.YEAR));
        sb.append(", ");

        if (c.get(Calendar.HOUR_OF_DAY) < 10) {
            sb.append("0");
        }
        sb.append(c.get(Calendar.HOUR_OF_DAY));
        sb.append(":");
        if (c.get(Calendar.MINUTE) < 10) {
            sb.append("0");
        }
        sb.append(c.get(Calendar.MINUTE));

        return sb.toString();
    }

    /**
     * Changes and returns the very Calendar passed in, setting its time fields to midnight in its
     * own time zone. Any other holder of that object sees the change.
     */
    public static Calendar getStart(Calendar day) {
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 00, 00, 00);
        day.set(Calendar.MILLISECOND, 00);
        return day;
    }

}
