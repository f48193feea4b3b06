package net.norridex.organizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Looper;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.norridex.organizer.controllers.Tables;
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
