/*
 * Static helpers that send debug, warning and error messages to the Android log, all under one
 * fixed tag.
 */
package com.lanmebex.android.config;

import android.util.Log;

final class Logger {

    private static final String TAG = "Bastion";

    private Logger() {
    }

    static void debug(String message) {
        Log.d(TAG, message);
    }

    static void warn(String message) {
        Log.w(TAG, message);
    }

    static void error(String message, Throwable error) {
        Log.e(TAG, message, error);
    }
}
