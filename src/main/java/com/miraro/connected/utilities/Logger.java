package com.miraro.connected.utilities;

import android.util.Log;

/**
 * The app's static log: every message goes to logcat under one tag, or under the caller's tag.
 */
public final class Logger {
	private static final String TAG = "Connected";

	private Logger() {
	}

	public static void log(String message) {
		Log.d(TAG, String.valueOf(message));
	}

	public static void logTagged(String tag, String message) {
		Log.d(tag, String.valueOf(message));
	}

	public static void logInfo(String message) {
		Log.i(TAG, String.valueOf(message));
	}

	public static void logWarning(String message) {
		Log.w(TAG, String.valueOf(message));
	}

	public static void warning(String message) {
		logWarning(message);
	}

	public static void logError(String message, Throwable t) {
		Log.e(TAG, String.valueOf(message), t);
	}

	public static void logThrowable(Throwable t) {
		Log.e(TAG, String.valueOf(t), t);
	}
}
