package tv.ip.my.util;

import android.support.annotation.NonNull;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tv.ip.my.controller.AppController;

/**
 * File entries are written for every role except USER, whether or not AppController.DEBUG is set.
 * Logcat output depends only on DEBUG.
 */
public class Logger {
	private static final String FILENAME = "sdcard/log.file";
	private static final int MAX_LOG_SIZE = 300000; // characters
	private static final int LOG_CHECK_INTERVAL_MS = 10000; // 10 seconds
	private static Timer timer = null;
	
	/*
	 * Messages longer than 4000 characters are split into chunks before
	 * being sent to logcat
	 */
	public static void log(@NonNull String TAG, @NonNull String msg) {
		if (AppController.DEBUG) {
			final int LOG_MAX_SIZE = 4000;
			if (msg.length() > LOG_MAX_SIZE) {
				int chunkCount = msg.length()
						/ LOG_MAX_SIZE; // integer division
				// Example: a 9000-character message gives chunkCount 2 and three chunks, 0-4000,
				// 4000-8000 and 8000-9000. The last chunk runs to the end of the message.
				for (int i = 0; i <= chunkCount; i++) {
					int max = LOG_MAX_SIZE * (i + 1);
					if (max >= msg.length()) {
						Log.v(TAG, "chunk " + i + " of " + chunkCount + ":"
								+ msg.substring(LOG_MAX_SIZE * i));
					} else {
						Log.v(TAG, "chunk " + i + " of " + chunkCount + ":"
								+ msg.substring(LOG_MAX_SIZE * i, max));
					}
				}
			} else {
				Log.d(TAG, msg);
			}
		}

		// Also log to file if needed
		log("VERBOSE:" + TAG, msg, true, false);
	}

	public static void logError(@NonNull String TAG, @NonNull String msg) {
		if (AppController.DEBUG) {
			Log.e(TAG, msg);
		}

		// Also log to file if needed
		log("ERROR:" + TAG, msg, true, false);
	}

	public static void logError(@NonNull String TAG, @NonNull String msg, Exception ex) {
		if (AppController.DEBUG) {
			Log.e(TAG, msg, ex);
		}

		// Also log to file if needed
		log("ERROR:" + TAG, msg + " -> " + (ex != null ? ex.getMessage() : ""), true, false);
	}

	/**
	 * Can log this string (Adding the TAG if any)
	 * 
	 * @param TAG
	 *            if not null, will be added to the starting of the entry
	 * @param msg
	 *            the message to be logged
	 * @param addTimestamp
	 *            if true, a timestamp will be added to the beggining of the
	 *            logged msg
	 * @param clearLogFirst
	 *            if true, clear the log.file before continuing to log
	 */
	public static void log(String TAG, String msg, boolean addTimestamp, boolean clearLogFirst) {
		// Don't log anything for regular users
		if (AppController.getInstance().getUserRole() == AppController.UserRole.USER) {
			return;
		}

		if (TAG != null && TAG.length() > 0) {
			// A null or empty TAG leaves the message unprefixed, which the size check relies on
			// when it rewrites the file's tail.
			msg = String.format("%s : %s", TAG, msg);
		}

		// Clearing happens before the append, so afterwards the file holds only this entry.
		if (clearLogFirst) {
			clearLog();
		}

		// Try to save to file
		appendLog(msg, addTimestamp);
	}

	/**
	 * Appends a log error entry to the internal log.file
	 * 
	 * @param msg 		message to log to log.file
	 * @param addTS 	whether to add a timestamp onto the message
	 */
	private static void appendLog(String msg, boolean addTS) {
		// Create file if needed
		File logfile = new File(FILENAME);
		if (!logfile.exists()) {
			try {
				logfile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}

		// Append to file
		try {
			String outMsg;
			// Check if need to add timestamp
			if (addTS) {
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
				String timeStamp = df.format(new Date());

				// Log event
				outMsg = String.format("%s %s", timeStamp, msg.trim());
			} else {
				outMsg = msg;
			}

			// Actual filewriting
			BufferedWriter buf = new BufferedWriter(new FileWriter(logfile, true));
			buf.append(outMsg);
			buf.newLine();
			buf.close();
			
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		
		// Start log check timer to verify the lof file size
		// (in a separate thread)
		if(timer == null) {
			startLogCheckLoop();
		}
	}


	/**
	 * Get the actual log file
	 * 
	 * @return the string with the current log.file logged contents
	 */
	public static String getFileContent() {
		String content = "";
		// Returns "" when the file is missing or unreadable. Every line read, including the last,
		// ends with the platform line separator.
		if (new File(FILENAME).exists()) {
			BufferedReader br = null;
			String sCurrentLine;
			try {
				br = new BufferedReader(new FileReader(FILENAME));
				StringBuilder sb = new StringBuilder();
				while ((sCurrentLine = br.readLine()) != null) {
					sb.append(sCurrentLine);
					sb.append(System.lineSeparator());
				}
				content = sb.toString();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null)
						br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		return content;
	}

	/**
	 * Delete the log file
	 */
	public static void clearLog() {
		File logfile = new File(FILENAME);
		if (!logfile.exists()) {
			return;
		}
		logfile.delete();
	}
	
	
	/**
	 * Runs every LOG_CHECK_INTERVAL_MS to check for the Log file contents size
	 * and clear it if necessary.
	 */
	private static void startLogCheckLoop() {
		if(timer != null) {
			return;
		}
		
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				String fileContent = getFileContent().trim();
				// Above 300000 characters after trimming, the file is deleted and rewritten with
				// only its last 300000 characters, which may begin mid-line.
				if(fileContent.length() > MAX_LOG_SIZE) {
					// Log the last MAX_LOG_SIZE chars without timestamp
					log(null, fileContent.substring(fileContent.length() - MAX_LOG_SIZE), 
						false, true);
				}
			}
		}, LOG_CHECK_INTERVAL_MS, LOG_CHECK_INTERVAL_MS);
	}
	
}
