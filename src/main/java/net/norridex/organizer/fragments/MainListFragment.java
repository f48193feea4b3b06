/*
 * Shows upcoming events: every event that has not yet ended and whose status is neither 1 nor 5,
 * sorted by start time, below a centred header. onResume calls the static refreshList, which shows
 * the progress bar and starts an asynchronous query. The handler's onQueryComplete turns each row
 * into an EventItem view, installs a new adapter, toggles the empty text and shows the list. The
 * views and the handler are static and set in onCreateView, so refreshList does nothing until the
 * progress bar and the list exist.
 */
package net.norridex.organizer.fragments;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.norridex.organizer.R;
import net.norridex.organizer.controllers.Tables;
import net.norridex.organizer.models.EventObject;
import net.norridex.organizer.views.EventItem;

public class MainListFragment extends SherlockFragment {
  private static TextView fragment_main_list_empty;
  private static ListView fragment_main_list_events;
  private static ProgressBar fragment_main_list_progress;

  private static final int QUERY_GET_EVENTS = 1;

  /**
   * Replaced on each onCreateView; refreshList uses the instance created last.
   */
  public static EventsAsyncQueryHandler mEventAsyncQueryHandler = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_main_list, container, false);

    fragment_main_list_progress = (ProgressBar) rootView.findViewById(R.id.fragment_main_list_progress);

    fragment_main_list_events = (ListView) rootView.findViewById(R.id.fragment_main_list_events);
    // Added before any adapter is set. The header takes list position 0, ahead of the adapter's
    // items.
    fragment_main_list_events.addHeaderView(getHeaderView());

    fragment_main_list_empty = (TextView) rootView.findViewById(R.id.fragment_main_list_empty);

    mEventAsyncQueryHandler = new EventsAsyncQueryHandler(getSherlockActivity().getContentResolver());

    return rootView;
  }

  /**
   * Builds the header in code as a centred white TextView in the medium text style.
   */
  private View getHeaderView() {
    TextView result = new TextView(getSherlockActivity());
    result.setText(getString(R.string.upcoming_events));
    result.setTextAppearance(getSherlockActivity(), android.R.style.TextAppearance_Medium);
    result.setTextColor(getResources().getColor(R.color.white));
    result.setGravity(Gravity.CENTER);
    return result;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Re-run on each resume, so events that have ended since the last query drop out.
    refreshList();
  }

  public static void refreshList() {
    if (fragment_main_list_progress != null && fragment_main_list_events != null) {
      fragment_main_list_progress.setVisibility(View.VISIBLE);
      fragment_main_list_events.setVisibility(View.GONE);

      // The current moment in milliseconds, used as the lower bound on end times.
      long start = Calendar.getInstance().getTimeInMillis();

      // Example: an event that started yesterday and ends tomorrow passes, because only its end
      // time is compared with now. Rows with status 1 or 5 are left out.
      mEventAsyncQueryHandler.startQuery(QUERY_GET_EVENTS, null, Tables.Events.CONTENT_URI, null, "endtime > " + start + " AND status <> 1 AND status <> 5", null, "starttime");
    }
  }

  /**
   * Holds prebuilt EventItem views. getView returns the stored view without reuse, and ids are
   * positions.
   */
  private static class EventsAdapter extends BaseAdapter {
    private List<EventItem> mEvents;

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
            // Walks the rows by position, copying each named column into a new EventObject.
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
            // Each completed query installs a new adapter. The header added in onCreateView stays
            // above the items.
            fragment_main_list_events.setAdapter(new EventsAdapter(getSherlockActivity(), events));

            if (events.size() > 0)
              fragment_main_list_empty.setVisibility(View.GONE);
            else
              fragment_main_list_empty.setVisibility(View.VISIBLE);

            // Not reached if reading the rows throws, so the progress bar stays up and the list
            // stays hidden.
            fragment_main_list_progress.setVisibility(View.GONE);
            fragment_main_list_events.setVisibility(View.VISIBLE);
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Closed after the try, whether the rows were read or an exception was printed.
          cursor.close();
          break;
      }
    }
  }
}
