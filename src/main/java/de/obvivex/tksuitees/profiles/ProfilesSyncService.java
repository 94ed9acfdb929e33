/*
 * Builds one ProfilesSyncAdapter in onCreate, guarded by a static lock, and gives its binder to
 * the sync framework in onBind, which relies on onCreate having run first.
 */
package de.obvivex.tksuitees.profiles;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service to handle Account sync for profiles.
 */
public class ProfilesSyncService extends Service {
    private static final Object lock = new Object();
    private ProfilesSyncAdapter syncAdapter;

    public ProfilesSyncService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onCreate() {
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new ProfilesSyncAdapter(
                        getApplicationContext(), true);
            }
        }
    }
}
