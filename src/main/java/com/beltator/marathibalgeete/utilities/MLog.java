package com.beltator.marathibalgeete.utilities;

import android.util.Log;

/**
 * One place for the app's debug output, under a single log tag.
 */
public class MLog {
	public static final String TAG = "MarathiBalgeete";

	public static void log(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}
}
