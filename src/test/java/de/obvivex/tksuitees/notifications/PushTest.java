/*
 * Robolectric tests of push handling. setUp builds a fresh app state from the sample PBX data and
 * adds one account, which becomes the active one. The first test runs the initial
 * remote-credentials sync, then switches on automatic sync for the push-registration authority and
 * waits until the registration request shows up in the PBX log. The second test delivers a push
 * message to the messaging service and then a c2dm broadcast, counting after each one the PUSH
 * sync requests recorded by Robolectric through pushSyncRequests().
 */
package de.obvivex.tksuitees.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import com.google.firebase.messaging.RemoteMessage;
import de.obvivex.tksuitees.AppSetup;
import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.accounts.AccountStore;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;
import de.obvivex.tksuitees.misc.BaseSyncAdapter.SyncReason;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Authority of the push-registration sync; the last recorded sync run must belong to it.
     */
    private static final String PUSH_REGISTRATION = "de.obvivex.tksuitees.providers.pushregistration";
    private Application app;
    private SyncAccountManager accounts;
    private AccountStore account;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        accounts = AppSetup.fresh(PbxData.sample());
        assertTrue(accounts.addAccount(PbxData.PBX_IP, "user1", "secret1"));
        account = accounts.getActiveAccount();
    }

    @Test
    public void pushRegistrationSyncRegistersTheTopicAtThePbx() throws Exception {
        // the wizard's initial sync of the remote credentials brings product id, user uuid and remote access login
        Bundle initial = new Bundle();
        // The sync reason travels as the enum ordinal under KEY_SYNC_REASON, just as
        // pushSyncRequests() reads it back.
        initial.putInt("KEY_SYNC_REASON", SyncReason.INITIAL.ordinal());
        accounts.requestSync(new String[]{"de.obvivex.tksuitees.providers.remotecredentials"}, initial);
        // runPending() runs the syncs requested so far, so the product id, user uuid and login are
        // stored before push registration starts.
        HostSyncs.runPending();

        // enableSync turns automatic sync on for each authority; that starts this one
        int mark = PbxData.log().length();
        ContentResolver.setSyncAutomatically(account.getAccount(), PUSH_REGISTRATION, true);
        HostSyncs.runPending();
        // The newest entry in runs() is taken as the push-registration run just started.
        HostSyncs.Run run = HostSyncs.runs().get(HostSyncs.runs().size() - 1);
        assertEquals(PUSH_REGISTRATION, run.authority);
        assertFalse(run.toString(), run.result.hasError());
        String uuid = "6f1c2a10-0002-4e7a-9b1d-000000000002";
        // The topic is "P4711" directly followed by the user uuid, and the same uuid is sent as
        // the user.
        String expected = "/tksuite/api/user/action -> 200 activatePushRequest topic P4711" + uuid + " user " + uuid;
        // Polls up to 100 times at 20 ms, about 2 seconds, so a request that is logged after the
        // sync run returns still counts.
        for (int i = 0; i < 100 && !PbxData.log().substring(mark).contains(expected); i++)
            Thread.sleep(20);
        assertTrue(PbxData.log().substring(mark), PbxData.log().substring(mark).contains(expected));
    }

    @Test
    public void pushMessageAndGcmBroadcastRequestThePushSync() {
        // onMessageReceived is called directly on a created service with an empty RemoteMessage.
        Robolectric.buildService(EsFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage());
        assertEquals(1, pushSyncRequests());

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()));
        // Idling the main looper delivers the broadcast to its receiver before the requests are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Two requests each means the broadcast asked for the same three syncs once more.
        assertEquals(2, pushSyncRequests());
    }

    /** How many PUSH syncs of connections, users and number bundles (and nothing else) were requested. */
    private int pushSyncRequests() {
        List<String> requested = new ArrayList<>();
        // -1 marks that no requested authority has been seen yet; every later one must match the
        // first count.
        int count = -1;
        for (String authority : BaseSyncAdapter.providerAuthorities) {
            ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account.getAccount(), authority);
            if (status == null || status.syncRequests == 0)
                continue;
            // Only the part after the last dot is kept, e.g. "users" from the users provider
            // authority.
            requested.add(authority.substring(authority.lastIndexOf('.') + 1));
            // The extras are those of the latest request, which must carry the PUSH reason.
            assertEquals(SyncReason.PUSH.ordinal(), status.syncExtras.getInt("KEY_SYNC_REASON"));
            assertTrue(count == -1 || count == status.syncRequests);
            count = status.syncRequests;
        }
        // The order follows BaseSyncAdapter.providerAuthorities, and a request for any other
        // authority makes this fail, so the returned count is always the count shared by exactly
        // these three.
        assertEquals(List.of("users", "numberbundle", "connections"), requested);
        return count;
    }
}
