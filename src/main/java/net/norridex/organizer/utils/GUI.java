/*
 * Holds app-wide static state for the calendar screens and keeps those screens in step after a
 * selection or a deletion. Week and month cell views sit in shared lists, and a second list for
 * each kind holds the cells currently highlighted for the selected day. selectDay recolors the
 * cells and refreshes the day list. Deletions remove rows through the content resolver;
 * updateViewsEvents then reloads all events, sorted by start time, with two background queries
 * whose results GuiAsyncQueryHandler spreads into the cells. Because all lists and the selected
 * day are static, every caller shares them.
 */
package net.norridex.organizer.utils;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.norridex.organizer.R;
import net.norridex.organizer.controllers.Tables;
import net.norridex.organizer.fragments.DayViewFragment;
import net.norridex.organizer.fragments.MainListFragment;
import net.norridex.organizer.views.MonthCalendarItem;
import net.norridex.organizer.views.WeekCalendarItem;

public class GUI {

	public static final long CLICK_DELAY = 500;

	public static int hashCode;

	public static long clickTime;

	public static List<WeekCalendarItem> weekItemsClicked = new ArrayList<WeekCalendarItem>();
	public static List<WeekCalendarItem> weekCalendarItems = new ArrayList<WeekCalendarItem>();

	public static List<MonthCalendarItem> monthItemsClicked = new ArrayList<MonthCalendarItem>();
	public static List<MonthCalendarItem> monthCalendarItems = new ArrayList<MonthCalendarItem>();

	/**
	 * A single shared instance: getSelectedDay truncates it in place and selectDay overwrites it.
	 */
	private static Calendar selectedDay = Calendar.getInstance();

	/**
	 * Returns the shared Calendar itself, first set to midnight, so changing the result changes
	 * the selection.
	 */
	public static Calendar getSelectedDay() {
		return CalendarUtils.getStart(selectedDay);
	}

	/**
	 * 
	 * @param day
	 *            - milisecond representation of day
	 */
	public static void selectDay(long day) {
		// DayViewFragment is handed the shared Calendar object.
		selectedDay.setTimeInMillis(day);

		DayViewFragment.refreshList(selectedDay);

		// Undoes the previous selection. Each previously highlighted week cell gets false as the
		// first flag, and the second flag is true when the cell's interval contains the current
		// time. The list is then emptied.
		if (weekItemsClicked != null) {
			for (WeekCalendarItem item : weekItemsClicked) {
				if (item.getTimeStart() <= Calendar.getInstance().getTimeInMillis()
						&& item.getTimeFinish() >= Calendar.getInstance().getTimeInMillis())
					item.setItemColors(false, true);
				else
					item.setItemColors(false, false);
			}
			weekItemsClicked.clear();
		}

		if (weekCalendarItems != null) {
			for (WeekCalendarItem item : weekCalendarItems) {
				// Both bounds are inclusive, so a time equal to a cell's start or finish selects
				// that cell. A selected cell is stored in weekItemsClicked so the next call can
				// reset it.
				if (item.getTimeStart() <= day && item.getTimeFinish() >= day) {
					if (item.getTimeStart() <= Calendar.getInstance().getTimeInMillis()
							&& item.getTimeFinish() >= Calendar.getInstance().getTimeInMillis())
						item.setItemColors(true, true);
					else
						item.setItemColors(true, false);
					weekItemsClicked.add(item);
				} else {
					if (item.getTimeStart() <= Calendar.getInstance().getTimeInMillis()
							&& item.getTimeFinish() >= Calendar.getInstance().getTimeInMillis())
						item.setItemColors(false, true);
					else
						item.setItemColors(false, false);
				}
			}
		}

		if (monthItemsClicked != null) {
			for (MonthCalendarItem item : monthItemsClicked) {
				if (item.getTimeStart() <= Calendar.getInstance().getTimeInMillis()
						&& item.getTimeFinish() >= Calendar.getInstance().getTimeInMillis())
					item.setItemColors(false, true);
				else
					item.setItemColors(false, false);
			}
			monthItemsClicked.clear();
		}

		// Month cells follow the same reset-then-select pattern as week cells.
		if (monthCalendarItems != null) {
			for (MonthCalendarItem item : monthCalendarItems) {
				if (item.getTimeStart() <= day && item.getTimeFinish() >= day) {
					if (item.getTimeStart() <= Calendar.getInstance().getTimeInMillis()
							&& item.getTimeFinish() >= Calendar.getInstance().getTimeInMillis())
						item.setItemColors(true, true);
					else
						item.setItemColors(true, false);
					monthItemsClicked.add(item);
				} else {
					if (item.getTimeStart() <= Calendar.getInstance().getTimeInMillis()
							&& item.getTimeFinish() >= Calendar.getInstance().getTimeInMillis())
						item.setItemColors(false, true);
					else
						item.setItemColors(false, false);
				}
			}
		}
	}

	/**
	 * Removes one event row by _id and its member rows by event_id, then reloads the views and
	 * shows a toast.
	 */
	public static void deleteEvent(Context context, int id) {
		context.getContentResolver().delete(Tables.Events.CONTENT_URI, "_id=" + id, null);
		context.getContentResolver().delete(Tables.Members.CONTENT_URI, "event_id=" + id, null);
		updateViewsEvents(context);
		Toast.makeText(context, context.getString(R.string.deleted), Toast.LENGTH_LONG).show();
	}

	/**
	 * Removes every event whose repeat_id matches, i.e. the whole repeat series, and their member
	 * rows.
	 */
	public static void deleteEvents(Context context, int id) {
		// Member rows are deleted first because the subquery finds their event ids by repeat_id in
		// the events table. Once those events are gone, the subquery would match nothing and the
		// member rows would remain.
		context.getContentResolver().delete(Tables.Members.CONTENT_URI, "event_id IN (SELECT _id FROM " + Tables.Events.TABLE_NAME + " WHERE repeat_id = ?)", new String[] { String.valueOf(id) });
		context.getContentResolver().delete(Tables.Events.CONTENT_URI, "repeat_id=" + id, null);
		updateViewsEvents(context);
		Toast.makeText(context, context.getString(R.string.deleted), Toast.LENGTH_LONG).show();
	}

	/**
	 * Both queries run in the background and finish later in onQueryComplete. selectDay and the
	 * main list refresh run right away, so cell colors change before the cells receive their
	 * reloaded events.
	 */
	public static void updateViewsEvents(Context context) {
		GuiAsyncQueryHandler.getInstance(context).startQuery(QUERY_UPDATE_WEEKS, null, Tables.Events.CONTENT_URI, null,
				null, null, "starttime");
		GuiAsyncQueryHandler.getInstance(context).startQuery(QUERY_UPDATE_MONTHS, null, Tables.Events.CONTENT_URI,
				null, null, null, "starttime");
		selectDay(selectedDay.getTimeInMillis());
		MainListFragment.refreshList();
	}

	private static final int QUERY_UPDATE_WEEKS = 1;
	private static final int QUERY_UPDATE_MONTHS = 2;

	private static class GuiAsyncQueryHandler extends AsyncQueryHandler {

		private static Context mContext;

		private static GuiAsyncQueryHandler instance;

		private GuiAsyncQueryHandler(ContentResolver cr) {
			super(cr);
		}

		/**
		 * The handler is created once, using the first caller's ContentResolver. Later calls only
		 * replace the stored context, which onQueryComplete passes to addItemEvent.
		 */
		public static GuiAsyncQueryHandler getInstance(Context context) {
			if (instance == null) {
				instance = new GuiAsyncQueryHandler(context.getContentResolver());
				mContext = context;
			}
			if (!mContext.equals(context)) {
				mContext = context;
			}
			return instance;
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
			switch (token) {
			case QUERY_UPDATE_WEEKS:
				// Each week cell is cleared, then given every event that overlaps its interval:
				// the event starts before the cell ends and ends after the cell starts. An event
				// from 9:00 to 11:00 lands in a cell from 10:00 to 12:00 but not in one starting
				// at 11:00.
				for (WeekCalendarItem item : weekCalendarItems) {
					item.removeItemEvents();
					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToPosition(i);
						if (cursor.getLong(cursor.getColumnIndex("starttime")) < item.getTimeFinish()
								&& cursor.getLong(cursor.getColumnIndex("endtime")) > item.getTimeStart()) {
							String title = cursor.getString(cursor.getColumnIndex("title"));
							long time = cursor.getLong(cursor.getColumnIndex("starttime"));
							int priority = cursor.getInt(cursor.getColumnIndex("priority"));
							item.addItemEvent(mContext, title, time, priority);
						}
					}
				}
				// The cursor is closed only after every cell has been scanned, because all cells
				// read the same rows.
				cursor.close();
				break;
			case QUERY_UPDATE_MONTHS:
				for (MonthCalendarItem item : monthCalendarItems) {
					item.removeItemEvents();
					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToPosition(i);
						if (cursor.getLong(cursor.getColumnIndex("starttime")) < item.getTimeFinish()
								&& cursor.getLong(cursor.getColumnIndex("endtime")) > item.getTimeStart()) {
							int type = cursor.getInt(cursor.getColumnIndex("type"));
							int priority = cursor.getInt(cursor.getColumnIndex("priority"));
							// The status is reduced modulo 4 before it reaches the cell, so a
							// stored 5 arrives as 1.
							int status = cursor.getInt(cursor.getColumnIndex("status")) % 4;
							item.addItemEvent(mContext, type, priority, status);
						}
					}

				}
				cursor.close();
				break;
			}

		}

	}
}
