/*
 * Bound service that hands the sync framework the binder of a push registration sync adapter.
 */
package de.obvivex.tksuitees.notifications;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushRegistrationSyncService extends Service {

    private static final Object syncLock = new Object();
    private PushRegistrationSyncAdapter syncAdapter;

    @Override
    public IBinder onBind(Intent intent) {
        // Android calls onCreate before onBind, so syncAdapter is already set here.
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        synchronized (syncLock) {
            if (syncAdapter == null)
                syncAdapter = new PushRegistrationSyncAdapter(getApplicationContext(), true);
        }
    }
}
