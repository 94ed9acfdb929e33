/*
 * Gives the sync framework a binder for one DiversionsSyncAdapter, which is created once in
 * onCreate and reused for every bind.
 */
package de.obvivex.tksuitees.diversions;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service for syncing diversions, uses DiversionsSyncAdapter.
 * @see DiversionsSyncAdapter
 */
public class DiversionsSyncService extends Service {

    /**
     * Static, so adapter creation is serialised across all instances of the service.
     */
    private static final Object lock = new Object();

    private DiversionsSyncAdapter syncAdapter;

    @Override
    public IBinder onBind(Intent intent) {
        // Relies on onCreate having run first, which Android does before any bind, so syncAdapter
        // is set.
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new DiversionsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

}
