package app.util;

import android.util.Log;

import app.call.audio.AppController;

/**
 * Every method writes only when AppController.DEBUG is set; otherwise it does nothing.
 */
public class Logger2 {
	private static final int LOG_MAX_SIZE = 4000;

	/*
	 * Messages longer than 4000 characters are split into chunks before
	 * being sent to logcat
	 */
	public static void log(String TAG, String msg) {
		if (AppController.DEBUG) {
			if (msg.length() > LOG_MAX_SIZE) {
				// For example, 9000 chars gives 2, so chunks 0 to 3999, 4000 to 7999, and 8000 to
				// 8999.
				int chunkCount = msg.length() / LOG_MAX_SIZE; // integer division
				// <= gives chunkCount + 1 passes; the labels count from 0 up to chunkCount.
				for (int i = 0; i <= chunkCount; i++) {
					int max = LOG_MAX_SIZE * (i + 1);
					// The last chunk takes the rest of the string, so it is never cut past the
					// end.
					if (max >= msg.length()) {
						Log.v(TAG, "chunk " + i + " of " + chunkCount + ":" + msg.substring(LOG_MAX_SIZE * i));
					} else {
						Log.v(TAG, "chunk " + i + " of " + chunkCount + ":" + msg.substring(LOG_MAX_SIZE * i, max));
					}
				}
			} else {
				Log.d(TAG, msg);
			}
		}
	}

	public static void debug(String TAG, String msg) {
		if (AppController.DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void info(String TAG, String msg) {
		if (AppController.DEBUG) {
			Log.i(TAG, msg);
		}
	}

	public static void warn(String TAG, String msg) {
		if (AppController.DEBUG) {
			Log.w(TAG, msg);
		}
	}

	public static void error(String TAG, String msg) {
		if (AppController.DEBUG) {
			Log.e(TAG, msg);
		}
	}

	public static void error(String TAG, String msg, Throwable ex) {
		if (AppController.DEBUG) {
			Log.e(TAG, msg, ex);
		}
	}

	public static void logException(Throwable ex) {
		if (AppController.DEBUG) {
			Log.e("Logger2", "exception", ex);
		}
	}

	/**
	 * Same as logException, but at debug level.
	 */
	public static void d(Throwable ex) {
		if (AppController.DEBUG) {
			Log.d("Logger2", "exception", ex);
		}
	}
}
