/*
 * Creates one MultifunctionsSyncAdapter in onCreate under a static lock and gives its binder to
 * the system on bind; onBind relies on onCreate having already set syncAdapter.
 */
package de.obvivex.tksuitees.multifunctions;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MultifunctionsSyncService extends Service {
    private static final Object syncAdapterLock = new Object();
    private MultifunctionsSyncAdapter syncAdapter = null;

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        synchronized (syncAdapterLock) {
            if (syncAdapter == null) {
                // The application context is used so the adapter does not hold on to the service.
                syncAdapter = new MultifunctionsSyncAdapter(getApplicationContext(), true);
            }
        }
    }
}
