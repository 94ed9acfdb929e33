/*
 * Stand-in for the outside crash reporting library (Crashlytics), which no package registry here
 * serves. It only writes to android.util.Log and does nothing else.
 */
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static final String TAG = "Crashlytics";

    /**
     * The app passes Log priorities and also level letters ('D', 'E', ...); anything outside the
     * Log priorities is written as DEBUG.
     */
    public static void log(int priority, String tag, String msg) {
        Log.println(priority >= Log.VERBOSE && priority <= Log.ASSERT ? priority : Log.DEBUG, TAG, tag + ": " + msg);
    }

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "logException", throwable);
    }
}
