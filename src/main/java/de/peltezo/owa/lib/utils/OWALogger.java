/*
 * Thin wrappers that write to the Android log at the debug, info and error levels.
 */
package de.peltezo.owa.lib.utils;

import android.util.Log;

/**
 * The library's log output, written to the Android log.
 */
public class OWALogger {
    public static void logDebugMessage(final String tag, final String message) {
        // String.valueOf turns a null message into the text "null" before it is logged.
        Log.d(tag, String.valueOf(message));
    }

    public static void logInfoMessage(final String tag, final String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void logErrorMessage(final String tag, final String message) {
        Log.e(tag, String.valueOf(message));
    }
}
