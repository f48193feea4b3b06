/*
 * Starts and binds the app's background service when the process starts, and keeps a static handle
 * to itself as a global Context. Once the binding connects, it hooks the RSS fragment into the
 * service if that fragment exists. It then broadcasts a request for feed data, using the URL from
 * default shared preferences. The bound service instance is exposed through getService and cleared
 * when the connection drops.
 */
package net.norridex.organizer;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.File;

import net.norridex.organizer.fragments.MainRssFragment;
import net.norridex.organizer.service.OrganizerService;
import net.norridex.organizer.utils.Consts;

public class OrganizerApplication extends Application implements Consts {
	private OrganizerService mService;
	private boolean mIsServiceBound;

	private static OrganizerApplication instance;

	/**
	 * Set in the constructor, so getContext already returns the application before onCreate runs.
	 */
	public OrganizerApplication() {
		instance = this;
	}

	public static Context getContext() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Starting the service as well as binding it keeps the service running after the binding
		// is released.
		startService(new Intent(this, OrganizerService.class));
		bindService(new Intent(this, OrganizerService.class), mConnection,
				BIND_AUTO_CREATE);
	}

	private void stopMyService() {
		if (mIsServiceBound) {
			unbindService(mConnection);
			mIsServiceBound = false;
		}
		if (mService != null) {
			stopService(new Intent(this, OrganizerService.class));
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ((OrganizerService.LocalBinder) service).getService();
			mIsServiceBound = true;

			if (MainRssFragment.This != null)
				mService.startListening(MainRssFragment.This);

			Intent intent = new Intent("BR_RSS");
			intent.setDataAndType(Uri.parse("BR_RSS"), "BR_RSS"
					+ File.separator + "BR_RSS_GET_DATA");
			intent.putExtra(
					"url",
					PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).getString(
							"prefs_rss_feed", "news.yandex.ru"));
			sendBroadcast(intent);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			mIsServiceBound = false;
		}
	};

	/** Method to interact with the service */
	public OrganizerService getService() {
		return mService;
	}
}
