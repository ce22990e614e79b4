package com.fx.stubs;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not part of this project: it only logs each event
 * name under its own tag.
 */
public class Analytics {
	public static final String TAG = "Analytics";

	public static void onEvent(String eventId) {
		Log.i(TAG, eventId);
	}
}
