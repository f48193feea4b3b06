package net.norridex.banners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Mail, store page and sharing for the maker's apps. Callers may pass the application context,
 * so every intent starts a new task.
 */
public class EmailActivity {

	private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

	/**
	 * Opens a mail to write, with the app's name as the subject.
	 */
	public static void emailIntent(Context context, String appName) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, appName);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Opens this app's page in the store.
	 */
	public static void openGooglePlay(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + context.getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Offers the app's name and store address to share.
	 */
	public static void shareProgram(Activity activity, String appName, String packageName) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, appName);
		intent.putExtra(Intent.EXTRA_TEXT, appName + " " + STORE_URL + packageName);
		Intent chooser = Intent.createChooser(intent, appName);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(chooser);
	}
}
