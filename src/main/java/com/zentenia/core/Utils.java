package com.zentenia.core;

import android.util.Log;

public class Utils {

	/** The analytics service is not rebuilt: the event goes to the log. */
	public static void reportFlurryEvent(String event, String value) {
		Log.i("Flurry", event + ": " + value);
	}
}
