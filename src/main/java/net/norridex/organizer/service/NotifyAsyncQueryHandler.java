package net.norridex.organizer.service;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

import java.util.Calendar;

import net.norridex.organizer.models.EventObject;
import net.norridex.organizer.utils.NotificationUtils;

/**
 * Runs the queries of OrganizerService's timer. The TOKEN_NOTIFY result holds every event; each
 * active one whose reminder time has come gets a notification, which NotificationUtils posts once.
 */
public class NotifyAsyncQueryHandler extends AsyncQueryHandler {

	private Context mContext;

	public NotifyAsyncQueryHandler(Context context) {
		super(context.getContentResolver());
		mContext = context;
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		super.onQueryComplete(token, cookie, cursor);
		if (token != OrganizerService.TOKEN_NOTIFY || cursor == null)
			return;

		long now = Calendar.getInstance().getTimeInMillis();
		NotificationUtils n = NotificationUtils.getInstance(mContext);
		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			// The reminder is an absolute time; Long.MAX_VALUE (no reminder) never comes.
			long reminder = cursor.getLong(cursor.getColumnIndex("reminder"));
			if (status % 4 == EventObject.STATUS_2_ACTIVE && reminder <= now) {
				n.createInfoNotification(cursor.getString(cursor.getColumnIndex("title")),
						cursor.getInt(cursor.getColumnIndex("_id")),
						cursor.getLong(cursor.getColumnIndex("starttime")));
			}
		}
		cursor.close();
	}
}
