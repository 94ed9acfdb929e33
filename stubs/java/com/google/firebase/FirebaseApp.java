/*
 * Stand-in for the outside Firebase library, which no package registry here serves. Cloud push
 * can't be had here: initializing only writes a log line.
 */
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    public static void initializeApp(Context context) {
        Log.d("FirebaseApp", "initializeApp(" + context + ")");
    }
}
