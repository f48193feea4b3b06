/*
 * Holds the constants shared by OrganizerProvider and the code that calls it: the content
 * authority and, for each table, its name, content URIs, MIME types, default sort order and column
 * names. Events and Members follow the same layout, and _ID comes from BaseColumns. The provider
 * builds its URI matcher, schema and projection maps from these names, so a change here changes
 * the stored data layout as well.
 */
package net.norridex.organizer.controllers;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class Tables {
	
	public static final String AUTHORITY="net.norridex.organizer.mycontentprovider";
	
	public static final class Events implements BaseColumns {

		private static final String SCHEME = "content://";
		private static final String PATH_EVENTS = "/events";
		private static final String PATH_EVENT_ID = "/events/";
		/**
		 * Index into Uri.getPathSegments(). For example, ".../events/7" has the segments "events"
		 * and "7", so the id is at index 1.
		 */
		public static final int EVENT_ID_PATH_POSITION = 1;
		public static final String TABLE_NAME = "events";
		/**
		 * Its path "events" is the one the provider's matcher maps to the whole-table EVENTS code.
		 */
		public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_EVENTS);
		/**
		 * The provider's insert() appends the new row id to this base with
		 * ContentUris.withAppendedId.
		 */
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_EVENT_ID);
		public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_EVENT_ID + "/#");
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.norridex.organizer";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.norridex.organizer";
		/**
		 * The provider's query() uses this Events value as the default order for both tables.
		 */
		public static final String DEFAULT_SORT_ORDER = "_id ASC";

		public static final class Columns {
			/**
			 * These names must match the schema created in the provider's DatabaseHelper and its
			 * projection map. C13 to C15 came with database version 2.
			 */
			public static final String C01_TYPE = "type";
			public static final String C02_TITLE = "title";
			public static final String C03_STARTTIME = "starttime";
			public static final String C04_ENDTIME = "endtime";
			public static final String C05_REMINDER = "reminder";
			public static final String C06_PLACENAME = "placename";
			public static final String C07_PLACELAT = "placelat";
			public static final String C08_PLACELNG = "placelng";
			public static final String C09_STATUS = "status";
			public static final String C10_PRIORITY = "priority";
			public static final String C11_CATEGORY = "category";
			public static final String C12_COMMENT = "comment";
			public static final String C13_REPEAT_ID = "repeat_id";
			public static final String C14_REPEAT_TYPE = "repeat_type";
			public static final String C15_REPEAT_INTERVAL = "repeat_interval";

		}
		
	}
	
	public static final class Members implements BaseColumns {

		private static final String SCHEME = "content://";
		private static final String PATH_MEMBERS = "/members";
		private static final String PATH_MEMBER_ID = "/members/";
		/**
		 * Works the same way as the events index: segment 0 is "members" and segment 1 is the row
		 * id.
		 */
		public static final int MEMBER_ID_PATH_POSITION = 1;
		public static final String TABLE_NAME = "members";
		public static final Uri CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_MEMBERS);
		public static final Uri CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_MEMBER_ID);
		public static final Uri CONTENT_ID_URI_PATTERN = Uri.parse(SCHEME + AUTHORITY + PATH_MEMBER_ID + "/#");
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.norridex.organizer";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.norridex.organizer";
		public static final String DEFAULT_SORT_ORDER = "_id ASC";

		public static final class Columns {
			/**
			 * insert() stores 0 here when a member is added without this column.
			 */
			public static final String C01_EVENT_ID = "event_id";
			public static final String C02_NAME = "name";
			public static final String C03_PHONE = "phone";
		}
		
	}
	
}
