/*
 * Stand-in for the outside usage reporting library (Answers), which no package registry here
 * serves. It only writes to android.util.Log and does nothing else.
 */
package com.crashlytics.android.answers;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
    private static final Answers instance = new Answers();

    public static Answers getInstance() {
        return instance;
    }

    public void logSignUp(SignUpEvent event) {
        Log.i("Answers", "logSignUp(" + event + ")");
    }
}
