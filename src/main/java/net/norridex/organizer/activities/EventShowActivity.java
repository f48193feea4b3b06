/*
 * Shows one event, looked up by the "request_int" extra, with its member list. It lets the user
 * change the event's status, open its location on a map, edit it or delete it. onCreate only finds
 * the views. On each resume, onResume queries the event and its members through the content
 * provider, fills the views and attaches the status spinner listener. Edit and add results are
 * passed back to the caller as RESULT_OK, and deletions set that result before finishing, so the
 * screen that opened this one can refresh.
 */
package net.norridex.organizer.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import net.norridex.organizer.R;
import net.norridex.organizer.controllers.Tables;
import net.norridex.organizer.models.EventObject;
import net.norridex.organizer.models.MemberObject;
import net.norridex.organizer.utils.CalendarUtils;
import net.norridex.organizer.utils.Consts;
import net.norridex.organizer.utils.GUI;
import net.norridex.organizer.utils.NotificationUtils;

public class EventShowActivity extends SherlockFragmentActivity implements Consts {
	/**
	 * Stays null unless onResume finds a row for "request_int"; the display code and the map, edit
	 * and delete actions read it.
	 */
	private EventObject event = null;
	/**
	 * Holds a query over all events; it is closed before each reload and in onDestroy, so only one
	 * is open at a time.
	 */
	private Cursor eventsCursor;

	private Spinner event_show_status_select;
	private TextView event_show_type;
	private TextView event_show_title;
	private TextView event_show_starttime;
	private TextView event_show_endtime;
	private TextView event_show_duration;
	private TextView event_show_repeat;
	private TextView event_show_location;
	private TextView event_show_members;
	private TextView event_show_priority;
	private TextView event_show_category;
	private TextView event_show_comment;

	/**
	 * Last spinner position seen, or -1 before the first selection callback; it lets the listener
	 * tell the initial selection apart from a user change.
	 */
	private int mPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_blue);
		setContentView(R.layout.activity_event_show);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// find views
		event_show_status_select = (Spinner) findViewById(R.id.event_show_status_select);

		event_show_type = (TextView) findViewById(R.id.event_show_type);
		event_show_title = (TextView) findViewById(R.id.event_show_title);

		event_show_starttime = (TextView) findViewById(R.id.event_show_starttime);
		event_show_endtime = (TextView) findViewById(R.id.event_show_endtime);
		event_show_duration = (TextView) findViewById(R.id.event_show_duration);
		event_show_repeat = (TextView) findViewById(R.id.event_show_repeat);

		event_show_location = (TextView) findViewById(R.id.event_show_location);
		event_show_members = (TextView) findViewById(R.id.event_show_members);

		event_show_priority = (TextView) findViewById(R.id.event_show_priority);
		event_show_category = (TextView) findViewById(R.id.event_show_category);

		event_show_comment = (TextView) findViewById(R.id.event_show_comment);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// get intent data
		Intent intent = getIntent();
		Bundle extras = null;
		CursorLoader ql = null;
		Cursor cursor = null;

		if (intent != null) {
			extras = intent.getExtras();

			if (extras != null) {
				if (extras.containsKey("request_int")) {
					ql = new CursorLoader(this, Tables.Events.CONTENT_URI, null,
							"_id" + " = "
							+ extras.getInt("request_int"), null, null);
					// loadInBackground is called directly, so the query runs synchronously on the
					// calling thread before the views are filled.
					cursor = ql.loadInBackground();
					// moveToFirst returns false on an empty result, so the row count check below
					// decides whether the event exists.
					cursor.moveToFirst();

					if (cursor.getCount() > 0) {
						// read event
						event = new EventObject();
						event.mId = cursor.getInt(cursor
								.getColumnIndex("_id"));
						event.mType = cursor.getInt(cursor
								.getColumnIndex("type"));
						event.mTitle = cursor.getString(cursor
								.getColumnIndex("title"));
						event.mStartTime = cursor.getLong(cursor
								.getColumnIndex("starttime"));
						event.mEndTime = cursor.getLong(cursor
								.getColumnIndex("endtime"));
						event.mReminder = cursor.getLong(cursor
								.getColumnIndex("reminder"));
						event.mPlaceName = cursor
								.getString(cursor
										.getColumnIndex("placename"));
						event.mPlaceLat = cursor.getFloat(cursor
								.getColumnIndex("placelat"));
						event.mPlaceLng = cursor.getFloat(cursor
								.getColumnIndex("placelng"));
						event.mStatus = cursor.getInt(cursor
								.getColumnIndex("status"));
						event.mPriority = cursor.getInt(cursor
								.getColumnIndex("priority"));
						event.mCategory = cursor.getInt(cursor
								.getColumnIndex("category"));
						event.mComment = cursor
								.getString(cursor
										.getColumnIndex("comment"));
						event.mRepeatId = cursor
								.getInt(cursor
										.getColumnIndex("repeat_id"));
						event.mRepeatType = cursor
								.getInt(cursor
										.getColumnIndex("repeat_type"));
						event.mRepeatInterval = cursor
								.getInt(cursor
										.getColumnIndex("repeat_interval"));

						// The event cursor is closed before the same variable is reused for the
						// members query.
						cursor.close();

						// Members are linked by event_id, so this selects every member row of the
						// event just read.
						ql = new CursorLoader(
								this,
								Tables.Members.CONTENT_URI,
								null,
								"event_id" + " = "
										+ event.mId, null, null);
						cursor = ql.loadInBackground();

						event.mMembers = new ArrayList<MemberObject>();

						// Rows are read by position; zero rows leave mMembers as an empty list.
						for (int i = 0; i < cursor.getCount(); i++) {
							cursor.moveToPosition(i);

							MemberObject member = new MemberObject();

							member.mId = cursor.getInt(cursor.getColumnIndex("_id"));
							member.mEventId = cursor.getInt(cursor.getColumnIndex("event_id"));
							member.mName = cursor.getString(cursor.getColumnIndex("name"));
							member.mPhone = cursor.getString(cursor.getColumnIndex("phone"));

							event.mMembers.add(member);
						}

						cursor.close();

						// delete notify
						if (extras.containsKey("from_notify")) {
							// When the screen was opened from a notification, the notification for
							// this event id is removed.
							NotificationUtils n = NotificationUtils.getInstance(this);
							n.deleteNotification(extras.getInt("request_int"));
						}
					} else {
						Toast.makeText(this,
								getString(R.string.event_already_deleted),
								Toast.LENGTH_LONG).show();
						cursor.close();

						// A missing row means the event was deleted; returning right after finish
						// skips the display code below, which reads event fields.
						this.finish();
						return;
					}
				}
			}
		}

		// update ui
		ql = new CursorLoader(getApplicationContext(), Tables.Events.CONTENT_URI, null,
				null, null, null);
		// Closing the previous cursor stops each resume from leaving an extra cursor open.
		if (eventsCursor != null)
			eventsCursor.close();
		eventsCursor = ql.loadInBackground();

		// event info
		event_show_type.setText(EventObject.getTypeNameById(event.mType));
		// Everything from here on reads event, so it depends on the lookup above having found a
		// row.
		event_show_title.setText(event.mTitle);

		// event details
		event_show_starttime.setText(CalendarUtils
				.getDateTimeFormatted(event.mStartTime));
		event_show_endtime.setText(CalendarUtils
				.getDateTimeFormatted(event.mEndTime));
		// Duration is end minus start in milliseconds, turned into text by EventObject.
		event_show_duration.setText(EventObject
				.getDurationStringByTime(event.mEndTime - event.mStartTime));
		// mRepeatType, and below mPriority and mCategory, are used as indexes into string-array
		// resources, so each must be within its array's range.
		event_show_repeat.setText(getResources().getStringArray(
				R.array.repeat_types)[event.mRepeatType]);

		// event location
		event_show_location.setText(event.mPlaceName);

		// members
		String membersInfo = "";

		// Each member becomes one line: a member "Ann" with phone "555" gives "Ann (555)", and an
		// empty phone gives just "Ann".
		for (MemberObject member : event.mMembers) {
			membersInfo += member.mName;
			if (!member.mPhone.equals(""))
				membersInfo += " (" + member.mPhone + ")";
			membersInfo += "\n";
		}

		event_show_members.setText(membersInfo);

		// priority and category
		event_show_priority.setText(getResources().getStringArray(
				R.array.event_priorities)[event.mPriority]);
		event_show_category.setText(getResources().getStringArray(
				R.array.event_categories)[event.mCategory]);

		event_show_title.setText(event.mTitle);

		// The status names depend on the event type, so the spinner adapter is rebuilt on each
		// resume.
		ArrayAdapter<String> statusesAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				EventObject.getEventStatusesByType(event.mType));

		statusesAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		event_show_status_select.setAdapter(statusesAdapter);
		// Only the remainder of mStatus modulo 4 is the spinner index; for mStatus 9 the spinner
		// shows entry 1.
		event_show_status_select.setSelection(event.mStatus % 4);

		// select listener
		event_show_status_select
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View v,
											   int position, long id) {
						// The first callback, with mPosition still -1, only records the position,
						// so setting the selection does not write to the database; a position
						// equal to the last one is also ignored.
						if (mPosition != -1 && mPosition != position) {
							ContentValues values = new ContentValues();

							// Minus and modulo bind tighter than OR, so the status remainder
							// modulo 4 is dropped and the new position ORed in, leaving the higher
							// part intact. For mStatus 9 and position 2, 9 - 1 = 8 and 8 | 2 = 10.
							// Because 8 is a multiple of 4, this equals adding any position below
							// 4.
							values.put("status", event.mStatus
									- event.mStatus % 4 | position);

							// Only the status column changes, and the toast names the chosen entry
							// from the same type-based list.
							getContentResolver().update(
									Tables.Events.CONTENT_URI, values,
									"_id" + " = " + event.mId, null);

							Toast.makeText(
									EventShowActivity.this,
									getString(R.string.status_changed)
											+ " "
											+ EventObject
													.getEventStatusesByType(event.mType)[position],
									Toast.LENGTH_LONG).show();
						}

						mPosition = position;
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		// event comment
		event_show_comment.setText(event.mComment);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (eventsCursor != null) {
			eventsCursor.close();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_event_show, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		case R.id.menu_event_show_map:
			// Both coordinates must be non-zero; an event with a latitude or longitude of exactly
			// 0 is treated as having no location.
			if (event.mPlaceLat != 0 && event.mPlaceLng != 0) {
				Intent mapIntent = new Intent();
				mapIntent.setClass(getApplicationContext(),
						GeoEventActivity.class);

				mapIntent.putExtra("lat", event.mPlaceLat);
				mapIntent.putExtra("lng", event.mPlaceLng);
				mapIntent.putExtra("title", event.mTitle);
				mapIntent.putExtra("id", event.mId);
				mapIntent.putExtra("priority", event.mPriority);
				mapIntent.putExtra("edit", false);

				// REQUEST_MAP gets no case in onActivityResult beyond the calendar refresh.
				startActivityForResult(mapIntent, REQUEST_MAP);
			} else {
				Toast.makeText(this, getString(R.string.event_no_location),
						Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.menu_event_show_edit:
			Intent editIntent = new Intent();
			editIntent.setClass(getApplicationContext(), EventAddActivity.class);

			editIntent.putExtra("request_int", event.mId);

			// REQUEST_EDIT: onActivityResult passes RESULT_OK on to this activity's caller after
			// an edit.
			startActivityForResult(editIntent, REQUEST_EDIT);
			break;
		case R.id.menu_event_show_delete:
			AlertDialog.Builder ab = new AlertDialog.Builder(
					this);

			ab.setTitle(getString(R.string.delete) + "?");
			ab.setMessage(event.mTitle);
			ab.setIcon(R.drawable.ic_menu_delete);
			ab.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The result is set before deleting and finishing, so the caller sees
							// RESULT_OK and can refresh its views.
							setResult(Activity.RESULT_OK, new Intent());

							GUI.deleteEvent(EventShowActivity.this, event.mId);

							EventShowActivity.this.finish();
						}
					});
			// Delete all is offered only for repeating events (mRepeatType above 0), and it passes
			// the shared mRepeatId instead of the single event id.
			if (event.mRepeatType > 0)
				ab.setNeutralButton(getString(R.string.delete_all),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								setResult(Activity.RESULT_OK, new Intent());

								GUI.deleteEvents(EventShowActivity.this, event.mRepeatId);

								EventShowActivity.this.finish();
							}
						});
			ab.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
			ab.create();
			ab.show();
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Non-OK or data-less results skip both the result hand-off and the refresh.
		if (data != null && resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_ADD:
				Uri dataUri = Uri.parse(data.getStringExtra("result_uri")); // uri
				setResult(Activity.RESULT_OK, new Intent());
				break;
			case REQUEST_EDIT:
				int id = data.getIntExtra("result_int", 0); // id
				setResult(Activity.RESULT_OK, new Intent());
				break;
			default:
				break;
			}
			// update calendars
			GUI.updateViewsEvents(getApplicationContext());
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		// Logs the class name, taken from the default toString as the part before "@".
		FlurryAgent
				.logEvent(toString().substring(0, toString().indexOf("@")));
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
