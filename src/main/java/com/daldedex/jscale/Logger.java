/*
 * Sends debug messages to Android's log under one fixed tag.
 */
package com.daldedex.jscale;

import android.util.Log;

public class Logger {
    private static final String TAG = "jScale";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
