/*
 * Does the same as the FCM listener for broadcast delivery: any received intent, whatever its
 * action or extras, triggers a sync request for the connection provider authorities with the push
 * reason.
 */
package de.obvivex.tksuitees.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.connections.ConnectionsFragment;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;

public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("GcmBroadcastReceiver", "onReceive(" + intent + ")");
        Bundle bundle = new Bundle();
        bundle.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.PUSH.ordinal());
        // A BroadcastReceiver is not a Context, so the context passed to onReceive is used
        // instead.
        SyncAccountManager syncAccountManager = new SyncAccountManager(context);
        syncAccountManager.requestSync(ConnectionsFragment.providerAuthorities, bundle);
    }
}
