/*
 * Stand-in for the outside Firebase library, which no package registry here serves. Cloud push
 * can't be had here, so nothing delivers messages to this service; a test may call
 * onMessageReceived itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
