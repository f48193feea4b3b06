/*
 * Tests of the organizer content provider through the application's ContentResolver. They cover
 * the defaults filled in on insert, the collection and item MIME types, and update and delete by
 * item URI combined with the caller's clause. Unknown paths and inserts into an item URI must be
 * rejected. A fresh database must hold the seeded event, and a version-1 database must be upgraded
 * in place. only() fails unless the URI yields exactly one row, and copies that row into
 * ContentValues; count() counts rows for a one-argument clause.
 */
package net.norridex.organizer.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;

import net.norridex.organizer.AppTestCase;
import net.norridex.organizer.R;
import net.norridex.organizer.controllers.Tables.Events;
import net.norridex.organizer.controllers.Tables.Members;

public class OrganizerProviderTest extends AppTestCase {

	private static ContentResolver resolver() {
		return app().getContentResolver();
	}

	/**
	 * Asserts exactly one row: for the events collection, this means the seeded event is the only
	 * one present.
	 */
	private static ContentValues only(Uri uri) {
		Cursor c = resolver().query(uri, null, null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		ContentValues row = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(c, row);
		c.close();
		return row;
	}

	private static int count(Uri uri, String where, String arg) {
		Cursor c = resolver().query(uri, null, where, new String[] { arg }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void eventsAndMembersAreServedByCollectionAndId() {
		// Empty values make the provider supply every default checked below.
		Uri event = resolver().insert(Events.CONTENT_URI, new ContentValues());
		ContentValues row = only(event);
		assertEquals(1, (int) row.getAsInteger("type"));
		assertEquals("no title", row.getAsString("title"));
		// The default reminder is 15 minutes: 15 × 60 × 1000 = 900000 ms.
		assertEquals(15 * 60 * 1000L, (long) row.getAsLong("reminder"));
		assertEquals(2, (int) row.getAsInteger("status"));
		assertEquals(1, (int) row.getAsInteger("priority"));
		assertEquals(1, (int) row.getAsInteger("category"));
		assertEquals("", row.getAsString("placename"));
		assertEquals(0, (int) row.getAsInteger("repeat_id"));
		assertEquals(Events.CONTENT_TYPE, resolver().getType(Events.CONTENT_URI));
		assertEquals(Events.CONTENT_ITEM_TYPE, resolver().getType(event));

		ContentValues cv = new ContentValues();
		cv.put("title", "Новое");
		// the caller's clause stays within the row: the seeded event has status 2 too
		assertEquals(1, resolver().update(event, cv, "status = ? OR status = ?", new String[] { "1", "2" }));
		assertEquals("Новое", only(event).getAsString("title"));

		cv.clear();
		// parseId reads the trailing numeric segment of the event URI, linking the member to that
		// event.
		cv.put("event_id", ContentUris.parseId(event));
		Uri member = resolver().insert(Members.CONTENT_URI, cv);
		assertEquals("", only(member).getAsString("name"));
		assertEquals(Members.CONTENT_ITEM_TYPE, resolver().getType(member));
		cv.clear();
		cv.put("name", "Анна");
		assertEquals(1, resolver().update(member, cv, null, null));
		assertEquals(1, count(Members.CONTENT_URI, "name = ?", "Анна"));

		assertEquals(1, resolver().delete(member, null, null));
		// Deletes by the collection URI with a clause; only the renamed event matches.
		assertEquals(1, resolver().delete(Events.CONTENT_URI, "title = ?", new String[] { "Новое" }));
		assertEquals(0, count(Events.CONTENT_URI, "_id = ?", event.getLastPathSegment()));
	}

	@Test
	public void unknownUrisAndInsertsIntoARowAreRejected() {
		// "places" is not a path the provider serves, so each operation on it must throw
		// IllegalArgumentException, as must an insert aimed at a single row.
		Uri unknown = Uri.parse("content://" + Tables.AUTHORITY + "/places");
		Uri row = ContentUris.withAppendedId(Events.CONTENT_ID_URI_BASE, 1);
		Runnable[] calls = {
				() -> resolver().query(unknown, null, null, null, null),
				() -> resolver().getType(unknown),
				() -> resolver().update(unknown, new ContentValues(), null, null),
				() -> resolver().delete(unknown, null, null),
				() -> resolver().insert(unknown, new ContentValues()),
				() -> resolver().insert(row, new ContentValues()) };
		// If a call returns normally, fail throws AssertionError, which the catch does not match,
		// so the test fails.
		for (Runnable call : calls) {
			try {
				call.run();
				fail("accepted");
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void aNewDatabaseHoldsTheDefaultEvent() {
		ContentValues row = only(Events.CONTENT_URI);
		assertEquals(app().getString(R.string.leave_comment), row.getAsString("title"));
		assertEquals("https://play.google.com/store/apps/details?id=net.norridex.organizer", row.getAsString("comment"));
		// The seeded event uses Long.MAX_VALUE as its reminder value.
		assertEquals(Long.MAX_VALUE, (long) row.getAsLong("reminder"));
		// The start time must lie within one minute of now plus 86400000 ms, one day; the end time
		// must follow it by exactly one hour.
		long inADay = System.currentTimeMillis() + 24 * 3600000L;
		assertTrue(Math.abs(row.getAsLong("starttime") - inADay) < 60000L);
		assertEquals(3600000L, row.getAsLong("endtime") - row.getAsLong("starttime"));
	}

	@Test
	public void aVersionOneDatabaseGainsTheRepeatColumns() {
		// Creates the databases directory so the file can be made before the provider first opens
		// it.
		app().getDatabasePath(OrganizerProvider.DATABASE_NAME).getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath(OrganizerProvider.DATABASE_NAME), null);
		// Builds the version-1 schema, whose events table lacks the three repeat columns.
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, title TEXT, starttime INTEGER,"
				+ " endtime INTEGER, reminder INTEGER, placename TEXT, placelat REAL, placelng REAL, status INTEGER,"
				+ " priority INTEGER, category INTEGER, comment TEXT)");
		db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, name TEXT, phone TEXT)");
		db.execSQL("INSERT INTO events (title, status) VALUES (?, ?)", new Object[] { "Старое", 2 });
		// Version 1 makes the provider's first open run the upgrade, which must keep the existing
		// row and add the repeat columns with 0.
		db.setVersion(1);
		db.close();

		ContentValues row = only(Events.CONTENT_URI);
		assertEquals("Старое", row.getAsString("title"));
		assertEquals(0, (int) row.getAsInteger("repeat_id"));
		assertEquals(0, (int) row.getAsInteger("repeat_type"));
		assertEquals(0, (int) row.getAsInteger("repeat_interval"));
	}
}
