/*
 * Creates one ConnectionsSyncAdapter when Android creates the service and returns its binder to
 * clients that bind. onBind depends on onCreate, which Android runs first.
 */
package de.obvivex.tksuitees.connections;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ConnectionsSyncService extends Service {

    private static final Object LOCK = new Object();
    private ConnectionsSyncAdapter syncAdapter;

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        synchronized (LOCK) {
            if (syncAdapter == null) {
                syncAdapter = new ConnectionsSyncAdapter(getApplicationContext(), true);
            }
        }
    }
}
