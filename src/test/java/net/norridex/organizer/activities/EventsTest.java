/*
 * Robolectric tests that drive the organizer's event screens end to end: adding from the main
 * menu, repeats, members, places, the show screen, editing, list row gestures, reminders and the
 * service's timer. Each test builds activities with Robolectric and acts through their views, menu
 * items and dialogs, then reads the stored rows back through the content resolver. Seeding helpers
 * write events and members straight into the provider, so a screen opens on known data. When one
 * screen starts another, the next activity is built from the intent the shadow recorded, so extras
 * such as "request_int" and "result_uri" carry the event id between steps.
 */
package net.norridex.organizer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.norridex.organizer.AppTestCase;
import net.norridex.organizer.FakeContacts;
import net.norridex.organizer.OrganizerApplication;
import net.norridex.organizer.R;
import net.norridex.organizer.controllers.Tables;
import net.norridex.organizer.service.OrganizerService;
import net.norridex.organizer.utils.CalendarUtils;
import net.norridex.organizer.views.DateTimeButton;
import net.norridex.organizer.views.EventItem;
import net.norridex.organizer.views.MembersList;
import net.norridex.organizer.views.RepeatButton;

/**
 * Status numbers asserted below: a new event stores 2, and editing it stores 6. Choosing
 * "Состоялась" on a 6 gives 5. The notify dialog's close gives 1 and its cancel turns 6 into 4.
 * The timer moves a past meeting from 2 to 0 and an overdue task from 6 to 4. The value 4 stays
 * set through each of these later changes.
 */
public class EventsTest extends AppTestCase {

	/**
	 * The idle lets the spinner's selection listener run, so effects such as a new end time or a
	 * written status are in place before the caller looks.
	 */
	private static void select(Activity activity, int spinnerId, int position) {
		((Spinner) activity.findViewById(spinnerId)).setSelection(position);
		idle();
	}

	private static void type(Activity activity, int editId, String text) {
		((EditText) activity.findViewById(editId)).setText(text);
	}

	@Test
	public void addFromTheMainMenuStoresTheMeetingAndListsIt() throws Exception {
		// The menu's add item starts the add screen for a result, so the request is kept and can
		// later be handed back to main with receiveResult.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(main.get()).clickMenuItem(R.id.menu_main_add);
		IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
		EventAddActivity add = Robolectric.buildActivity(EventAddActivity.class, request.intent).setup().get();

		// Start and end are two hours apart on the same dayAt offset, so the stored endtime can be
		// checked against the second picked value.
		Calendar start = dayAt(1, 10, 30);
		Calendar end = dayAt(1, 12, 30);
		select(add, R.id.event_add_type_select, 0);
		type(add, R.id.event_add_title, "Встреча с клиентом");
		pickDateTime((DateTimeButton) add.findViewById(R.id.event_add_starttime), start);
		((CheckBox) add.findViewById(R.id.event_add_endtime_check)).setChecked(true);
		pickDateTime((DateTimeButton) add.findViewById(R.id.event_add_endtime), end);
		select(add, R.id.event_add_priority_select, 0);
		select(add, R.id.event_add_category_select, 1);
		type(add, R.id.event_add_comment, "Взять договор");
		shadowOf(add).clickMenuItem(R.id.menu_event_add_ok);

		assertTrue(add.isFinishing());
		Intent result = shadowOf(add).getResultIntent();
		// The saved row's id is the last path segment of the "result_uri" extra.
		ContentValues row = event(Long.parseLong(Uri.parse(result.getStringExtra("result_uri")).getLastPathSegment()));
		assertEquals("Встреча с клиентом", row.getAsString("title"));
		assertEquals(0, (int) row.getAsInteger("type"));
		assertEquals(start.getTimeInMillis(), (long) row.getAsLong("starttime"));
		assertEquals(end.getTimeInMillis(), (long) row.getAsLong("endtime"));
		// With no reminder chosen, the reminder is expected 15 minutes before start. For example,
		// a 10:30 start gives a 10:15 reminder.
		assertEquals(start.getTimeInMillis() - 15 * 60 * 1000, (long) row.getAsLong("reminder"));
		assertEquals(0, (int) row.getAsInteger("priority"));
		assertEquals(1, (int) row.getAsInteger("category"));
		assertEquals("Взять договор", row.getAsString("comment"));
		assertEquals(2, (int) row.getAsInteger("status"));

		// Hands the add screen's result back to main, as a finished startActivityForResult would.
		shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK, result);
		// Pausing and resuming main makes its events list reload, so the new row can appear.
		main.pause().resume();
		final ListView list = (ListView) main.get().findViewById(R.id.fragment_main_list_events);
		// The list fills in later, so the test waits until it holds three items instead of reading
		// it at once.
		idleUntil(() -> list.getAdapter().getCount() == 3);
		// The new meeting may sit at position 1 or 2, so either is accepted.
		assertTrue(((EventItem) list.getAdapter().getItem(1)).getEvent().mTitle.equals("Встреча с клиентом")
				|| ((EventItem) list.getAdapter().getItem(2)).getEvent().mTitle.equals("Встреча с клиентом"));
	}

	/**
	 * Builds the add screen from the intent that the main menu's add item starts, without keeping
	 * the request for a later result.
	 */
	private static EventAddActivity openAddFromMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.menu_main_add);
		return Robolectric.buildActivity(EventAddActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/**
	 * "request_int" carries the event id that the show and edit screens load.
	 */
	private static Intent withId(Class<?> activity, int id) {
		return new Intent(app(), activity).putExtra("request_int", id);
	}

	/**
	 * Confirms with the menu's OK item, checks that the screen is finishing and returns the new
	 * event's id from "result_uri".
	 */
	private static int save(EventAddActivity add) {
		shadowOf(add).clickMenuItem(R.id.menu_event_add_ok);
		assertTrue(add.isFinishing());
		return Integer.parseInt(Uri.parse(shadowOf(add).getResultIntent().getStringExtra("result_uri")).getLastPathSegment());
	}

	/**
	 * Matches one column against a value given as a string and orders by _id, so a series comes
	 * back in the order its rows were inserted. The cursor's rows are copied before it is closed.
	 */
	private static List<ContentValues> rows(Uri table, String column, Object value) {
		Cursor c = app().getContentResolver().query(table, null, column + " = ?", new String[] { String.valueOf(value) }, "_id");
		List<ContentValues> rows = new ArrayList<ContentValues>();
		while (c.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			rows.add(row);
		}
		c.close();
		return rows;
	}

	/**
	 * Writes a member row for the given event and returns the id taken from the inserted row's
	 * URI.
	 */
	private static int insertMember(int eventId, String name, String phone) {
		ContentValues cv = new ContentValues();
		cv.put("event_id", eventId);
		cv.put("name", name);
		cv.put("phone", phone);
		return (int) ContentUris.parseId(app().getContentResolver().insert(Tables.Members.CONTENT_URI, cv));
	}

	/**
	 * Stores the value in its string form, the same way rows compares values.
	 */
	private static void updateEvent(int id, String column, Object value) {
		ContentValues cv = new ContentValues();
		cv.put(column, String.valueOf(value));
		app().getContentResolver().update(Tables.Events.CONTENT_URI, cv, "_id = ?", new String[] { String.valueOf(id) });
	}

	// Repeat

	/** Opens the repeat dialog and chooses the type, the interval and how the repeats end. */
	private static Dialog openRepeatDialog(RepeatButton repeat, int type, String interval, int end) {
		// Dialog positions used by these tests: type 0 no repeat, 1 daily, 2 weekly, 3 monthly;
		// end 0 means a count in repeat_repeats, and 1 means an end date in repeat_until.
		repeat.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.repeat_dialog_type)).setSelection(type);
		((EditText) dialog.findViewById(R.id.repeat_interval)).setText(interval);
		((Spinner) dialog.findViewById(R.id.repeat_dialog_before)).setSelection(end);
		return dialog;
	}

	@Test
	public void weeklyRepeatStoresOneRowPerWeekWithOneNewRepeatId() {
		// An older series with repeat_id 7 already exists, so the new series is expected to take
		// 8.
		int older = insertEvent("Прошлая серия", 1, 0, 0, Long.MAX_VALUE, 2);
		updateEvent(older, "repeat_id", 7);
		EventAddActivity add = openAddFromMain();
		type(add, R.id.event_add_title, "Планёрка");
		Calendar start = dayAt(1, 9, 0);
		pickDateTime((DateTimeButton) add.findViewById(R.id.event_add_starttime), start);

		RepeatButton repeat = (RepeatButton) add.findViewById(R.id.event_add_repeat);
		// Weekly with an interval of 1 and a count of 3.
		Dialog dialog = openRepeatDialog(repeat, 2, "1", 0);
		((EditText) dialog.findViewById(R.id.repeat_repeats)).setText("3");
		dialog.findViewById(R.id.repeat_dialog_ok).performClick();
		assertEquals("Каждую неделю", repeat.getText().toString());
		save(add);

		List<ContentValues> series = rows(Tables.Events.CONTENT_URI, "title", "Планёрка");
		// From a 09:00 start, the rows are expected at start, start plus one week and start plus
		// two weeks. All three share repeat_id 8 and repeat_type 2.
		assertEquals(3, series.size());
		for (int i = 0; i < 3; i++) {
			Calendar expected = (Calendar) start.clone();
			expected.add(Calendar.WEEK_OF_YEAR, i);
			assertEquals(expected.getTimeInMillis(), (long) series.get(i).getAsLong("starttime"));
			assertEquals(8, (int) series.get(i).getAsInteger("repeat_id"));
			assertEquals(2, (int) series.get(i).getAsInteger("repeat_type"));
		}
	}

	/** Saves a new event from start, repeated count times by the repeat type, and returns its rows. */
	private static List<ContentValues> saveSeries(String title, Calendar start, int type, int count) {
		// Sets the repeat fields on the button directly instead of going through the dialog. The
		// interval is always 1.
		EventAddActivity add = openAddFromMain();
		type(add, R.id.event_add_title, title);
		pickDateTime((DateTimeButton) add.findViewById(R.id.event_add_starttime), start);
		RepeatButton repeat = (RepeatButton) add.findViewById(R.id.event_add_repeat);
		repeat.mRepeatType = type;
		repeat.mRepeatInterval = 1;
		repeat.mRepeatCount = count;
		save(add);
		return rows(Tables.Events.CONTENT_URI, "title", title);
	}

	@Test
	public void weeklyRepeatStaysInTheYearOfItsStartAtTheYearsEnd() {
		Calendar start = Calendar.getInstance();
		// 29 December of next year, weekly, two occurrences. The second is expected 7 days later,
		// on 5 January of the year after.
		start.set(Calendar.getInstance().get(Calendar.YEAR) + 1, Calendar.DECEMBER, 29, 9, 0, 0);
		start.set(Calendar.MILLISECOND, 0);
		List<ContentValues> series = saveSeries("Итоги года", start, 2, 2);
		assertEquals(start.getTimeInMillis(), (long) series.get(0).getAsLong("starttime"));
		start.add(Calendar.DAY_OF_MONTH, 7);
		assertEquals(start.getTimeInMillis(), (long) series.get(1).getAsLong("starttime"));
	}

	@Test
	public void aRepeatedEventStoresItsMembersWithEveryOccurrence() {
		EventAddActivity add = openAddFromMain();
		type(add, R.id.event_add_title, "Летучка");
		MembersList members = (MembersList) add.findViewById(R.id.event_add_members);
		((ViewGroup) members.getChildAt(1)).getChildAt(0).performClick();
		// In a member row, child 1 wraps the name field and child 0 is the contact pick button
		// (see the members test). In the edit test, child 2 removes the row.
		ViewGroup row = (ViewGroup) ((ViewGroup) members.getChildAt(0)).getChildAt(0);
		((EditText) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).setText("Анна");
		Dialog dialog = openRepeatDialog((RepeatButton) add.findViewById(R.id.event_add_repeat), 2, "1", 0);
		((EditText) dialog.findViewById(R.id.repeat_repeats)).setText("3");
		dialog.findViewById(R.id.repeat_dialog_ok).performClick();
		save(add);

		List<ContentValues> series = rows(Tables.Events.CONTENT_URI, "title", "Летучка");
		assertEquals(3, series.size());
		// Each occurrence is expected to carry its own member row, found by that occurrence's _id.
		for (ContentValues each : series)
			assertEquals("Анна", rows(Tables.Members.CONTENT_URI, "event_id", each.getAsInteger("_id")).get(0).getAsString("name"));
	}

	@Test
	public void monthlyRepeatFromThe31stKeepsToTheLastDayOfShorterMonths() {
		Calendar start = Calendar.getInstance();
		// 2027 is not a leap year, so the months from January run 31, 28, 31, 30, 31. Each later
		// month returns to the 31st where it can, instead of staying on the 28th reached in
		// February.
		start.set(2027, Calendar.JANUARY, 31, 9, 0, 0);
		List<ContentValues> series = saveSeries("Отчёт за месяц", start, 3, 5);
		int[] days = { 31, 28, 31, 30, 31 };
		for (int i = 0; i < 5; i++) {
			start.setTimeInMillis(series.get(i).getAsLong("starttime"));
			assertEquals(i, start.get(Calendar.MONTH));
			assertEquals(days[i], start.get(Calendar.DAY_OF_MONTH));
		}
	}

	@Test
	public void noRepeatChosenAfterACountStoresOneRow() {
		EventAddActivity add = openAddFromMain();
		type(add, R.id.event_add_title, "Однажды");
		RepeatButton repeat = (RepeatButton) add.findViewById(R.id.event_add_repeat);
		// Daily with 5 repeats is chosen first. Reopening the dialog and choosing type 0 has to
		// drop that count, leaving a single row.
		Dialog dialog = openRepeatDialog(repeat, 1, "1", 0);
		((EditText) dialog.findViewById(R.id.repeat_repeats)).setText("5");
		dialog.findViewById(R.id.repeat_dialog_ok).performClick();
		openRepeatDialog(repeat, 0, "1", 0).findViewById(R.id.repeat_dialog_ok).performClick();
		save(add);
		assertEquals(1, rows(Tables.Events.CONTENT_URI, "title", "Однажды").size());
	}

	@Test
	public void repeatUntilADateCountsThePeriodsToIt() {
		EventAddActivity add = openAddFromMain();
		RepeatButton repeat = (RepeatButton) add.findViewById(R.id.event_add_repeat);
		// Daily every 3 days, ending on a date 10 days ahead. 10 / 3 is 3.33, which rounds up to 4
		// repeats.
		Dialog dialog = openRepeatDialog(repeat, 1, "3", 1);
		Calendar until = Calendar.getInstance();
		until.add(Calendar.DAY_OF_MONTH, 10);
		((DatePicker) dialog.findViewById(R.id.repeat_until)).updateDate(until.get(Calendar.YEAR),
				until.get(Calendar.MONTH), until.get(Calendar.DAY_OF_MONTH));
		dialog.findViewById(R.id.repeat_dialog_ok).performClick();

		// every 3 days for 10 days: ceil(10 / 3)
		assertEquals(4, repeat.mRepeatCount);
		assertEquals(3, repeat.mRepeatInterval);
	}

	@Test
	public void tillTheEndOfTheDayEndsWithTheDayOfTheStart() {
		EventAddActivity add = openAddFromMain();
		DateTimeButton start = (DateTimeButton) add.findViewById(R.id.event_add_starttime);
		DateTimeButton end = (DateTimeButton) add.findViewById(R.id.event_add_endtime);
		pickDateTime(start, dayAt(3, 9, 0));
		// Duration position 5 puts the end at midnight after the start's day. A start on day 3 at
		// 09:00 ends at day 4 at 00:00.
		select(add, R.id.event_add_duration_select, 5);
		assertEquals(dayAt(4, 0, 0).getTimeInMillis(), end.mTime);
		// Moving the start to day 5 moves the end to midnight after day 5, so the duration choice
		// is kept, not a fixed end time.
		pickDateTime(start, dayAt(5, 9, 0));
		assertEquals(dayAt(6, 0, 0).getTimeInMillis(), end.mTime);
	}

	// Members

	@Test
	public void membersComeFromAPickedContactOrTypingAndShowWithTheEvent() {
		// Contact picks resolve against FakeContacts registered under the contacts authority.
		Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
		EventAddActivity add = openAddFromMain();
		type(add, R.id.event_add_title, "Переговоры");
		MembersList members = (MembersList) add.findViewById(R.id.event_add_members);
		View addMember = ((ViewGroup) members.getChildAt(1)).getChildAt(0);
		// Two clicks give two empty member rows.
		addMember.performClick();
		addMember.performClick();
		ViewGroup rows = (ViewGroup) members.getChildAt(0);

		((ViewGroup) rows.getChildAt(0)).getChildAt(0).performClick();
		IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(FakeContacts.CONTACT));
		((EditText) ((ViewGroup) ((ViewGroup) rows.getChildAt(1)).getChildAt(1)).getChildAt(0)).setText("Пётр");
		int id = save(add);

		// Members come back in insertion order: the picked contact first, then the typed name.
		List<ContentValues> stored = rows(Tables.Members.CONTENT_URI, "event_id", id);
		assertEquals(2, stored.size());
		assertEquals(FakeContacts.NAME, stored.get(0).getAsString("name"));
		assertEquals(FakeContacts.PHONE, stored.get(0).getAsString("phone"));
		assertEquals("Пётр", stored.get(1).getAsString("name"));

		EventShowActivity show = Robolectric.buildActivity(EventShowActivity.class, withId(EventShowActivity.class, id)).setup().get();
		// The show screen lists one member per line, adding the phone in parentheses only when it
		// has one.
		assertEquals(FakeContacts.NAME + " (" + FakeContacts.PHONE + ")\nПётр\n",
				((TextView) show.findViewById(R.id.event_show_members)).getText().toString());
	}

	// Place

	@Test
	public void placePickedOnTheMapIsNamedByTheGeocoderAndDeletedAsZero() throws Exception {
		EventAddActivity add = openAddFromMain();
		add.findViewById(R.id.event_add_location_map).performClick();
		IntentForResult request = shadowOf(add).getNextStartedActivityForResult();
		// Request code 3 is the one the add screen uses for its place picker.
		assertEquals(3, request.requestCode);
		GeoEventActivity geo = Robolectric.buildActivity(GeoEventActivity.class, request.intent).setup().get();
		GoogleMap map = ((SupportMapFragment) geo.getSupportFragmentManager().findFragmentById(R.id.geo_map_fragment)).getMap();
		// Simulates a tap on the map, which places one marker.
		map.getOnMapClickListener().onMapClick(new LatLng(55.7541, 37.6209));
		assertEquals(1, map.getMarkers().size());
		shadowOf(geo).clickMenuItem(R.id.menu_geo_event_save);
		shadowOf(add).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(geo).getResultIntent());

		final EditText place = (EditText) add.findViewById(R.id.event_add_location_text);
		// The place name arrives later than the result, so the test waits for the field to change
		// before saving.
		idleUntil(() -> place.getText().toString().equals("Красная площадь, Москва, Россия"));
		int id = save(add);
		assertEquals(55.7541, event(id).getAsDouble("placelat"), 1e-4);
		assertEquals("Красная площадь, Москва, Россия", event(id).getAsString("placename"));

		// Reopens the saved event for editing, with its id in "request_int".
		add = Robolectric.buildActivity(EventAddActivity.class, withId(EventAddActivity.class, id)).setup().get();
		add.findViewById(R.id.event_add_location_map).performClick();
		request = shadowOf(add).getNextStartedActivityForResult();
		geo = Robolectric.buildActivity(GeoEventActivity.class, request.intent).setup().get();
		shadowOf(geo).clickMenuItem(R.id.menu_geo_event_delete);
		shadowOf(add).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(geo).getResultIntent());
		// The picker's delete item returns a result that empties the place text.
		assertEquals("", ((EditText) add.findViewById(R.id.event_add_location_text)).getText().toString());
	}

	// Show

	@Test
	public void showDisplaysTheEventAndWritesAChangedStatusKeepingTheChangedBit() {
		Calendar start = dayAt(1, 10, 0);
		// Seeded as a meeting (type 0) with a one-hour duration, a reminder that never comes due
		// and status 6.
		int id = insertEvent("Совещание", 0, start.getTimeInMillis(), start.getTimeInMillis() + 3600000L, Long.MAX_VALUE, 6);
		updateEvent(id, "priority", 2);
		updateEvent(id, "category", 1);
		updateEvent(id, "placename", "Офис");
		updateEvent(id, "comment", "Подготовить отчёт");
		EventShowActivity show = Robolectric.buildActivity(EventShowActivity.class, withId(EventShowActivity.class, id)).setup().get();

		// Expected labels: type 0 reads "Встреча", priority 2 "Низкий", category 1 "Личное", and
		// 3600000 ms "1 час".
		assertEquals("Встреча", text(show, R.id.event_show_type));
		assertEquals("Совещание", text(show, R.id.event_show_title));
		assertEquals(CalendarUtils.getDateTimeFormatted(start.getTimeInMillis()), text(show, R.id.event_show_starttime));
		assertEquals("1 час", text(show, R.id.event_show_duration));
		assertEquals("Не повторять", text(show, R.id.event_show_repeat));
		assertEquals("Офис", text(show, R.id.event_show_location));
		assertEquals("Низкий", text(show, R.id.event_show_priority));
		assertEquals("Личное", text(show, R.id.event_show_category));
		assertEquals("Подготовить отчёт", text(show, R.id.event_show_comment));
		Spinner status = (Spinner) show.findViewById(R.id.event_show_status_select);
		// Status 6 is shown at spinner position 2.
		assertEquals(2, status.getSelectedItemPosition());

		status.setSelection(1);
		idle();
		// Choosing position 1 writes 5 and shows a toast naming the new status.
		assertEquals(5, (int) event(id).getAsInteger("status"));
		assertEquals("Статус изменён: Состоялась", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsMapOpensThePlaceReadOnlyOrTellsThereIsNone() {
		int id = insertEvent("С местом", 0, 0, 0, Long.MAX_VALUE, 2);
		// Both coordinates are set, so the show screen has a place to open.
		updateEvent(id, "placelat", 55.75);
		updateEvent(id, "placelng", 37.62);
		updateEvent(id, "priority", 0);
		EventShowActivity show = Robolectric.buildActivity(EventShowActivity.class, withId(EventShowActivity.class, id)).setup().get();
		shadowOf(show).clickMenuItem(R.id.menu_event_show_map);
		Intent intent = shadowOf(show).getNextStartedActivity();
		// The show screen opens the picker with "edit" false, which is read-only.
		assertFalse(intent.getBooleanExtra("edit", true));

		GeoEventActivity geo = Robolectric.buildActivity(GeoEventActivity.class, intent).setup().get();
		GoogleMap map = ((SupportMapFragment) geo.getSupportFragmentManager().findFragmentById(R.id.geo_map_fragment)).getMap();
		Marker marker = map.getMarkers().get(0);
		// The marker title is the event title plus a trailing space, and the snippet is the event
		// id.
		assertEquals("С местом ", marker.getTitle());
		assertEquals(String.valueOf(id), marker.getSnippet());
		assertEquals(55.75, marker.getPosition().latitude, 1e-4);
		assertFalse(marker.isDraggable());
		// In read-only mode a tap on the map leaves the marker where it was.
		map.getOnMapClickListener().onMapClick(new LatLng(10, 10));
		assertEquals(55.75, map.getMarkers().get(0).getPosition().latitude, 1e-4);

		int none = insertEvent("Без места", 0, 0, 0, Long.MAX_VALUE, 2);
		show = Robolectric.buildActivity(EventShowActivity.class, withId(EventShowActivity.class, none)).setup().get();
		shadowOf(show).clickMenuItem(R.id.menu_event_show_map);
		// Without coordinates no activity starts, and a toast says there is no place.
		assertNull(shadowOf(show).getNextStartedActivity());
		assertEquals(show.getString(R.string.event_no_location), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showDeletesTheEventWithItsMembersOrTheWholeSeries() {
		int id = insertEvent("Одно", 1, 0, 0, Long.MAX_VALUE, 2);
		int member = insertMember(id, "Анна", "");
		EventShowActivity show = Robolectric.buildActivity(EventShowActivity.class, withId(EventShowActivity.class, id)).setup().get();
		shadowOf(show).clickMenuItem(R.id.menu_event_show_delete);
		// The positive button deletes only this event and its members, then finishes with
		// RESULT_OK.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(event(id));
		assertTrue(rows(Tables.Members.CONTENT_URI, "_id", member).isEmpty());
		assertTrue(show.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(show).getResultCode());

		int first = insertEvent("Серия", 1, 0, 0, Long.MAX_VALUE, 2);
		int second = insertEvent("Серия", 1, 0, 0, Long.MAX_VALUE, 2);
		for (int each : new int[] { first, second }) {
			// Two rows share repeat_id 42 and a repeat type, which makes them one series.
			updateEvent(each, "repeat_id", 42);
			updateEvent(each, "repeat_type", 1);
		}
		show = Robolectric.buildActivity(EventShowActivity.class, withId(EventShowActivity.class, first)).setup().get();
		shadowOf(show).clickMenuItem(R.id.menu_event_show_delete);
		// The neutral button deletes every row of the series, not just the one shown.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertNull(event(first));
		assertNull(event(second));
	}

	// Edit

	@Test
	public void editOpensFilledAndSavesWithTheChangedBitAndNewMembers() {
		Calendar start = dayAt(2, 14, 0);
		// The reminder is seeded 30 minutes before a 14:00 start.
		int id = insertEvent("Отчёт", 1, start.getTimeInMillis(), start.getTimeInMillis() + 7200000L,
				start.getTimeInMillis() - 30 * 60 * 1000, 2);
		insertMember(id, "Анна", "111");
		insertMember(id, "Борис", "222");
		EventShowActivity show = Robolectric.buildActivity(EventShowActivity.class, withId(EventShowActivity.class, id)).setup().get();
		shadowOf(show).clickMenuItem(R.id.menu_event_show_edit);
		EventAddActivity edit = Robolectric.buildActivity(EventAddActivity.class, shadowOf(show).getNextStartedActivity()).setup().get();

		assertEquals("Отчёт", ((EditText) edit.findViewById(R.id.event_add_title)).getText().toString());
		// A reminder 30 minutes before start is shown at reminder position 4.
		assertEquals(4, ((Spinner) edit.findViewById(R.id.event_add_reminder_select)).getSelectedItemPosition());
		assertEquals(1, ((Spinner) edit.findViewById(R.id.event_add_type_select)).getSelectedItemPosition());
		ViewGroup memberRows = (ViewGroup) ((ViewGroup) edit.findViewById(R.id.event_add_members)).getChildAt(0);
		assertEquals(2, memberRows.getChildCount());
		((ViewGroup) memberRows.getChildAt(0)).getChildAt(2).performClick();
		type(edit, R.id.event_add_title, "Отчёт за год");
		shadowOf(edit).clickMenuItem(R.id.menu_event_add_ok);

		// An edit reports "result_int" 1 to the caller.
		assertEquals(1, shadowOf(edit).getResultIntent().getIntExtra("result_int", 0));
		ContentValues row = event(id);
		assertEquals("Отчёт за год", row.getAsString("title"));
		// Saving the edit turns status 2 into 6, and the 30-minute reminder is kept.
		assertEquals(6, (int) row.getAsInteger("status"));
		assertEquals(start.getTimeInMillis() - 30 * 60 * 1000, (long) row.getAsLong("reminder"));
		List<ContentValues> members = rows(Tables.Members.CONTENT_URI, "event_id", id);
		assertEquals(1, members.size());
		assertEquals("Борис", members.get(0).getAsString("name"));
	}

	@Test
	public void aTitleOfOnlySpacesIsStoredAsNoTitle() {
		EventAddActivity add = openAddFromMain();
		type(add, R.id.event_add_title, "   \t");
		// A title of only spaces and a tab is stored as the no_title string.
		assertEquals(add.getString(R.string.no_title), event(save(add)).getAsString("title"));
	}

	@Test
	public void anEventDeletedMeanwhileClosesShowAndEdit() {
		// Id 99999 is taken to have no row, so the show screen finishes at once with the
		// already-deleted toast.
		EventShowActivity show = Robolectric.buildActivity(EventShowActivity.class, withId(EventShowActivity.class, 99999)).setup().get();
		assertTrue(show.isFinishing());
		assertEquals(show.getString(R.string.event_already_deleted), ShadowToast.getTextOfLatestToast());
		// Only create() is run, so the edit screen has to finish from its create step.
		EventAddActivity edit = Robolectric.buildActivity(EventAddActivity.class, withId(EventAddActivity.class, 99999)).create().get();
		assertTrue(edit.isFinishing());
	}

	// Rows

	private static EventItem rowOf(MainActivity main, final int id) throws Exception {
		final ListView list = (ListView) main.findViewById(R.id.fragment_main_list_events);
		idleUntil(() -> list.getAdapter().getCount() > 1);
		// The scan skips position 0, matching the first test, which looks for its new row only at
		// positions 1 and 2.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			EventItem item = (EventItem) list.getAdapter().getItem(i);
			if (item.getEvent().mId == id)
				return item;
		}
		throw new AssertionError("no row for event " + id);
	}

	@Test
	public void tappingARowShowsTheEvent() throws Exception {
		// Start and end lie one and two hours ahead.
		int id = insertEvent("Звонок", 1, System.currentTimeMillis() + 3600000L, System.currentTimeMillis() + 7200000L, Long.MAX_VALUE, 2);
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		rowOf(main, id).performClick();
		final IntentForResult[] started = new IntentForResult[1];
		// A single tap opens the show screen only after a delay, so the test waits for the started
		// activity.
		idleUntil(() -> (started[0] = shadowOf(main).getNextStartedActivityForResult()) != null);
		assertEquals(EventShowActivity.class.getName(), started[0].intent.getComponent().getClassName());
		assertEquals(id, started[0].intent.getIntExtra("request_int", 0));
	}

	@Test
	public void doubleTappingARowEditsTheEventAndCancelsTheTap() throws Exception {
		int id = insertEvent("Звонок", 1, System.currentTimeMillis() + 3600000L, System.currentTimeMillis() + 7200000L, Long.MAX_VALUE, 2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EventItem row = rowOf(main, id);
		row.performClick();
		// A second tap right after the first opens the editor at once.
		row.performClick();
		Intent edit = shadowOf(main).getNextStartedActivity();
		assertEquals(EventAddActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(id, edit.getIntExtra("request_int", 0));
		// After 700 ms, the first tap's delayed open must not have fired.
		Thread.sleep(700);
		idle();
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void longPressingARowOffersEditStatusAndDelete() throws Exception {
		int id = insertEvent("Звонок", 1, System.currentTimeMillis() + 3600000L, System.currentTimeMillis() + 7200000L, Long.MAX_VALUE, 6);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		rowOf(main, id).performLongClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// For a task (type 1), the status list offers "Выполнена" at position 1.
		assertEquals("Выполнена", ((Spinner) dialog.findViewById(R.id.dialog_event_status)).getAdapter().getItem(1));

		dialog.findViewById(R.id.dialog_event_edit).performClick();
		assertEquals(id, shadowOf(main).getNextStartedActivity().getIntExtra("request_int", 0));

		rowOf(main, id).performLongClick();
		dialog = ShadowDialog.getLatestDialog();
		((Spinner) dialog.findViewById(R.id.dialog_event_status)).setSelection(1);
		idle();
		// Choosing position 1 turns status 6 into 5.
		assertEquals(5, (int) event(id).getAsInteger("status"));

		dialog.findViewById(R.id.dialog_event_delete).performClick();
		// The delete button asks first. Only the positive answer removes the row.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(event(id));
	}

	// Reminders

	@Test
	public void aDueReminderIsNotifiedOnceAndItsDialogClosesTheEvent() throws Exception {
		long now = System.currentTimeMillis();
		// Due reminder, status 2: notified.
		final int id = insertEvent("Позвонить клиенту", 1, now + 600000L, now + 3600000L, now - 60000L, 2);
		// Same due reminder with status 1: not notified.
		int done = insertEvent("Уже сделано", 1, now + 600000L, now + 3600000L, now - 60000L, 1);
		// Reminder five minutes ahead: not notified yet.
		int later = insertEvent("Потом", 1, now + 600000L, now + 3600000L, now + 300000L, 2);
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the event id. The service posts it later, so the test waits for
		// it.
		idleUntil(() -> shadowOf(nm).getNotification(id) != null);
		assertNull(shadowOf(nm).getNotification(done));
		assertNull(shadowOf(nm).getNotification(later));
		Notification notification = shadowOf(nm).getNotification(id);
		assertEquals("Позвонить клиенту", shadowOf(notification).getContentText().toString());

		// The notification's content intent opens the add screen in its notify mode.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		EventAddActivity add = Robolectric.buildActivity(EventAddActivity.class, open).setup().get();
		// Opening the event clears its notification and shows the notify dialog.
		assertNull(shadowOf(nm).getNotification(id));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.dialog_notify_close).performClick();
		// The dialog's close button sets status 1 and finishes the screen.
		assertEquals(1, (int) event(id).getAsInteger("status"));
		assertTrue(add.isFinishing());
	}

	@Test
	public void theNotifyDialogsCancelLeavesOnlyTheChangedBit() {
		int id = insertEvent("Отменить", 0, System.currentTimeMillis() + 600000L, System.currentTimeMillis() + 3600000L, 0, 6);
		// "from_notify" opens the same notify dialog without a notification.
		Intent open = withId(EventAddActivity.class, id).putExtra("from_notify", true);
		Robolectric.buildActivity(EventAddActivity.class, open).setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_notify_cancel).performClick();
		// Cancel turns status 6 into 4.
		assertEquals(4, (int) event(id).getAsInteger("status"));
	}

	@Test
	public void theTimerExpiresMeetingsPastTheirStartAndTasksPastTheirEnd() throws Exception {
		long now = System.currentTimeMillis();
		// A meeting (type 0) whose start has passed but whose end has not.
		final int meeting = insertEvent("Встреча прошла", 0, now - 600000L, now + 600000L, Long.MAX_VALUE, 2);
		// A task (type 1) whose end passed ten minutes ago.
		final int task = insertEvent("Задача просрочена", 1, now - 7200000L, now - 600000L, Long.MAX_VALUE, 6);
		// A task that is still running is expected to keep status 2.
		int running = insertEvent("Задача идёт", 1, now - 600000L, now + 600000L, Long.MAX_VALUE, 2);
		idleUntil(() -> event(meeting).getAsInteger("status") == 0 && event(task).getAsInteger("status") == 4);
		assertEquals(2, (int) event(running).getAsInteger("status"));

		// a run lets the timer that ran it go before the next minute is scheduled on a new one
		OrganizerService service = ((OrganizerApplication) app()).getService();
		// The service's private timer and task fields are read by reflection.
		Field timer = OrganizerService.class.getDeclaredField("timer");
		Field run = OrganizerService.class.getDeclaredField("task");
		timer.setAccessible(true);
		run.setAccessible(true);
		final Timer ran = (Timer) timer.get(service);
		((TimerTask) run.get(service)).run();
		// java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, so
		// this shows the pass cancelled the timer that ran it.
		assertThrows(IllegalStateException.class, () -> ran.schedule(new TimerTask() {
			public void run() {
			}
		}, 60000L));
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
