/*
 * Stands in for the device's contacts. A query for CONTACT gives one row with id 5, NAME and a
 * phone flag of "1". A phone query filtered on contact 5 gives PHONE. Every other query gives an
 * empty cursor, and inserts, deletes and updates change nothing.
 */
package net.norridex.organizer;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The host's part: the device's contacts, holding one contact with a phone.
 */
public class FakeContacts extends ContentProvider {

	public static final Uri CONTACT = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5");
	public static final String NAME = "Иван Петров";
	public static final String PHONE = "+7 495 123-45-67";

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (uri.equals(CONTACT)) {
			MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name", "has_phone_number" });
			c.addRow(new Object[] { 5, NAME, "1" });
			return c;
		}
		MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
		// The selection must equal this exact string, so any other form of the same filter, or a
		// filter passed through selectionArgs, gives an empty cursor.
		if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && "contact_id = 5".equals(selection))
			c.addRow(new Object[] { PHONE });
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
