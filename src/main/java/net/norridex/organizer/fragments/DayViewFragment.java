/*
 * Lists the events that overlap one selected day and offers buttons to step to the day before or
 * after. On each resume, refreshList takes GUI.getSelectedDay(), works out the day's bounds,
 * labels both buttons, broadcasts a text description of the day and starts an asynchronous events
 * query. When the query returns, onQueryComplete turns each row into an EventItem view and fills
 * the list. The views, context, day bounds and query handler are static, so refreshList can be
 * called from outside, but it does nothing until onCreateView has set the progress bar and the
 * list.
 */
package net.norridex.organizer.fragments;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.norridex.organizer.R;
import net.norridex.organizer.controllers.Tables;
import net.norridex.organizer.models.EventObject;
import net.norridex.organizer.utils.CalendarUtils;
import net.norridex.organizer.utils.Consts;
import net.norridex.organizer.utils.GUI;
import net.norridex.organizer.views.EventItem;

public class DayViewFragment extends SherlockFragment implements View.OnClickListener, Consts {

  /**
   * Static so the static refreshList can reach them; they stay null until onCreateView runs, which
   * is what refreshList checks first.
   */
  private static TextView	   fragment_day_list_empty;
  private static ListView	   fragment_day_list_events;
  private static ProgressBar fragment_day_list_progress;

  private static Button			 prevButton;

  private static Button			 nextButton;

  private static Context		 mContext;

  /**
   * Midnight of the days before and after the shown day, recomputed by each refreshList and read
   * by onClick.
   */
  private static Calendar		 nextDay;
  private static Calendar		 prevDay;

  /**
   * Query window: from midnight starting the shown day to midnight after it.
   */
  private static long				 mStartTime;
  private static long				 mEndTime;
  /**
   * Token passed to startQuery and matched in onQueryComplete.
   */
  private static final int	 QUERY_GET_EVENTS			= 1;

  /**
   * Replaced on each onCreateView; refreshList always uses the instance that was created last.
   */
  public static EventsAsyncQueryHandler mEventAsyncQueryHandler	= null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Kept for the static refreshList, which needs a context to send its broadcast; onCreate runs
    // before onCreateView, so it is set before any refresh.
    mContext = getSherlockActivity();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_day, container, false);

    prevButton = (Button) rootView.findViewById(R.id.fragment_day_prev);
    nextButton = (Button) rootView.findViewById(R.id.fragment_day_next);

    prevButton.setOnClickListener(this);
    nextButton.setOnClickListener(this);

    fragment_day_list_progress = (ProgressBar) rootView.findViewById(R.id.fragment_day_list_progress);
    fragment_day_list_events = (ListView) rootView.findViewById(R.id.fragment_day_list_events);
    fragment_day_list_empty = (TextView) rootView.findViewById(R.id.fragment_day_list_empty);

    // An inner class, so its callback uses this fragment instance to build the item views.
    mEventAsyncQueryHandler = new EventsAsyncQueryHandler(getSherlockActivity().getContentResolver());

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Reloads on each resume, so the list follows whichever day GUI currently holds as selected.
    refreshList(GUI.getSelectedDay());
  }

  public static void refreshList(Calendar day) {
    if (fragment_day_list_progress != null && fragment_day_list_events != null) {
      fragment_day_list_progress.setVisibility(View.VISIBLE);
      fragment_day_list_events.setVisibility(View.GONE);

      Intent intent = new Intent("BR_TAB");
      // Calendar.MONDAY is 2, so subtracting 2 turns Monday into index 0 for getDayName.
      Uri uri = Uri.parse(day.get(Calendar.DAY_OF_MONTH) + " " + CalendarUtils.getMonthNameSkl(day.get(Calendar.MONTH)) + " " + CalendarUtils.getDayName(day.get(Calendar.DAY_OF_WEEK) - 2));
      intent.setDataAndType(uri, "BR_TAB" + File.separator + "day");
      // The broadcast carries the action and type BR_TAB/day, with the day text as its data.
      mContext.sendBroadcast(intent);

      prevDay = Calendar.getInstance();
      // Calendar is lenient, so day-of-month minus 1 rolls over: for 1 March it yields the last
      // day of February at 00:00:00.
      prevDay.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) - 1, 0, 0, 0);
      // set() leaves the milliseconds from getInstance untouched, so they are cleared here to land
      // exactly on midnight.
      prevDay.set(Calendar.MILLISECOND, 0);
      nextDay = Calendar.getInstance();
      nextDay.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH) + 1, 0, 0, 0);
      nextDay.set(Calendar.MILLISECOND, 0);

      // one day in milliseconds after the start of the previous day
      mStartTime = prevDay.getTimeInMillis() + DateUtils.DAY_IN_MILLIS;
      // Example: for 10 June, prevDay is 9 June 00:00, so mStartTime is 10 June 00:00 and mEndTime
      // is 11 June 00:00, on days without a clock change.
      mEndTime = nextDay.getTimeInMillis();

      prevButton.setText(prevDay.get(Calendar.DAY_OF_MONTH) + " " + CalendarUtils.getMonthNameSkl(prevDay.get(Calendar.MONTH)));
      nextButton.setText(nextDay.get(Calendar.DAY_OF_MONTH) + " " + CalendarUtils.getMonthNameSkl(nextDay.get(Calendar.MONTH)));

      // An overlap test: an event from 23:00 on 9 June to 01:00 on 10 June is included, but one
      // ending exactly at 10 June 00:00 is not. Rows come back sorted by start time.
      mEventAsyncQueryHandler.startQuery(QUERY_GET_EVENTS, null, Tables.Events.CONTENT_URI, null, "starttime < " + mEndTime + " AND endtime > " + mStartTime, null, "starttime");
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.fragment_day_prev:
        // Uses the bounds from the last refreshList, so a click before any refresh finds prevDay
        // and nextDay still null.
        GUI.selectDay(prevDay.getTimeInMillis());
        break;
      case R.id.fragment_day_next:
        GUI.selectDay(nextDay.getTimeInMillis());
        break;
      default:
        break;
    }
  }

  /**
   * Each item is an EventItem view built in advance. getView returns it as is and ignores
   * convertView, and item ids are the positions.
   */
  private static class EventsAdapter extends BaseAdapter {
    private List<EventItem>	mEvents;

    public EventsAdapter(Context context, List<EventItem> events) {
      this.mEvents = events;
    }

    @Override
    public int getCount() {
      return mEvents.size();
    }

    @Override
    public EventItem getItem(int position) {
      return mEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      return mEvents.get(position);
    }
  }

  private class EventsAsyncQueryHandler extends AsyncQueryHandler {
    public EventsAsyncQueryHandler(ContentResolver cr) {
      super(cr);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
      super.onQueryComplete(token, cookie, cursor);
      switch (token) {
        case QUERY_GET_EVENTS:
          try {
            List<EventItem> events = new ArrayList<EventItem>();
            // Visits every row by position, rebuilding the event from named columns.
            for (int i = 0; i < cursor.getCount(); i++) {
              cursor.moveToPosition(i);

              EventObject event = new EventObject();
              event.mId = cursor.getInt(cursor.getColumnIndex("_id"));
              event.mType = cursor.getInt(cursor.getColumnIndex("type"));
              event.mTitle = cursor.getString(cursor.getColumnIndex("title"));
              event.mStartTime = cursor.getLong(cursor.getColumnIndex("starttime"));
              event.mEndTime = cursor.getLong(cursor.getColumnIndex("endtime"));
              event.mReminder = cursor.getInt(cursor.getColumnIndex("reminder"));
              event.mPlaceName = cursor.getString(cursor.getColumnIndex("placename"));
              event.mPlaceLat = cursor.getFloat(cursor.getColumnIndex("placelat"));
              event.mPlaceLng = cursor.getFloat(cursor.getColumnIndex("placelng"));
              event.mStatus = cursor.getInt(cursor.getColumnIndex("status"));
              event.mPriority = cursor.getInt(cursor.getColumnIndex("priority"));
              event.mCategory = cursor.getInt(cursor.getColumnIndex("category"));
              event.mComment = cursor.getString(cursor.getColumnIndex("comment"));
              event.mRepeatId = cursor.getInt(cursor.getColumnIndex("repeat_id"));
              event.mRepeatType = cursor.getInt(cursor.getColumnIndex("repeat_type"));
              event.mRepeatInterval = cursor.getInt(cursor.getColumnIndex("repeat_interval"));

              EventItem eventView = new EventItem(getSherlockActivity());
              eventView.setEvent(event);
              events.add(eventView);
            }
            // A new adapter replaces the previous one on each completed query.
            fragment_day_list_events.setAdapter(new EventsAdapter(getSherlockActivity(), events));

            if (events.size() > 0)
              fragment_day_list_empty.setVisibility(View.GONE);
            else
              fragment_day_list_empty.setVisibility(View.VISIBLE);

            // Skipped if any step above throws, which leaves the progress bar showing and the list
            // hidden.
            fragment_day_list_progress.setVisibility(View.GONE);
            fragment_day_list_events.setVisibility(View.VISIBLE);
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Closed after the try block, so the cursor is released whether or not the rows could be
          // read.
          cursor.close();
          break;
      }
    }
  }
}
