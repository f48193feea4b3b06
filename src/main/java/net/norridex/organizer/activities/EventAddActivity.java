/*
 * Creates a new calendar event or edits a stored one, reading and writing rows through the Events
 * and Members content providers. onCreate checks the intent extras: "request_time" sets the start
 * time, and "request_int" loads that event and its members into ev, which switches the screen into
 * edit mode. With "from_notify" it also clears the event's notification and shows a status dialog.
 * The widget callbacks keep the m* fields and the start and end buttons consistent while the user
 * edits. The OK menu item then either inserts one row per repeat occurrence (when ev is null) or
 * updates the existing row and rewrites its members.
 */
package net.norridex.organizer.activities;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.norridex.organizer.R;
import net.norridex.organizer.controllers.LocationConverter;
import net.norridex.organizer.controllers.Tables;
import net.norridex.organizer.models.EventObject;
import net.norridex.organizer.models.MemberObject;
import net.norridex.organizer.utils.CalendarUtils;
import net.norridex.organizer.utils.Consts;
import net.norridex.organizer.utils.GUI;
import net.norridex.organizer.utils.NotificationUtils;
import net.norridex.organizer.views.DateTimeButton;
import net.norridex.organizer.views.MembersList;
import net.norridex.organizer.views.RepeatButton;

/**
 * The activity is its own listener for the map button, both checkboxes, the date-time and repeat
 * buttons and every spinner, and each callback dispatches on the view id.
 */
public class EventAddActivity extends SherlockFragmentActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
		DateTimeButton.OnDurationChangedListener, AdapterView.OnItemSelectedListener, Consts {

	private Spinner event_add_type_select;
	private EditText event_add_title;
	private DateTimeButton event_add_starttime;
	private Spinner event_add_duration_select;
	private CheckBox event_add_endtime_check;
	private DateTimeButton event_add_endtime;
	private CheckBox event_add_reminder_check;
	private Spinner event_add_reminder_select;
	private RepeatButton event_add_repeat;
	private EditText event_add_location_text;
	private ImageButton event_add_location_map;
	private MembersList event_add_members;
	private Spinner event_add_priority_select;
	private Spinner event_add_category_select;
	private EditText event_add_comment;

	/**
	 * mType, mPriority and mCategory are set straight from spinner positions in onItemSelected, so
	 * the order of each string-array resource must match the EventObject constant values stored in
	 * the database.
	 */
	private int mType;
	/**
	 * Index into EventObject.EVENT_DURATION_TIME for the preset durations; it also picks how the
	 * end time follows the start in onDurationChangedNew and onItemSelected.
	 */
	private int mDuration;
	/**
	 * Status without the value STATUS_CHANGED_4; only the edit save adds that value back.
	 */
	private int mStatus;
	private int mPriority;
	private int mCategory;
	/**
	 * mLat and mLng come from the map screen; a 0 in either one is treated as "no place" in
	 * onActivityResult.
	 */
	private float mLat;
	private float mLng;

	private ArrayAdapter<String> mTypesAdapter;
	private ArrayAdapter<String> mDurationsAdapter;
	private ArrayAdapter<String> mRemindersAdapter;
	private ArrayAdapter<String> mPrioritiesAdapter;
	private ArrayAdapter<String> mCategoriesAdapter;

	private LocationConverter mLocationConverter;

	/**
	 * In edit mode this is the same list object as ev.mMembers; saving reads the members from the
	 * MembersList view, not from this field.
	 */
	private List<MemberObject> mMembers;

	/**
	 * Decides add versus edit everywhere: null means a new event, non-null means the row loaded in
	 * onCreate.
	 */
	private EventObject ev = null;
	/**
	 * Starts as the current time, is replaced by "request_time" if present, and in edit mode ends
	 * up as the event's start.
	 */
	private Calendar cd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_blue);
		setContentView(R.layout.activity_event_add);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.cd = Calendar.getInstance();


		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				if (bundle.containsKey("request_time")) {
					long time = bundle.getLong("request_time");
					this.cd.setTimeInMillis(time);
				}

				// The id of the event row to edit; its presence is what switches the screen to
				// edit mode.
				if (bundle.containsKey("request_int")) {
					this.setTitle(getString(R.string.event_edit));

					int eventId = bundle.getInt("request_int");
					CursorLoader cursorLoader = new CursorLoader(this, Tables.Events.CONTENT_URI, null, "_id = " + eventId, null, null);
					// loadInBackground runs the query immediately on the calling thread and
					// returns the cursor.
					Cursor c = cursorLoader.loadInBackground();
					c.moveToFirst();
					// No row means the event no longer exists; returning here skips binding the
					// views, so none of the code below runs.
					if (c.getCount() <= 0) {
						// toast with result
						Toast toast = Toast.makeText(this, getString(R.string.event_already_deleted), Toast.LENGTH_LONG);
						toast.show();
						c.close();
						finish();
						return;
					}
					this.ev = new EventObject();
					this.ev.mId = c.getInt(c.getColumnIndex("_id"));
					this.ev.mType = c.getInt(c.getColumnIndex("type"));
					this.ev.mTitle = c.getString(c.getColumnIndex("title"));
					this.ev.mStartTime = c.getLong(c.getColumnIndex("starttime"));
					this.ev.mEndTime = c.getLong(c.getColumnIndex("endtime"));
					this.ev.mReminder = c.getLong(c.getColumnIndex("reminder"));
					this.ev.mPlaceName = c.getString(c.getColumnIndex("placename"));
					this.ev.mPlaceLat = c.getFloat(c.getColumnIndex("placelat"));
					this.ev.mPlaceLng = c.getFloat(c.getColumnIndex("placelng"));
					this.ev.mStatus = c.getInt(c.getColumnIndex("status"));
					this.ev.mPriority = c.getInt(c.getColumnIndex("priority"));
					this.ev.mCategory = c.getInt(c.getColumnIndex("category"));
					this.ev.mComment = c.getString(c.getColumnIndex("comment"));
					this.ev.mRepeatId = c.getInt(c.getColumnIndex("repeat_id"));
					this.ev.mRepeatType = c.getInt(c.getColumnIndex("repeat_type"));
					this.ev.mRepeatInterval = c.getInt(c.getColumnIndex("repeat_interval"));
					c.close();

					// Members are separate rows keyed by event_id; each one becomes a MemberObject
					// on ev.
					cursorLoader = new CursorLoader(this, Tables.Members.CONTENT_URI, null, "event_id = " + this.ev.mId, null, null);
					c = cursorLoader.loadInBackground();
					this.ev.mMembers = new ArrayList<MemberObject>();
					for (int i = 0; i < c.getCount(); i++) {
						c.moveToPosition(i);
						MemberObject m = new MemberObject();
						m.mId = c.getInt(c.getColumnIndex("_id"));
						m.mEventId = c.getInt(c.getColumnIndex("event_id"));
						m.mName = c.getString(c.getColumnIndex("name"));
						m.mPhone = c.getString(c.getColumnIndex("phone"));
						this.ev.mMembers.add(m);
					}
					c.close();

					// cd now holds the event start.
					cd.setTimeInMillis(this.ev.mStartTime);

					// The notification was keyed by the event id, so the same "request_int" value
					// removes it. The dialog opens on top of the edit form that the rest of
					// onCreate builds.
					if (bundle.containsKey("from_notify")) {
						NotificationUtils nUtils = NotificationUtils.getInstance(this);
						nUtils.deleteNotification(bundle.getInt("request_int"));
						callNotifyDialog(ev);
					}
				}
			}
		}

		event_add_type_select = (Spinner) findViewById(R.id.event_add_type_select);
		event_add_title = (EditText) findViewById(R.id.event_add_title);
		event_add_starttime = (DateTimeButton) findViewById(R.id.event_add_starttime);
		event_add_duration_select = (Spinner) findViewById(R.id.event_add_duration_select);
		event_add_endtime_check = (CheckBox) findViewById(R.id.event_add_endtime_check);
		event_add_endtime = (DateTimeButton) findViewById(R.id.event_add_endtime);
		event_add_reminder_check = (CheckBox) findViewById(R.id.event_add_reminder_check);
		event_add_reminder_select = (Spinner) findViewById(R.id.event_add_reminder_select);
		event_add_repeat = (RepeatButton) findViewById(R.id.event_add_repeat);
		event_add_location_text = (EditText) findViewById(R.id.event_add_location_text);
		event_add_location_map = (ImageButton) findViewById(R.id.event_add_location_map);
		event_add_members = (MembersList) findViewById(R.id.event_add_members);
		event_add_priority_select = (Spinner) findViewById(R.id.event_add_priority_select);
		event_add_category_select = (Spinner) findViewById(R.id.event_add_category_select);
		event_add_comment = (EditText) findViewById(R.id.event_add_comment);

		// Listeners are attached before the initial setSelection calls below, so onItemSelected
		// may also run for those first positions and apply the same rules to the end time and
		// checkboxes.
		event_add_location_map.setOnClickListener(this);
		event_add_endtime_check.setOnCheckedChangeListener(this);
		event_add_reminder_check.setOnCheckedChangeListener(this);
		event_add_starttime.setOnChangeListener(this);
		event_add_endtime.setOnChangeListener(this);
		event_add_repeat.setOnChangeListener(this);

		event_add_type_select.setOnItemSelectedListener(this);
		// Each spinner shows a string-array resource; its item position is the value kept in the
		// matching field.
		mTypesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.event_types));
		mTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		event_add_type_select.setAdapter(mTypesAdapter);

		event_add_duration_select.setOnItemSelectedListener(this);
		mDurationsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.event_durations));
		mDurationsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		event_add_duration_select.setAdapter(mDurationsAdapter);

		event_add_reminder_select.setOnItemSelectedListener(this);
		mRemindersAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.event_reminders));
		mRemindersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		event_add_reminder_select.setAdapter(mRemindersAdapter);

		event_add_priority_select.setOnItemSelectedListener(this);
		mPrioritiesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.event_priorities));
		mPrioritiesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		event_add_priority_select.setAdapter(mPrioritiesAdapter);

		event_add_category_select.setOnItemSelectedListener(this);
		mCategoriesAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.event_categories));
		mCategoriesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		event_add_category_select.setAdapter(mCategoriesAdapter);

		if (this.ev == null) {
			// Defaults for a new event. mLat and mLng set to 0 mean no place has been picked yet.
			mType = EventObject.TYPE_0_MEETING;
			mDuration = EventObject.DURATION_3_1HOUR;
			mLat = 0;
			mLng = 0;
			mStatus = EventObject.STATUS_2_ACTIVE;
			mPriority = EventObject.PRIORITY_1_MEDIUM;
			mCategory = EventObject.CATEGORY_0_WORK;
			mMembers = new ArrayList<MemberObject>();

			// A new event starts at the next whole hour. It ends one hour later,
			// matching the default duration DURATION_3_1HOUR.
			event_add_starttime.setMillisRoundToNextNearestHour(cd.getTimeInMillis());
			event_add_endtime.setMillisPlusAddTime(event_add_starttime.mTime, EventObject.EVENT_DURATION_TIME[mDuration]);
			// Entry 0 of repeat_types labels "no repeat", which is repeat type 0 in the save
			// switch.
			event_add_repeat.setText(getResources().getStringArray(R.array.repeat_types)[0]);
			event_add_type_select.setSelection(mType);
			event_add_duration_select.setSelection(mDuration);
			// REMINDER_DEFAULT is 15 minutes, the default reminder offset.
			event_add_reminder_select.setSelection(EventObject.getReminderIdByTime(EventObject.REMINDER_DEFAULT));// default 15 min
			event_add_priority_select.setSelection(mPriority);
			event_add_category_select.setSelection(mCategory);

			// The reminder starts switched on. The end button stays disabled, so the duration
			// spinner decides the end time until the end-time checkbox is ticked.
			event_add_reminder_check.setChecked(true);
			event_add_endtime.setEnabled(false);
		} else {
			mType = ev.mType;
			// A stored event keeps its exact start and end, so the duration is always custom.
			// Lines below tick the end-time checkbox and hide the duration spinner to match.
			mDuration = EventObject.DURATION_6_CUSTOM;
			mLat = ev.mPlaceLat;
			mLng = ev.mPlaceLng;
			// % 4 drops the value 4 from a stored status. For example, 6 loads as 2. Saving an
			// edit adds 4 back with | STATUS_CHANGED_4.
			mStatus = ev.mStatus % 4;
			mPriority = ev.mPriority;
			mCategory = ev.mCategory;
			mMembers = ev.mMembers;

			event_add_starttime.setMillis(ev.mStartTime);
			event_add_endtime.setMillis(ev.mEndTime);
			// The stored repeat type indexes the label array directly.
			event_add_repeat.setText(getResources().getStringArray(R.array.repeat_types)[ev.mRepeatType]);
			event_add_repeat.mRepeatType = ev.mRepeatType;
			event_add_repeat.mRepeatInterval = ev.mRepeatInterval;
			// Counts the rows that share this event's repeat_id and gives that number to the
			// repeat button as its count.
			CursorLoader cursorLoader = new CursorLoader(this, Tables.Events.CONTENT_URI, null, "repeat_id = " + ev.mRepeatId, null, null);
			Cursor c = cursorLoader.loadInBackground();
			event_add_repeat.mRepeatCount = c.getCount();
			c.close();
			event_add_repeat.refresh();

			event_add_type_select.setSelection(mType);// index of types
			event_add_duration_select.setSelection(mDuration);// index of durations
			// Long.MAX_VALUE is the "no reminder" mark that both save branches write when the
			// reminder checkbox is off.
			if (ev.mReminder == Long.MAX_VALUE) {
				event_add_reminder_check.setChecked(false);
				event_add_reminder_select.setEnabled(false);
			} else {
				event_add_reminder_check.setChecked(true);
				// The reminder is stored as an absolute time, so start minus reminder gives the
				// offset back. For example, a 10:00 start with a 9:45 reminder gives 15 minutes,
				// which getReminderIdByTime turns into a spinner position.
				event_add_reminder_select.setSelection(EventObject.getReminderIdByTime(event_add_starttime.mTime - ev.mReminder));
			}
			event_add_priority_select.setSelection(mPriority);
			event_add_category_select.setSelection(mCategory);
			event_add_title.setText(ev.mTitle);
			event_add_location_text.setText(ev.mPlaceName);
			event_add_comment.setText(ev.mComment);
			event_add_endtime_check.setChecked(true);
			event_add_duration_select.setVisibility(View.GONE);

			event_add_members.addMembers(mMembers);

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_event_add, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every handled or unhandled item returns true below, after the superclass has seen it.
		super.onOptionsItemSelected(item);

		switch(item.getItemId()){
			case android.R.id.home: {
				// CLEAR_TOP brings an existing MainActivity forward and drops the activities above
				// it instead of stacking a new copy.
				Intent i = new Intent(this, MainActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				break;
			}
			case R.id.menu_event_add_ok: {
				if (ev == null) {
					// MENU_ADD
					ev = new EventObject();

					ev.mType = mType;
					String title = event_add_title.getText().toString();
					// An empty title, or one made only of spaces, form feeds, line breaks, tabs or
					// backspaces, is replaced by the no_title string.
					if (title.matches("[ \f\n\r\t\b]*"))
						title = getString(R.string.no_title);
					ev.mTitle = title;
					ev.mStartTime = event_add_starttime.mTime;
					ev.mEndTime = event_add_endtime.mTime;
					if (event_add_reminder_check.isChecked())
						ev.mReminder = event_add_starttime.mTime - EventObject.EVENT_REMINDER_TIME[event_add_reminder_select.getSelectedItemPosition()];
					else
						ev.mReminder = Long.MAX_VALUE; // max
					ev.mPlaceName = event_add_location_text.getText().toString();
					ev.mPlaceLat = mLat;
					ev.mPlaceLng = mLng;
					ev.mStatus = mStatus;
					ev.mPriority = mPriority;
					ev.mCategory = mCategory;
					ev.mComment = event_add_comment.getText().toString();
					ev.mMembers = event_add_members.getMembers();

					ContentValues values = new ContentValues();
					values.put("type", ev.mType);
					values.put("title", ev.mTitle);
					values.put("placename", ev.mPlaceName);
					values.put("placelat", ev.mPlaceLat);
					values.put("placelng", ev.mPlaceLng);
					values.put("status", ev.mStatus);
					values.put("priority", ev.mPriority);
					values.put("category", ev.mCategory);
					values.put("comment", ev.mComment);

					if (event_add_repeat.mRepeatType > 0) {
						// A new series gets a repeat_id one above the largest in the table. For
						// example, if the largest existing id is 7, every row of this series is
						// saved with 8.
						CursorLoader cursorLoader = new CursorLoader(this, Tables.Events.CONTENT_URI, new String[] { "MAX(repeat_id) AS MAXID" }, null, null, null);
						Cursor c = cursorLoader.loadInBackground();
						c.moveToFirst();
						int index = c.getInt(c.getColumnIndex("MAXID"));
						c.close();
						values.put("repeat_id", index + 1);
						values.put("repeat_type", event_add_repeat.mRepeatType);
						values.put("repeat_interval", event_add_repeat.mRepeatInterval);
					} else {
						// Rows that do not repeat are saved with 0 in all three repeat columns.
						values.put("repeat_id", 0);
						values.put("repeat_type", 0);
						values.put("repeat_interval", 0);
					}

					// выполняется хотя бы один раз, даже без повторов
					int i = 0;
					// i is the occurrence offset in repeat units: it grows by the interval and
					// stops at count times interval. For example, weekly with interval 2 and count
					// 3 gives i = 0, 2, 4, which is three rows at weeks +0, +2 and +4. If count
					// times interval is 0 or less, only the first pass runs.
					do {

						// The calendars are rebuilt from the first occurrence on each pass, so
						// each offset counts from the original time and does not add up.
						Calendar starttime = Calendar.getInstance();
						starttime.setTimeInMillis(ev.mStartTime);
						Calendar endtime = Calendar.getInstance();
						endtime.setTimeInMillis(ev.mEndTime);
						Calendar reminder = Calendar.getInstance();
						reminder.setTimeInMillis(ev.mReminder);
						switch (event_add_repeat.mRepeatType) {
							case 0: // no repeat
								values.put("starttime", ev.mStartTime);
								values.put("endtime", ev.mEndTime);
								values.put("reminder", ev.mReminder);
								break;
							case EventObject.REPEAT_TYPE_DAILY: // every day
								// Calendar is lenient by default, so a field pushed past its range
								// rolls over. For example, day 365 plus 3 lands early in the next
								// year. The same holds for the year case below.
								starttime.set(Calendar.DAY_OF_YEAR, starttime.get(Calendar.DAY_OF_YEAR) + i);
								endtime.set(Calendar.DAY_OF_YEAR, endtime.get(Calendar.DAY_OF_YEAR) + i);
								// An unchecked reminder is left unshifted, so getTimeInMillis
								// returns the Long.MAX_VALUE it was set to, and every row keeps
								// the no-reminder mark.
								if (ev.mReminder != Long.MAX_VALUE)
									reminder.set(Calendar.DAY_OF_YEAR, reminder.get(Calendar.DAY_OF_YEAR) + i);
                                values.put("starttime", starttime.getTimeInMillis());
                                values.put("endtime", endtime.getTimeInMillis());
								values.put("reminder", reminder.getTimeInMillis());
								break;
							case EventObject.REPEAT_TYPE_WEEKLY: // every week
								starttime.add(Calendar.WEEK_OF_YEAR, i);
								endtime.add(Calendar.WEEK_OF_YEAR, i);
								if (ev.mReminder != Long.MAX_VALUE)
									reminder.add(Calendar.WEEK_OF_YEAR, i);
                                values.put("starttime", starttime.getTimeInMillis());
                                values.put("endtime", endtime.getTimeInMillis());
								values.put("reminder", reminder.getTimeInMillis());
								break;
							case EventObject.REPEAT_TYPE_MONTHLY: // every month
								// Calendar.add clamps the day to the target month, so a Jan 31
								// start becomes Feb 28 (or 29) for i = 1.
								starttime.add(Calendar.MONTH, i);
								endtime.add(Calendar.MONTH, i);
								if (ev.mReminder != Long.MAX_VALUE)
									reminder.add(Calendar.MONTH, i);
                                values.put("starttime", starttime.getTimeInMillis());
                                values.put("endtime", endtime.getTimeInMillis());
								values.put("reminder", reminder.getTimeInMillis());
								break;
							case EventObject.REPEAT_TYPE_YEARLY: // every year
								// With a lenient Calendar, setting a new year on Feb 29 gives Mar
								// 1 in a non-leap year.
								starttime.set(Calendar.YEAR, starttime.get(Calendar.YEAR) + i);
								endtime.set(Calendar.YEAR, endtime.get(Calendar.YEAR) + i);
								if (ev.mReminder != Long.MAX_VALUE)
									reminder.set(Calendar.YEAR, reminder.get(Calendar.YEAR) + i);
								values.put("starttime", starttime.getTimeInMillis());
								values.put("endtime", endtime.getTimeInMillis());
								values.put("reminder", reminder.getTimeInMillis());
								break;
						}

						// The returned Uri ends with the new row id. The result is replaced on
						// each pass, so the caller receives the Uri of the last inserted
						// occurrence.
						Uri uri = getContentResolver().insert(Tables.Events.CONTENT_URI, values);
						// возвращаем Uri созданного объекта
						Intent returnIntent = new Intent();
						returnIntent.putExtra("result_uri", uri.toString());
						setResult(RESULT_OK, returnIntent);

						for (MemberObject m : ev.mMembers) {
							ContentValues member = new ContentValues();
							// Id добавленной записи из Uri
							member.put("event_id", Integer.parseInt(uri.getLastPathSegment()));
							member.put("name", m.mName);
							member.put("phone", m.mPhone);
							getContentResolver().insert(Tables.Members.CONTENT_URI, member);
						}
						i += event_add_repeat.mRepeatInterval;
					} while (i < event_add_repeat.mRepeatCount * event_add_repeat.mRepeatInterval);
					finish();
				} else {
					// MENU_SET
					ev.mType = mType;
					String title = event_add_title.getText().toString();
					if (title.matches("[ \f\n\r\t\b]*"))
						title = getString(R.string.no_title);
					ev.mTitle = title;
					ev.mStartTime = event_add_starttime.mTime;
					ev.mEndTime = event_add_endtime.mTime;
					if (event_add_reminder_check.isChecked())
						ev.mReminder = event_add_starttime.mTime - EventObject.EVENT_REMINDER_TIME[event_add_reminder_select.getSelectedItemPosition()];
					else
						ev.mReminder = Long.MAX_VALUE; // max
					ev.mPlaceName = event_add_location_text.getText().toString();
					ev.mPlaceLat = mLat;
					ev.mPlaceLng = mLng;
					// Adding STATUS_CHANGED_4 marks the row as edited; onCreate removed it with %
					// 4 when loading.
					ev.mStatus = mStatus | EventObject.STATUS_CHANGED_4;
					ev.mPriority = mPriority;
					ev.mCategory = mCategory;
					ev.mComment = event_add_comment.getText().toString();
					ev.mMembers = event_add_members.getMembers();

					ContentValues values = new ContentValues();
					values.put("type", ev.mType);
					values.put("title", ev.mTitle);
					values.put("starttime", ev.mStartTime);
					values.put("endtime", ev.mEndTime);
					values.put("reminder", ev.mReminder);
					values.put("placename", ev.mPlaceName);
					values.put("placelat", ev.mPlaceLat);
					values.put("placelng", ev.mPlaceLng);
					values.put("status", ev.mStatus);
					values.put("priority", ev.mPriority);
					values.put("category", ev.mCategory);
					values.put("comment", ev.mComment);

					// The existing repeat_id keeps the row in its series. Only this one row is
					// updated; the other occurrences keep their old values.
					if (event_add_repeat.mRepeatType > 0) {
						values.put("repeat_id", ev.mRepeatId);
						values.put("repeat_type", event_add_repeat.mRepeatType);
						values.put("repeat_interval", event_add_repeat.mRepeatInterval);
					} else {
						values.put("repeat_id", 0);
						values.put("repeat_type", 0);
						values.put("repeat_interval", 0);
					}



					String where = "_id = " + ev.mId;
					// The number of updated rows goes back to the caller as "result_int".
					int result = getContentResolver().update(Tables.Events.CONTENT_URI, values, where, null);
					// возвращаем количество обновленных записей
					Intent returnIntent = new Intent();
					returnIntent.putExtra("result_int", result);
					setResult(RESULT_OK, returnIntent);

					// перезаписываем участников события
					where = "event_id = " + ev.mId;
					// Members are replaced rather than merged: every old row for the event is
					// deleted and the current list is inserted again. The values object is cleared
					// before being reused for each member.
					getContentResolver().delete(Tables.Members.CONTENT_URI, where, null);// удаляем прежних участников
					for (MemberObject m : ev.mMembers) {
						values.clear();
						values.put("event_id", ev.mId);
						values.put("name", m.mName);
						values.put("phone", m.mPhone);
						getContentResolver().insert(Tables.Members.CONTENT_URI, values);
					}

					finish();
				}
				break;
			}
			case R.id.menu_event_add_cancel: {
				// Cancel finishes without calling setResult.
				finish();
				break;
			}
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.event_add_location_map:
				// Opens the map screen with the current coordinates and priority, and with "edit"
				// set to true.
				Intent locationIntent = new Intent();
				locationIntent.setClass(getApplicationContext(), GeoEventActivity.class);
				locationIntent.putExtra("lat", mLat);
				locationIntent.putExtra("lng", mLng);
				locationIntent.putExtra("priority", mPriority);
				locationIntent.putExtra("edit", true);// Редактирование события
				// REQUEST_MAP is matched in onActivityResult to read back lat and lng.
				startActivityForResult(locationIntent, REQUEST_MAP);
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result without data, or whose code is not RESULT_OK, is ignored.
		if (data != null) {
			if (resultCode == RESULT_OK) {// Если выбрали значение то устанавливаем по нему текст
				switch (requestCode) {
					case REQUEST_MAP: // место на карте
						// A missing extra reads as 0, and a 0 in either coordinate clears the
						// place text, so that point counts as no location.
						mLat = data.getFloatExtra("lat", 0);
						mLng = data.getFloatExtra("lng", 0);
						if ((mLat == 0) || (mLng == 0)) {
							event_add_location_text.setText("");
						} else {
							// The converter gets the text field together with the coordinates and
							// is started to fill in the place name.
							mLocationConverter = new LocationConverter(event_add_location_text, mLat, mLng);
							mLocationConverter.start();
						}
						break;
					// Results for REQUEST_MEMBER carry a contact URI in getData.
					case REQUEST_MEMBER: // выбранный контакт
						Uri contactUri = data.getData();
						Cursor c = getContentResolver().query(contactUri, null, null, null, null);
						// The picked contact row supplies _id, display_name and has_phone_number;
						// the value "1" means the contact has phone rows to query.
						if (c.moveToFirst()) {
							String contactId = c.getString(c.getColumnIndex("_id"));
							String contactDisplayName = c.getString(c.getColumnIndexOrThrow("display_name"));
							String contactPhone = "";
							if (c.getString(c.getColumnIndex("has_phone_number")).equalsIgnoreCase("1")) {
								Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = " + contactId, null, null);
								// The loop overwrites contactPhone on every row, so for a contact
								// with several numbers the last row returned is kept.
								while (phones.moveToNext()) {
									contactPhone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								}
								phones.close();
							}
							// Hands the contact's name and phone to the members view.
							event_add_members.setText(GUI.hashCode, contactDisplayName, contactPhone);
						}
						c.close();
						break;
				}
			}
		}
	}

	@Override
	public void onDurationChangedNew(Button b) {
		switch (b.getId()) {
			case R.id.event_add_starttime:// Изменение при первом значении
				// While no explicit end time is chosen, the end follows the start according to the
				// duration spinner.
				if (!event_add_endtime_check.isChecked()) {
					// Если время окончания на датапикере не указано
					// Для быстрого добавления устанавливаем длительность события соответственно спинеру
					switch (mDuration) {
						case EventObject.DURATION_5_WHOLEDAY:// На весь день - конечное время равно концу дня начала
							Calendar day = Calendar.getInstance();
							day.setTimeInMillis(event_add_starttime.mTime);
							// For a whole-day event the end is set from the start of the day that
							// contains the start time.
							event_add_endtime.setMillisForEndDay(CalendarUtils.getStart(day).getTimeInMillis());
							break;
						case EventObject.DURATION_0_NO:
						case EventObject.DURATION_1_15MIN:
						case EventObject.DURATION_2_30MIN:
						case EventObject.DURATION_3_1HOUR:
						case EventObject.DURATION_4_2HOURS:
							event_add_endtime.setMillisPlusAddTime(event_add_starttime.mTime, EventObject.EVENT_DURATION_TIME[mDuration]);
							break;
						case EventObject.DURATION_6_CUSTOM:// Указанно время окончания
							// Устанавливаем конечное время равным начальному
							if (event_add_starttime.mTime > event_add_endtime.mTime)
								event_add_endtime.setMillis(event_add_starttime.mTime);
							event_add_endtime_check.setChecked(true);// Включаем чекбокс с конечнвым время
							event_add_duration_select.setVisibility(View.GONE);// Убираем спинер продолжительностью
							break;
					}
				} else {
					// Иначе, если начальное время больше конечного, сдвигаем конечное время
					if (event_add_starttime.mTime > event_add_endtime.mTime)
						event_add_endtime.setMillisPlusAddTime(event_add_starttime.mTime, EventObject.EVENT_DURATION_TIME[EventObject.DURATION_3_1HOUR]);
				}
				break;
			case R.id.event_add_endtime:// Изменение при втором значении
				// An end moved before the start pulls the start back to one hour
				// before the end.
				if (event_add_starttime.mTime > event_add_endtime.mTime) {
					event_add_starttime.setMillis(event_add_endtime.mTime);
					event_add_starttime
							.setMillisMinusAddTime(event_add_endtime.mTime, EventObject.EVENT_DURATION_TIME[EventObject.DURATION_3_1HOUR]);
				}
				break;
			case R.id.event_add_repeat:
				String[] repeatTypes = getResources().getStringArray(R.array.repeat_types);
				// Refreshes the repeat button label from its current repeat type.
				event_add_repeat.setText(repeatTypes[event_add_repeat.mRepeatType]);
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
			case R.id.event_add_endtime_check:
				// Ticking the checkbox enables the end button and hides the duration spinner;
				// unticking does the reverse. Exactly one of the two controls the end time at any
				// moment.
				if (isChecked) {
					event_add_endtime.setEnabled(true);
					event_add_duration_select.setEnabled(false);
					event_add_duration_select.setVisibility(View.GONE);// Убираем спинер продолжительностью
				} else {
					event_add_endtime.setEnabled(false);
					event_add_duration_select.setEnabled(true);
					event_add_duration_select.setVisibility(View.VISIBLE);// Показываем спинер продолжительностью
				}
				break;
			case R.id.event_add_reminder_check:
				if (isChecked) {
					event_add_reminder_select.setEnabled(true);
					// On re-enable, the edit mode restores the offset from the stored reminder,
					// while the add mode uses REMINDER_DEFAULT.
					if (ev != null) {
						event_add_reminder_select.setSelection(EventObject.getReminderIdByTime(event_add_starttime.mTime - ev.mReminder));
					} else {
						event_add_reminder_select.setSelection(EventObject.getReminderIdByTime(EventObject.REMINDER_DEFAULT));// default 15 min
					}
				} else {
					event_add_reminder_select.setEnabled(false);
					// Position 0 and the unchecked box go together: unticking selects 0 here, and
					// choosing 0 unticks the box in onItemSelected.
					event_add_reminder_select.setSelection(0);
				}
				break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		switch (parent.getId()) {
			case R.id.event_add_type_select:
				mType = pos;
				break;
			case R.id.event_add_duration_select:
				mDuration = pos;
				// The same end-time rules as in onDurationChangedNew, applied when a new duration
				// is picked; choosing custom switches the form to an explicit end.
				switch (mDuration) {
					case EventObject.DURATION_5_WHOLEDAY:// До конца дня - устанавливаем конечное время равным концу дня начала
						Calendar day = Calendar.getInstance();
						day.setTimeInMillis(event_add_starttime.mTime);
						event_add_endtime.setMillisForEndDay(CalendarUtils.getStart(day).getTimeInMillis());
						break;
					case EventObject.DURATION_0_NO:
					case EventObject.DURATION_1_15MIN:
					case EventObject.DURATION_2_30MIN:
					case EventObject.DURATION_3_1HOUR:
					case EventObject.DURATION_4_2HOURS:
						event_add_endtime.setMillisPlusAddTime(event_add_starttime.mTime, EventObject.EVENT_DURATION_TIME[mDuration]);
						break;
					case EventObject.DURATION_6_CUSTOM:// Указать время окончания
						event_add_endtime_check.setChecked(true);// Включаем чекбокс
						event_add_duration_select.setVisibility(View.GONE);// Убираем спинер продолжительностью
						break;
				}
				break;
			case R.id.event_add_reminder_select:
				// Choosing the first reminder entry switches the reminder off. That triggers
				// onCheckedChanged, which disables this spinner.
				if (pos == 0)
					event_add_reminder_check.setChecked(false);
				break;
			case R.id.event_add_priority_select:
				mPriority = pos;
				break;
			case R.id.event_add_category_select:
				mCategory = pos;
				break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

	private Dialog mNotifyDialog;
	/**
	 * The ev parameter shadows the field and is final so the button listeners can read its status
	 * and id. Each of the three buttons dismisses the dialog first.
	 */
	private void callNotifyDialog(final EventObject ev) {
		this.mNotifyDialog = new Dialog(this);
		mNotifyDialog.setTitle(ev.mTitle);
		LayoutInflater ltInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = ltInflater.inflate(R.layout.dialog_notify, null);
		// Отмена
		Button dialog_notify_cancel = (Button) view.findViewById(R.id.dialog_notify_cancel);
		// Закрыть
		Button dialog_notify_close = (Button) view.findViewById(R.id.dialog_notify_close);
		// Редактировать
		Button dialog_notify_edit = (Button) view.findViewById(R.id.dialog_notify_edit);

		dialog_notify_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNotifyDialog.dismiss();
				// оставляем в статусе только бит 4
				ContentValues values = new ContentValues();
				// For example, a status that contains STATUS_CHANGED_4 keeps only that value, and
				// every other status value is cleared.
				values.put("status", ev.mStatus & EventObject.STATUS_CHANGED_4);
				getContentResolver().update(Tables.Events.CONTENT_URI, values, "_id = " + ev.mId, null);
				// Finishing leaves the screen entirely, so the edit form behind the dialog is
				// discarded.
				finish();
			}
		});

		dialog_notify_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mNotifyDialog.dismiss();
				// оставляем в статусе бит 4 и выставляем бит 1
				ContentValues values = new ContentValues();
				// Marks the event completed while keeping the edited flag, then leaves the screen.
				values.put("status", (ev.mStatus & EventObject.STATUS_CHANGED_4) | EventObject.STATUS_1_COMPLETED);
				getContentResolver().update(Tables.Events.CONTENT_URI, values, "_id = " + ev.mId, null);
				finish();
			}
		});

		dialog_notify_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only dismisses the dialog, leaving the edit form that onCreate already filled
				// in.
				mNotifyDialog.dismiss();
				// событие уже открыто на редактирование в onCreate
			}
		});

		mNotifyDialog.setContentView(view);
		mNotifyDialog.show();

	}

    @Override
    public void onStart() {
        super.onStart();
        // The session starts in every onStart and ends in onStop, so the two calls stay paired
        // across the activity's visible lifetime.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        // Logs the part of toString() before the first "@", which for the default Object.toString
        // is the class name.
        FlurryAgent.logEvent(this.toString().substring(0, this.toString().indexOf("@")));
    }

    @Override
    public void onStop () {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
