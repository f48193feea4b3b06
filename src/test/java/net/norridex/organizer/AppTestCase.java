package net.norridex.organizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.content.ContentValues;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.norridex.organizer.controllers.Tables;
import net.norridex.organizer.service.OrganizerService;
import net.norridex.organizer.utils.GUI;
import net.norridex.organizer.utils.NotificationUtils;
import net.norridex.organizer.views.DateTimeButton;
import net.norridex.organizer.views.DateTimePicker;
import stubserver.StubServer;

/**
 * Runs the app under Robolectric with the stub server on loopback; sSite is the sample site.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static String sSite;

	@BeforeClass
	public static void startStubServer() throws Exception {
		if (System.getProperty("organizer.rss.proxy.host") == null)
			StubServer.start(0);
		sSite = System.getProperty("organizer.rss.proxy.host") + "/site/";
	}

	/**
	 * Each test is a new process of the app: the static state that a process would start without
	 * (the notification and query singletons, the calendar's item lists) starts over.
	 */
	@Before
	public void newProcess() throws Exception {
		for (Class<?> holder : new Class<?>[] { NotificationUtils.class,
				Class.forName("net.norridex.organizer.utils.GUI$GuiAsyncQueryHandler") }) {
			Field instance = holder.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		GUI.weekCalendarItems.clear();
		GUI.weekItemsClicked.clear();
		GUI.monthCalendarItems.clear();
		GUI.monthItemsClicked.clear();
		GUI.clickTime = 0;
	}

	/** The process ends with the test: its service stops, and the service's timer with it. */
	@After
	public void endProcess() {
		OrganizerService service = ((OrganizerApplication) app()).getService();
		if (service != null)
			service.onDestroy();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Lets the main looper run until done holds, as the device would while background work ends. */
	protected static void idleUntil(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(20);
		}
		throw new AssertionError("timed out");
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The stored row of an event, or null when it is gone. */
	protected static ContentValues event(long id) {
		Cursor c = app().getContentResolver().query(Tables.Events.CONTENT_URI, null, "_id = ?",
				new String[] { String.valueOf(id) }, null);
		ContentValues row = null;
		if (c.moveToFirst()) {
			row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
		}
		c.close();
		return row;
	}

	/** Picks a date and time through a DateTimeButton's dialog, as a user would. */
	protected static void pickDateTime(DateTimeButton button, Calendar time) {
		button.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		DateTimePicker picker = (DateTimePicker) dialog.findViewById(R.id.datetime_dialog_datetime_picker);
		picker.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
		picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
		dialog.findViewById(R.id.datetime_dialog_ok).performClick();
	}

	/** Today plus days, at the given time with no seconds. */
	protected static Calendar dayAt(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	protected static int insertEvent(String title, int type, long start, long end, long reminder, int status) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("type", type);
		cv.put("starttime", start);
		cv.put("endtime", end);
		cv.put("reminder", reminder);
		cv.put("status", status);
		Uri uri = app().getContentResolver().insert(Tables.Events.CONTENT_URI, cv);
		return (int) ContentUris.parseId(uri);
	}
}
