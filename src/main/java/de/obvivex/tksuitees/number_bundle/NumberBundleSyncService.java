/*
 * Bound service that creates a number bundle sync adapter in onCreate and hands its binder to the
 * sync framework.
 */
package de.obvivex.tksuitees.number_bundle;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class NumberBundleSyncService extends Service {

    private static final Object syncLock = new Object();
    private NumberBundleSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        // The lock is static, so adapter creation is serialized across instances of this service.
        synchronized (syncLock) {
            if (syncAdapter == null) {
                syncAdapter = new NumberBundleSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
