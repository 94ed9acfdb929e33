/*
 * Asks for a sync of all connection provider authorities, tagged with the push reason, each time a
 * Firebase Cloud Messaging message arrives; the message content is only logged.
 */
package de.obvivex.tksuitees.notifications;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.connections.ConnectionsFragment;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;

public class EsFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.i("EsFcmListenerService", "onMessageReceived(" + message + ")");
        Bundle bundle = new Bundle();
        // The reason is stored as the enum's ordinal, so its meaning depends on the declaration
        // order of SyncReason.
        bundle.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.PUSH.ordinal());
        SyncAccountManager syncAccountManager = new SyncAccountManager(getApplicationContext());
        syncAccountManager.requestSync(ConnectionsFragment.providerAuthorities, bundle);
    }
}
