package de.obvivex.tksuitees.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service exposing the contacts sync adapter to the system
 *
 * Has to be configured in the manifest
 */
public class ContactsSyncService extends Service {

    /** Service to sync the contact with the Android phone book app */
    private ContactsSyncAdapter syncAdapter;

    /** Object to lock the creation of the sync adapter */
    private static final Object LOCK = new Object();

    /** Creates the sync adapter as soon as creating the service */
    @Override public void onCreate() {
        // The adapter is built once here so that every later onBind hands out the binder of the
        // same instance. The lock is static, so it is shared by all service instances.
        synchronized (LOCK) {
            if (syncAdapter == null) {
                syncAdapter = new ContactsSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    /** Service binding, returns the binder of the sync adapter */
    @Override public IBinder onBind(Intent intent) {
        // The platform calls onCreate before onBind, so syncAdapter is already set when this runs.
        return syncAdapter.getSyncAdapterBinder();
    }
}
