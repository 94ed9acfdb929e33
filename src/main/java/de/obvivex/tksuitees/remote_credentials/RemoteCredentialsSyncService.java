/*
 * Creates the RemoteCredentialsSyncAdapter once under a lock in onCreate and returns its binder to
 * the sync framework in onBind. The adapter is kept in a static field, so every instance of this
 * service in one process uses the same adapter.
 */
package de.obvivex.tksuitees.remote_credentials;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service to handle Account sync for login data.
 */
public class RemoteCredentialsSyncService extends Service {

    private static final Object lock = new Object();
    private static RemoteCredentialsSyncAdapter syncAdapter = null;

    public RemoteCredentialsSyncService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new RemoteCredentialsSyncAdapter(
                        getApplicationContext(), true);
            }
        }

    }
}
