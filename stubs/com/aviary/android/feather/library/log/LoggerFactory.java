/*
 * Stand-in for the Aviary SDK's LoggerFactory (the SDK is not served by any registry):
 * only the members this project calls; the console logger writes to android.util.Log.
 */
package com.aviary.android.feather.library.log;

import android.util.Log;

public class LoggerFactory {

	public enum LoggerType {
		ConsoleLoggerType
	}

	public interface Logger {
		void info(String message);
	}

	public static Logger getLogger(final String tag, LoggerType type) {
		return new Logger() {
			@Override
			public void info(String message) {
				Log.i(tag, message);
			}
		};
	}
}
