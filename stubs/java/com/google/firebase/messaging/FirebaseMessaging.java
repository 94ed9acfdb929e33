/*
 * Stand-in for the outside Firebase library, which no package registry here serves. Cloud push
 * can't be had here: subscribing only writes a log line, and the task completes at once.
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "subscribeToTopic(" + topic + ")");
        return new Task<>(null);
    }
}
