package de.obvivex.tksuitees;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.gson.JsonObject;

import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.host.HostContacts;
import de.obvivex.tksuitees.host.HostProcess;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.host.HostWifi;
import de.obvivex.tksuitees.login_wizard.SyncFragment;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;

import org.robolectric.RuntimeEnvironment;

/** A phone with the app on the PBX's LAN, where user1 has signed in as the login wizard does it. */
public final class AppSetup {
    private AppSetup() {}

    /** The PBX serves this data; the app starts as a new process on the phone, with no account yet. */
    public static SyncAccountManager fresh(JsonObject data) throws Exception {
        PbxData.use(data);
        HostWifi.on();
        HostContacts.install();
        HostSyncs.install();
        HostProcess.start();
        return new SyncAccountManager(RuntimeEnvironment.getApplication());
    }

    /** As fresh(data), then user1's account is added and its initial syncs run. */
    public static SyncAccountManager signIn(JsonObject data) throws Exception {
        SyncAccountManager accounts = fresh(data);
        signIn(accounts, "user1", "secret1");
        return accounts;
    }

    /** This user's account is added, as the login wizard does it, and its initial syncs run. */
    public static void signIn(SyncAccountManager accounts, String user, String password) throws Exception {
        assertTrue(accounts.addAccount(PbxData.PBX_IP, user, password));
        Bundle extras = new Bundle();
        extras.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.INITIAL.ordinal());
        accounts.requestSync(SyncFragment.AUTHORITIES, extras);
        HostSyncs.runPending();
    }
}
