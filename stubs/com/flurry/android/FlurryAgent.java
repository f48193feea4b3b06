/*
 * Stand-in for Flurry analytics, which no registry serves. Sessions and events go nowhere; it
 * only lets the activities' onStart and onStop run.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void logEvent(String eventId) {
	}

	public static void onEndSession(Context context) {
	}
}
