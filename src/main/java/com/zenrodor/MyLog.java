/*
 * Static debug logging that passes only the message text to Log.d, with logName or a given tag,
 * and only when LEVEL is below Log.ERROR; at the default LEVEL nothing is logged.
 */
package com.zenrodor;

import android.util.Log;

public class MyLog {

	public static String logName = "MyLog";
	public static int LEVEL = Log.ERROR;
	
	public static void d(String msgFormat) {
		d(logName, msgFormat);
	}

	public static void d(String msgFormat, Throwable t) {
		d(logName, t, msgFormat);
	}

	// Log with Throwable
	public static void d(String TAG, Throwable t, String msgFormat, Object... args) {

		if (LEVEL < Log.ERROR) {
			Log.d(TAG, msgFormat);
		}

	}

	public static void d(String TAG, String msgFormat, Object... args) {
		if (LEVEL < Log.ERROR) {
			Log.d(TAG, msgFormat);
		}
	}

}
