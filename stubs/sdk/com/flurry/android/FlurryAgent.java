// Stand-in for the Flurry analytics SDK: records and sends nothing.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {

	public static void logEvent(String eventId) {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
