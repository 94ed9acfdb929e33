/*
 * Keeps one VoiceboxesSyncAdapter, created on the first onCreate while holding a class-wide lock,
 * and returns that adapter's sync binder to the system from onBind.
 */
package de.obvivex.tksuitees.voiceboxes;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service for the system to call into the SyncAdapter
 */
public class VoiceboxesSyncService extends Service {
	private VoiceboxesSyncAdapter syncAdapter = null;
	private static final Object lock = new Object();

	@Override
	public void onCreate() {
		synchronized (lock) {
			if (syncAdapter == null) {
				syncAdapter = new VoiceboxesSyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Android calls onCreate before onBind, so syncAdapter is set by this point.
		return syncAdapter.getSyncAdapterBinder();
	}
}
