/*
 * Hosts the day, week and month calendar views as three tabs paged through a ViewPager, with a
 * TabsAdapter linking the tab host and the pager. Tab titles start empty. "BR_TAB" broadcasts fill
 * them in and shade the selected tab gray, and these are received only between onStart and onStop.
 * The action bar opens the main screen, a map screen, or the add-event screen for the currently
 * selected day. A successful result from that screen triggers GUI.updateViewsEvents.
 */
package net.norridex.organizer.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Calendar;

import net.norridex.organizer.R;
import net.norridex.organizer.controllers.TabsAdapter;
import net.norridex.organizer.fragments.DayViewFragment;
import net.norridex.organizer.fragments.MonthFragment;
import net.norridex.organizer.fragments.WeekFragment;
import net.norridex.organizer.utils.Consts;
import net.norridex.organizer.utils.GUI;

public class CalendarActivity extends SherlockFragmentActivity implements
		Consts {
	/**
	 * Static and public, so other code can reach the tab host of whichever instance last ran
	 * onCreate.
	 */
	public static TabHost mTabHost;
	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;
	private TabWidget mTabWidget;
	private View mTabViewDay;
	private View mTabViewWeek;
	private View mTabViewMonth;

	private ImageView mDayIcon;
	private ImageView mWeekIcon;
	private ImageView mMonthIcon;
	private TextView mDayText;
	private TextView mWeekText;
	private TextView mMonthText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_blue);
		setContentView(R.layout.activity_calendar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Today is selected before the pages are created, so the views and the add action start
		// from the current date.
		GUI.selectDay(Calendar.getInstance().getTimeInMillis());

		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mViewPager = (ViewPager) findViewById(R.id.calendar_pager);

		// A limit of 3 keeps all three pages alive at once; any page is at most two away from
		// another, so none is destroyed when swiping.
		mViewPager.setOffscreenPageLimit(3);

		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

		TabHost.TabSpec specDay = mTabHost.newTabSpec("day").setIndicator("");
		TabHost.TabSpec specWeek = mTabHost.newTabSpec("week").setIndicator("");
		TabHost.TabSpec specMonth = mTabHost.newTabSpec("month").setIndicator("");

		// Tabs are added in day, week, month order, which gives the child indexes 0, 1 and 2 read
		// back below.
		mTabsAdapter.addTab(specDay, DayViewFragment.class, null);
		mTabsAdapter.addTab(specWeek, WeekFragment.class, null);
		mTabsAdapter.addTab(specMonth, MonthFragment.class, null);

		// Get access to the tab indicator views
		mTabWidget = (TabWidget) mTabHost.findViewById(android.R.id.tabs);

		mTabViewDay = mTabWidget.getChildTabViewAt(0);
		mDayText = (TextView) mTabViewDay.findViewById(android.R.id.title);
		mTabViewWeek = mTabWidget.getChildTabViewAt(1);
		mWeekText = (TextView) mTabViewWeek.findViewById(android.R.id.title);
		mTabViewMonth = mTabWidget.getChildTabViewAt(2);
		mMonthText = (TextView) mTabViewMonth.findViewById(android.R.id.title);

		mDayIcon = (ImageView) mTabViewDay.findViewById(android.R.id.icon);
		mDayIcon.setImageResource(R.drawable.ic_menu_day);
		mWeekIcon = (ImageView) mTabViewWeek.findViewById(android.R.id.icon);
		mWeekIcon.setImageResource(R.drawable.ic_menu_week);
		mMonthIcon = (ImageView) mTabViewMonth.findViewById(android.R.id.icon);
		mMonthIcon.setImageResource(R.drawable.ic_menu_month);

		// The day tab starts highlighted, matching the first page the pager shows.
		mTabViewDay.setBackgroundColor(getResources().getColor(R.color.gray));
		mTabViewWeek.setBackgroundColor(getResources().getColor(R.color.black));
		mTabViewMonth
				.setBackgroundColor(getResources().getColor(R.color.black));
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		// Stores the current tab tag, for example "week", under the key "tab".
		state.putString("tab", mTabHost.getCurrentTabTag());
	}

	@Override
	protected void onStart() {
		// Matches action "BR_TAB" with any "BR_TAB/..." type; registering here and unregistering
		// in onStop means tab updates arrive only while the activity is visible.
		registerReceiver(mTabTextReceiver, IntentFilter.create("BR_TAB",
				"BR_TAB" + File.separator + "*"));
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		// The event name is the class name cut from the default toString at "@":
		// "net.norridex.organizer.activities.CalendarActivity@41a2" becomes
		// "net.norridex.organizer.activities.CalendarActivity".
		FlurryAgent
				.logEvent(toString().substring(0, toString().indexOf("@")));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
		unregisterReceiver(mTabTextReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_calendar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case android.R.id.home:
			// CLEAR_TOP brings back an existing MainActivity and closes the activities above it
			// instead of stacking a new one.
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.menu_calendar_map:
			startActivity(new Intent(getApplicationContext(), GeoActivity.class));
			break;
		case R.id.menu_calendar_add:
			Intent addIntent = new Intent();
			addIntent.setClass(this, EventAddActivity.class);
			// The add screen receives the selected day as epoch milliseconds; REQUEST_ADD routes
			// its result to onActivityResult below.
			addIntent.putExtra("request_time", GUI.getSelectedDay()
					.getTimeInMillis());

			startActivityForResult(addIntent, REQUEST_ADD);
			break;
		default:
			break;
		}

		// Reports every item as handled, including unknown ones.
		return true;
	}

	// Updates the tab titles and highlights the selected tab
	private BroadcastReceiver mTabTextReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The intent's data URI, as a string, becomes the title text for the day, week or
			// month tab named by the type's subtype.
			String data = intent.getData().toString();
			String type = intent.getType();

			if (type.equals("BR_TAB" + File.separator + "day")) {
				mDayText.setText(data);
			} else if (type.equals("BR_TAB" + File.separator + "week")) {
				mWeekText.setText(data);
			} else if (type.equals("BR_TAB" + File.separator + "month")) {
				mMonthText.setText(data);
			} else if (type.equals("BR_TAB" + File.separator + "BR_TAB_COLOR")) {
				if (data.equals("day")) {
					mTabViewDay.setBackgroundColor(getResources().getColor(
							R.color.gray));
					mTabViewWeek.setBackgroundColor(getResources().getColor(
							R.color.black));
					mTabViewMonth.setBackgroundColor(getResources().getColor(
							R.color.black));
				} else if (data.equals("week")) {
					mTabViewDay.setBackgroundColor(getResources().getColor(
							R.color.black));
					mTabViewWeek.setBackgroundColor(getResources().getColor(
							R.color.gray));
					mTabViewMonth.setBackgroundColor(getResources().getColor(
							R.color.black));
				} else if (data.equals("month")) {
					mTabViewDay.setBackgroundColor(getResources().getColor(
							R.color.black));
					mTabViewWeek.setBackgroundColor(getResources().getColor(
							R.color.black));
					mTabViewMonth.setBackgroundColor(getResources().getColor(
							R.color.gray));
				}
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK reply with data triggers the refresh; cancelled or empty results leave
		// the views as they are.
		if (data != null && resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_ADD:
				Uri dataUri = Uri.parse(data.getStringExtra("result_uri")); // uri
				break;
			case REQUEST_EDIT:
				int id = data.getIntExtra("result_int", 0); // id
				break;
			default:
				break;
			}
			// update calendars
			GUI.updateViewsEvents(getApplicationContext());
		}
	}
}
