/*
 * A ContentProvider over the SQLite database "organizer.db", which holds an events table and a
 * members table. sUriMatcher sorts each content URI into one of four codes: a whole table, or one
 * row picked by a numeric id. query, getType, insert, update and delete all branch on that code,
 * and the single-row codes add an "_id" condition taken from the path. DatabaseHelper creates both
 * tables and one starter event on first open, and applies migrations one step at a time on
 * upgrade. Writes notify the ContentResolver, so cursors that query() registered with
 * setNotificationUri can refresh.
 */
package net.norridex.organizer.controllers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

import net.norridex.organizer.R;
import net.norridex.organizer.controllers.Tables.Events;
import net.norridex.organizer.controllers.Tables.Members;
import net.norridex.organizer.models.EventObject;

public class OrganizerProvider extends ContentProvider {

	public static final String DATABASE_NAME = "organizer.db";
	/**
	 * Raising this makes onUpgrade call migrate once for each version above the stored one, so
	 * each new version needs a matching case in migrate. Version 2 is the one that added the three
	 * repeat columns.
	 */
	public static final int DATABASE_VERSION = 2;

	/**
	 * These are the codes sUriMatcher returns. The _ID codes match "table/#" URIs, which end in a
	 * numeric row id.
	 */
	public static final int EVENTS = 1;
	public static final int EVENT_ID = 2;
	public static final int MEMBERS = 3;
	public static final int MEMBER_ID = 4;

	/**
	 * These are identity maps from each column name to itself. With a map set on
	 * SQLiteQueryBuilder, a requested projection column that is not in the map is rejected instead
	 * of passed into the SQL.
	 */
	private static HashMap<String, String> sEventsProjectionMap;
	private static HashMap<String, String> sMembersProjectionMap;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Kept for onCreate, which needs a string resource and the package name to build the
		 * starter event.
		 */
		private Context mContext;
		
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			mContext=context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A fresh database gets the repeat columns here, because onUpgrade does not run when
			// the database is first created. This schema must therefore stay equal to what migrate
			// produces.
			db.execSQL("CREATE TABLE" + " if NOT EXISTS " +
					Events.TABLE_NAME +
					"(" +
					Events._ID + "                INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
					+ Events.Columns.C01_TYPE + "            INTEGER" + ", "
					+ Events.Columns.C02_TITLE + "           TEXT" + ", "
					+ Events.Columns.C03_STARTTIME + "       INTEGER" + ", "
					+ Events.Columns.C04_ENDTIME + "         INTEGER" + ", "
					+ Events.Columns.C05_REMINDER + "        INTEGER" + ", "
					+ Events.Columns.C06_PLACENAME + "       TEXT" + ", "
					+ Events.Columns.C07_PLACELAT + "        REAL" + ", "
					+ Events.Columns.C08_PLACELNG + "        REAL" + ", "
					+ Events.Columns.C09_STATUS + "          INTEGER" + ", "
					+ Events.Columns.C10_PRIORITY + "        INTEGER" + ", "
					+ Events.Columns.C11_CATEGORY + "        INTEGER" + ", "
					+ Events.Columns.C12_COMMENT + "         TEXT" + ", "
					+ Events.Columns.C13_REPEAT_ID + "       INTEGER DEFAULT 0" + ", "
					+ Events.Columns.C14_REPEAT_TYPE + "     INTEGER DEFAULT 0" + ", "
					+ Events.Columns.C15_REPEAT_INTERVAL + " INTEGER DEFAULT 0"
					+ ");");

			// No foreign key is declared, so nothing in the schema ties event_id to a row in
			// events.
			db.execSQL("CREATE TABLE" + " if NOT EXISTS " +
					Members.TABLE_NAME +
					"(" +
					Members._ID + "                INTEGER PRIMARY KEY AUTOINCREMENT" + ", "
					+ Members.Columns.C01_EVENT_ID + " INTEGER" + ", "
					+ Members.Columns.C02_NAME + "     TEXT" + ", "
					+ Members.Columns.C03_PHONE + "    TEXT"
					+ ");");
			
			// insert default event
			
			ContentValues cv=new ContentValues();

			// This inserts one starter task into a new database. Its start is one day after now
			// and its end is one hour after that. For example, with now = t, the start is t +
			// 86,400,000 and the end is t + 90,000,000.
			cv.put(Events.Columns.C01_TYPE, EventObject.TYPE_1_TASK);
			cv.put(Events.Columns.C02_TITLE, mContext.getString(R.string.leave_comment));
            long now = Calendar.getInstance().getTimeInMillis();
            cv.put(Events.Columns.C03_STARTTIME, now + DateUtils.DAY_IN_MILLIS);
			cv.put(Events.Columns.C04_ENDTIME, now + DateUtils.DAY_IN_MILLIS + DateUtils.HOUR_IN_MILLIS);
			// The reminder is stored as Long.MAX_VALUE here, unlike insert(), which falls back to
			// EventObject.REMINDER_DEFAULT.
			cv.put(Events.Columns.C05_REMINDER, Long.MAX_VALUE);
			cv.put(Events.Columns.C06_PLACENAME, "");
			cv.put(Events.Columns.C07_PLACELAT, 0.0f);
			cv.put(Events.Columns.C08_PLACELNG, 0.0f);
			cv.put(Events.Columns.C09_STATUS, EventObject.STATUS_2_ACTIVE);
			cv.put(Events.Columns.C10_PRIORITY, EventObject.PRIORITY_0_HIGH);
			cv.put(Events.Columns.C11_CATEGORY, EventObject.CATEGORY_0_WORK);
			// The comment column gets a store page address built from this app's package name.
			cv.put(Events.Columns.C12_COMMENT, "https://play.google.com/store/apps/details?id="+mContext.getPackageName());
			db.insert(Events.TABLE_NAME, null,cv);

			cv.clear();
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Steps run in order, one version at a time. For example, old 1 and new 2 runs
			// migrate(db, 2) once, and the version is recorded after each step.
			for (int i = oldVersion + 1; i <= newVersion; i++) {
				migrate(db, i);
				db.setVersion(i);
			}
		}

		/**
		 * A version with no case falls through the switch and changes nothing.
		 */
		private void migrate(SQLiteDatabase db, int version) {
			// migrate to version
			switch (version) {
			// Each column is added with DEFAULT 0, so existing event rows read 0 for all three
			// repeat fields. This matches the onCreate schema.
			case 2:
				db.execSQL(
						"ALTER TABLE " + Events.TABLE_NAME +
							" ADD COLUMN " + Events.Columns.C13_REPEAT_ID + " " +
							"INTEGER DEFAULT 0; ");
				db.execSQL(
						"ALTER TABLE " + Events.TABLE_NAME +
							" ADD COLUMN " + Events.Columns.C14_REPEAT_TYPE + " " +
							"INTEGER DEFAULT 0; ");
				db.execSQL(
						"ALTER TABLE " + Events.TABLE_NAME +
							" ADD COLUMN " + Events.Columns.C15_REPEAT_INTERVAL + " " +
							"INTEGER DEFAULT 0; ");
				break;
			}
		}

	}

	private DatabaseHelper mOpenHelper;

	private static final UriMatcher sUriMatcher;

	static {
		// Unmatched URIs yield NO_MATCH (-1), which every switch below sends to its default branch
		// or rejects. "#" matches only digits, so the id segment is numeric.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(Tables.AUTHORITY, Events.TABLE_NAME, EVENTS);
		sUriMatcher.addURI(Tables.AUTHORITY, Events.TABLE_NAME + "/#",
				EVENT_ID);
		sUriMatcher.addURI(Tables.AUTHORITY, Members.TABLE_NAME, MEMBERS);
		sUriMatcher.addURI(Tables.AUTHORITY, Members.TABLE_NAME + "/#",
				MEMBER_ID);

		// Both maps must list every column of their table. A column left out here cannot be
		// selected through query().
		sEventsProjectionMap = new HashMap<String, String>();
		sEventsProjectionMap.put(Events._ID, Events._ID);
		sEventsProjectionMap.put(Events.Columns.C01_TYPE, Events.Columns.C01_TYPE);
		sEventsProjectionMap.put(Events.Columns.C02_TITLE, Events.Columns.C02_TITLE);
		sEventsProjectionMap.put(Events.Columns.C03_STARTTIME, Events.Columns.C03_STARTTIME);
		sEventsProjectionMap.put(Events.Columns.C04_ENDTIME, Events.Columns.C04_ENDTIME);
		sEventsProjectionMap.put(Events.Columns.C05_REMINDER, Events.Columns.C05_REMINDER);
		sEventsProjectionMap.put(Events.Columns.C06_PLACENAME, Events.Columns.C06_PLACENAME);
		sEventsProjectionMap.put(Events.Columns.C07_PLACELAT, Events.Columns.C07_PLACELAT);
		sEventsProjectionMap.put(Events.Columns.C08_PLACELNG, Events.Columns.C08_PLACELNG);
		sEventsProjectionMap.put(Events.Columns.C09_STATUS, Events.Columns.C09_STATUS);
		sEventsProjectionMap.put(Events.Columns.C10_PRIORITY, Events.Columns.C10_PRIORITY);
		sEventsProjectionMap.put(Events.Columns.C11_CATEGORY, Events.Columns.C11_CATEGORY);
		sEventsProjectionMap.put(Events.Columns.C12_COMMENT, Events.Columns.C12_COMMENT);
		sEventsProjectionMap.put(Events.Columns.C13_REPEAT_ID, Events.Columns.C13_REPEAT_ID);
		sEventsProjectionMap.put(Events.Columns.C14_REPEAT_TYPE, Events.Columns.C14_REPEAT_TYPE);
		sEventsProjectionMap.put(Events.Columns.C15_REPEAT_INTERVAL, Events.Columns.C15_REPEAT_INTERVAL);

		sMembersProjectionMap = new HashMap<String, String>();
		sMembersProjectionMap.put(Members._ID, Members._ID);
		sMembersProjectionMap.put(Members.Columns.C01_EVENT_ID,
				Members.Columns.C01_EVENT_ID);
		sMembersProjectionMap.put(Members.Columns.C02_NAME, Members.Columns.C02_NAME);
		sMembersProjectionMap
				.put(Members.Columns.C03_PHONE, Members.Columns.C03_PHONE);

	}

	@Override
	public boolean onCreate() {
		// The helper opens the database lazily on the first getReadableDatabase or
		// getWritableDatabase call. A constructor never returns null, so this returns true.
		mOpenHelper = new DatabaseHelper(getContext());
		return (mOpenHelper == null) ? false : true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (sUriMatcher.match(uri)) {
		case EVENTS:
			qb.setTables(Events.TABLE_NAME);
			qb.setProjectionMap(sEventsProjectionMap);
			break;

		case EVENT_ID:
			qb.setTables(Events.TABLE_NAME);
			qb.setProjectionMap(sEventsProjectionMap);
			// The id comes from path segment 1. For example, ".../events/42" has the segments
			// "events" and "42", which gives the condition "_id=42". This condition is combined
			// with the caller's selection.
			qb.appendWhere(Events._ID + "="
					+ uri.getPathSegments().get(Events.EVENT_ID_PATH_POSITION));
			break;

		case MEMBERS:
			qb.setTables(Members.TABLE_NAME);
			qb.setProjectionMap(sMembersProjectionMap);
			break;

		case MEMBER_ID:
			qb.setTables(Members.TABLE_NAME);
			qb.setProjectionMap(sMembersProjectionMap);
			qb.appendWhere(Members._ID
					+ "="
					+ uri.getPathSegments().get(
							Members.MEMBER_ID_PATH_POSITION));
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		String orderBy;
		// Events.DEFAULT_SORT_ORDER ("_id ASC") is used for the members table too, which works
		// because both tables have _id.
		if (TextUtils.isEmpty(sortOrder)) {
			orderBy = Events.DEFAULT_SORT_ORDER;
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();

		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);
		// Registers the cursor for change notifications on this URI. insert, update and delete
		// call notifyChange, which reaches such cursors.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public String getType(Uri uri) {
		String s;
		// Both tables use the same MIME subtype, so the result only tells a list URI apart from a
		// single-row URI.
		switch (sUriMatcher.match(uri)) {
		case EVENTS:
			s=Events.CONTENT_TYPE;
			break;
		case EVENT_ID:
			s=Events.CONTENT_ITEM_TYPE;
			break;
		case MEMBERS:
			s=Members.CONTENT_TYPE;
			break;
		case MEMBER_ID:
			s=Members.CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return s;
	}

	
	
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		ContentValues values;

		// Only whole-table URIs are accepted. An id URI such as ".../events/5" throws, because the
		// new row's id is chosen by the database.
		if ((sUriMatcher.match(uri) != EVENTS)
				&& (sUriMatcher.match(uri) != MEMBERS)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Defaults are added to a copy, so the caller's ContentValues are left as they were.
		if (initialValues != null)
			values = new ContentValues(initialValues);
		else
			values = new ContentValues();

		if (sUriMatcher.match(uri) == EVENTS) {

			// Missing columns get defaults here. For example, an event with only a title gets
			// start = end = now, with medium priority and private category. The repeat columns are
			// not set here and take the schema's DEFAULT 0.
			Long now = Long.valueOf(System.currentTimeMillis());

			if (values.containsKey(Events.Columns.C01_TYPE) == false)
				values.put(Events.Columns.C01_TYPE, EventObject.TYPE_1_TASK);
			if (values.containsKey(Events.Columns.C02_TITLE) == false)
				values.put(Events.Columns.C02_TITLE, "no title");
			if (values.containsKey(Events.Columns.C03_STARTTIME) == false)
				values.put(Events.Columns.C03_STARTTIME, now);
			if (values.containsKey(Events.Columns.C04_ENDTIME) == false)
				values.put(Events.Columns.C04_ENDTIME, now);
			// REMINDER_DEFAULT is 15 * 60 * 1000 = 900000 ms.
			if (values.containsKey(Events.Columns.C05_REMINDER) == false)
				values.put(Events.Columns.C05_REMINDER, EventObject.REMINDER_DEFAULT);
			if (values.containsKey(Events.Columns.C06_PLACENAME) == false)
				values.put(Events.Columns.C06_PLACENAME,"");
			if (values.containsKey(Events.Columns.C07_PLACELAT) == false)
				values.put(Events.Columns.C07_PLACELAT, 0.0f);
			if (values.containsKey(Events.Columns.C08_PLACELNG) == false)
				values.put(Events.Columns.C08_PLACELNG, 0.0f);
			if (values.containsKey(Events.Columns.C09_STATUS) == false)
				values.put(Events.Columns.C09_STATUS, EventObject.STATUS_2_ACTIVE);
			if (values.containsKey(Events.Columns.C10_PRIORITY) == false)
				values.put(Events.Columns.C10_PRIORITY, EventObject.PRIORITY_1_MEDIUM);
			if (values.containsKey(Events.Columns.C11_CATEGORY) == false)
				values.put(Events.Columns.C11_CATEGORY, EventObject.CATEGORY_1_PRIVATE);
			if (values.containsKey(Events.Columns.C12_COMMENT) == false)
				values.put(Events.Columns.C12_COMMENT, "");

		}

		if (sUriMatcher.match(uri) == MEMBERS) {
			// A member inserted without an event id is stored with event_id 0.
			if (values.containsKey(Members.Columns.C01_EVENT_ID) == false)
				values.put(Members.Columns.C01_EVENT_ID, 0);
			if (values.containsKey(Members.Columns.C02_NAME) == false)
				values.put(Members.Columns.C02_NAME, "");
			if (values.containsKey(Members.Columns.C03_PHONE) == false)
				values.put(Members.Columns.C03_PHONE, "");
		}

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();

		if (sUriMatcher.match(uri) == EVENTS) {
			// db.insert returns -1 on failure, so only a positive row id counts as success. The
			// notification and return value use the new row's URI, not the table URI.
			long rowId = db.insert(Events.TABLE_NAME, Events._ID, values);
			if (rowId > 0) {
				Uri eventUri = ContentUris.withAppendedId(
						Events.CONTENT_ID_URI_BASE, rowId);
				getContext().getContentResolver().notifyChange(eventUri, null);
				return eventUri;
			}
		}

		if (sUriMatcher.match(uri) == MEMBERS) {
			long rowId = db.insert(Members.TABLE_NAME, Members._ID, values);
			if (rowId > 0) {
				Uri memberUri = ContentUris.withAppendedId(
						Members.CONTENT_ID_URI_BASE, rowId);
				getContext().getContentResolver().notifyChange(memberUri, null);
				return memberUri;
			}
		}

		// Reached when the insert into the matched table gave no positive row id.
		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
		case EVENTS:
			// The caller's where and whereArgs pass through as given. With a null where, every row
			// in the table is deleted.
			count = db.delete(Events.TABLE_NAME, where, whereArgs);
			break;

		case EVENT_ID:
			if (where != null)
				where = "_id = " + uri.getPathSegments().get(Events.EVENT_ID_PATH_POSITION) + " AND ("
						+ where + ")";
			else
				where = "_id = " + uri.getPathSegments().get(Events.EVENT_ID_PATH_POSITION);
			count = db.delete(Events.TABLE_NAME, where, whereArgs);
			break;

		case MEMBERS:
			count = db.delete(Members.TABLE_NAME, where, whereArgs);
			break;

		case MEMBER_ID:
			if (where != null)
				where = "_id = " + uri.getPathSegments().get(Members.MEMBER_ID_PATH_POSITION) + " AND ("
						+ where + ")";
			else
				where = "_id = " + uri.getPathSegments().get(Members.MEMBER_ID_PATH_POSITION);
			count = db.delete(Members.TABLE_NAME, where, whereArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Notifies the given URI even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,String[] whereArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Starts at 0, so an update whose exception is caught below reports 0 rows changed.
		int count=0;
		switch (sUriMatcher.match(uri)) {
		case EVENTS:
			// Any Exception is caught for whole-table event updates. The other branches catch only
			// ConcurrentModificationException, so SQLite errors there reach the caller.
			try{
				count = db.update(Events.TABLE_NAME, values, where, whereArgs);
			}catch(Exception e){
				e.printStackTrace();
			}
			break;

		case EVENT_ID:
			String eventId = uri.getPathSegments().get(
					Events.EVENT_ID_PATH_POSITION);
			// This builds the same "_id = id AND (where)" condition as delete, so the caller's
			// clause can only narrow the single-row update.
			if (where != null)
				where = "_id = " + eventId + " AND ("
						+ where + ")";
			else
				where = "_id = " + eventId;
			try{
				count = db.update(Events.TABLE_NAME, values, where, whereArgs);
			}catch(ConcurrentModificationException e){
				e.printStackTrace();
			}
			break;

		case MEMBERS:
			try{
				count = db.update(Members.TABLE_NAME, values, where, whereArgs);
			}catch(ConcurrentModificationException e){
				e.printStackTrace();
			}
			break;

		case MEMBER_ID:
			String memberId = uri.getPathSegments().get(
					Members.MEMBER_ID_PATH_POSITION);
			
			if (where != null)
				where = "_id = " + memberId + " AND ("
						+ where + ")";
			else
				where = "_id = " + memberId;
			
			try{
				count = db.update(Members.TABLE_NAME, values, where, whereArgs);
			}catch(ConcurrentModificationException e){
				e.printStackTrace();
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
    
}
