/*
 * Runs in the background for two jobs. A broadcast receiver listens for intents of type
 * BR_RSS/BR_RSS_GET_DATA, cancels any running load and starts an AsyncTask that fetches the feed
 * into the shared result field. Progress and data are reported to the fragment registered through
 * startListening, while listen is true. A Timer task runs one second after onCreate and then at
 * each minute boundary; it queries all events and marks meetings past their start time and tasks
 * past their end time as expired. onDestroy unregisters the receiver, stops the timer and clears
 * notifications.
 */
package net.norridex.organizer.service;

import android.app.Service;
import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.text.format.DateUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import net.norridex.organizer.activities.MainActivity;
import net.norridex.organizer.controllers.Tables;
import net.norridex.organizer.fragments.ParentRssFragment;
import net.norridex.organizer.models.EventObject;
import net.norridex.organizer.models.RssObject;
import net.norridex.organizer.utils.Consts;
import net.norridex.organizer.utils.NetworkUtils;
import net.norridex.organizer.utils.NotificationUtils;

public class OrganizerService extends Service implements Consts {

	private AsyncTask<Void, Void, Void> mManageRssData;
	/**
	 * Passed as tokens so the handler's completion callbacks can tell the event query (0) from the
	 * status updates (1).
	 */
	protected static final int TOKEN_NOTIFY = 0;
	protected static final int TOKEN_STATUS = 1;
	private AsyncQueryHandler aqh;
	private Timer timer;
	private TimerTask task;
	private boolean listen;
	private ParentRssFragment mRssFragment;
	/**
	 * Written by the background fetch and read on the main thread in onPostExecute and
	 * updateRssList, hence volatile.
	 */
	private volatile RssObject result;

	private BroadcastReceiver mRssReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String url = "";
			if (intent.hasExtra("url")) {
				url = intent.getStringExtra("url");
			}

			// The filter registered in onCreate matches action BR_RSS with any BR_RSS/ type, but
			// only the GET_DATA type starts a load.
			String type = intent.getType();
			if (type.equals("BR_RSS" + File.separator + "BR_RSS_GET_DATA")) {
				// reload RSS data, cancelling a running load
				if (mManageRssData != null) {
					// cancel(true) may interrupt the old fetch, and a cancelled AsyncTask skips
					// onPostExecute, so only the newest load reports completion.
					mManageRssData.cancel(true);
				}
				mManageRssData = new ManageRssData(url).execute();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		aqh = new NotifyAsyncQueryHandler(getBaseContext());
		registerReceiver(mRssReceiver,
				IntentFilter.create("BR_RSS",
						"BR_RSS" + File.separator + "*"));

		//start timer process
		timer = new Timer();
		task = new MyTask();
		// The first status pass runs one second after creation; each run then schedules the next
		// one itself.
		timer.schedule(task, 1000L);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns a LocalBinder so in-process clients can reach the instance through getService
		// and then call startListening.
		return mBinder;
	}

	public class LocalBinder extends Binder {
		public OrganizerService getService() {
			return OrganizerService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public void onDestroy() {
		unregisterReceiver(mRssReceiver);

		if (timer != null) {
			timer.cancel();
		}
		NotificationUtils n = NotificationUtils.getInstance(getBaseContext());
		n.deleteAllNotifications();
	}

	/**
	 * Fragment callbacks are delivered only while listen is true and a fragment is set;
	 * stopListening clears both so a detached fragment is no longer called.
	 */
	public void startListening(ParentRssFragment parentRssFragment) {
		mRssFragment = parentRssFragment;
		listen = true;
	}

	public void stopListening() {
		listen = false;
		mRssFragment = null;
	}

	/**
	 * <code>ManageRssData</code>
	 */
	private class ManageRssData extends AsyncTask<Void, Void, Void> {

		private String url;

		public ManageRssData(String rssUrl) {
			this.url = rssUrl;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MainActivity.isLoaded = false;
			if (mRssFragment != null && listen) {
				/*
				 * Change Loading
				 */
				mRssFragment.onStartLoading(url);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the main thread; the parsed feed is published through the shared result
			// field, not through the task's return value.
			result = new RssObject(NetworkUtils.getRssByUrl(url));

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			if (result != null) {
				if (mRssFragment != null && listen) {
					/*
					 * Turn off Loading
					 */
					mRssFragment.onStopLoading(result.title);
				}

				// Hands the parsed feed to the fragment via onSetData after the loading indicator
				// has been switched off.
				updateRssList(url);
			} else {
				if (mRssFragment != null && listen) {
					/*
					 * Turn off Loading error
					 */
					mRssFragment.onErrorLoading(url);
				}
			}
		}
	}

	private void updateRssList(String url) {
		if (result != null) {
			if (mRssFragment != null && listen) {
				mRssFragment.onSetData(result);
			}
		} else {
			if (mRssFragment != null && listen) {
				mRssFragment.onErrorUpdating(url);
			}
		}
	}

	protected class MyTask extends TimerTask {
		@Override
		public void run() {
			// Queries every event row; the rows are handled in the handler's completion callback.
			aqh.startQuery(TOKEN_NOTIFY, null, Tables.Events.CONTENT_URI, null,
					null, null, null);

			ContentValues cv = new ContentValues();
			// process meetings
			// Active meetings whose start time has passed become expired
			cv.put("status", EventObject.STATUS_0_EXPIRED);
			// Meetings expire once their start time is earlier than now, read separately for each
			// update.
			aqh.startUpdate(TOKEN_STATUS, null,
					Tables.Events.CONTENT_URI,
					cv,
							"type = "
							+ EventObject.TYPE_0_MEETING + " AND "
							+ "status = "
							+ EventObject.STATUS_2_ACTIVE
							+ " AND "
							+ ("starttime < " + Calendar.getInstance().getTimeInMillis()),
					null);

			cv.clear();
			// Changed active meetings whose start time has passed become changed expired
			cv.put("status", EventObject.STATUS_4_EXPIRED_CHANGED);
			// Keeps the changed flag by moving 6 to 4 rather than to 0.
			aqh.startUpdate(
					TOKEN_STATUS,
					null,
					Tables.Events.CONTENT_URI,
					cv,
							"type = "
							+ EventObject.TYPE_0_MEETING + " AND "
							+ "status = "
							+ EventObject.STATUS_6_ACTIVE_CHANGED
							+ " AND "
							+ ("starttime < " + Calendar.getInstance().getTimeInMillis()),
					null);


			// process tasks
			cv.clear();
			// Active tasks whose end time has passed become expired
			cv.put("status", EventObject.STATUS_0_EXPIRED);
			// Tasks are judged by end time instead, so an active task stays active until its end
			// passes.
			aqh.startUpdate(TOKEN_STATUS, null,
					Tables.Events.CONTENT_URI,
					cv,
							"type = "
							+ EventObject.TYPE_1_TASK + " AND "
							+ "status = "
							+ EventObject.STATUS_2_ACTIVE
							+ " AND "
							+ ("endtime < " + Calendar.getInstance().getTimeInMillis()),
					null);

			cv.clear();
			// Changed active tasks whose end time has passed become changed expired
			cv.put("status", EventObject.STATUS_4_EXPIRED_CHANGED);
			aqh.startUpdate(
					TOKEN_STATUS,
					null,
					Tables.Events.CONTENT_URI,
					cv,
							"type = "
							+ EventObject.TYPE_1_TASK + " AND "
							+ "status = "
							+ EventObject.STATUS_6_ACTIVE_CHANGED
							+ " AND "
							+ ("endtime < " + Calendar.getInstance().getTimeInMillis()),
					null);

			/////// REINIT NEW TIMER
			timer.cancel();
			// The current Timer is cancelled from inside its own task, which lets this run finish;
			// a fresh Timer and task are needed because a cancelled Timer rejects new schedules.
			timer = new Timer();
			task = new MyTask();

			// next run at the start of the next minute
			long nexttime = DateUtils.MINUTE_IN_MILLIS - Calendar.getInstance().getTimeInMillis()
					% DateUtils.MINUTE_IN_MILLIS;
			// At 42,300 ms past the minute the delay is 60,000 − 42,300 = 17,700 ms; exactly on a
			// boundary it is a full 60,000.
			timer.schedule(task, nexttime);

		}

	}

}
