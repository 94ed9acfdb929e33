/*
 * Robolectric tests of the remote credentials sync. Each test signs user1 in against the sample
 * PBX data, requests the sync for the remote credentials authority and runs it through HostSyncs.
 * It then checks the account's stored remote login, the error types the sync broadcast, and the
 * requests written to PbxData.log(). setUp registers a receiver that collects every broadcast
 * error type into errors, so each check of errors reads what the syncs reported since the last
 * clear. Log checks start at a mark taken as the log's length before a sync, so only that sync's
 * requests are matched.
 */
package de.obvivex.tksuitees.remote_credentials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import de.obvivex.tksuitees.AppSetup;
import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.accounts.AccountStore;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.log.AppError.ErrorType;
import de.obvivex.tksuitees.misc.BaseSyncAdapter.SyncReason;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteCredentialsSyncTest {
    /**
     * Content authorities handed to requestSync. REMOTE runs the credentials sync, and USERS runs
     * a routine sync that logs in with the stored credentials.
     */
    private static final String REMOTE = "de.obvivex.tksuitees.providers.remotecredentials";
    private static final String USERS = "de.obvivex.tksuitees.providers.users";
    /**
     * Error types from sync status broadcasts, appended in arrival order by the receiver from
     * setUp and cleared by syncThroughStates.
     */
    private final List<ErrorType> errors = new ArrayList<>();
    private JsonObject data;
    private SyncAccountManager accounts;
    private AccountStore account;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        data = PbxData.sample();
        accounts = AppSetup.fresh(data);
        assertTrue(accounts.addAccount(PbxData.PBX_IP, "user1", "secret1"));
        account = accounts.getActiveAccount();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only broadcasts whose KEY_STATUS is KEY_ERROR carry an AppError, and every other
                // status is ignored.
                if ("KEY_ERROR".equals(intent.getStringExtra("KEY_STATUS")))
                    errors.add(((AppError) intent.getSerializableExtra("KEY_ERROR")).errorType);
            }
        }, new IntentFilter("KEY_SYNC_STATUS"), Context.RECEIVER_NOT_EXPORTED);
    }

    /** The credential requests the stand-in logged from mark on, once it logged count of them. */
    private static List<String> credentialCalls(int mark, int count) throws InterruptedException {
        List<String> calls = new ArrayList<>();
        // Polls up to 100 times, 20 ms apart, because the log entry is written after the answer.
        // The list is rebuilt on each pass so matches are never counted twice, and the loop stops
        // once count matches are there. If they never appear, the shorter list is returned and the
        // caller's assertion fails.
        for (int i = 0; i < 100 && calls.size() < count; i++, Thread.sleep(20)) {
            calls.clear();
            // Searches only the log text after mark, matching entries of the form
            // "remoteAppAccessCredentials #<n> state <n>".
            Matcher m = Pattern.compile("remoteAppAccessCredentials #\\d+ state \\d+").matcher(PbxData.log().substring(mark));
            while (m.find())
                calls.add(m.group());
        }
        return calls;
    }

    /** Asserts that the stand-in logged text after mark (it logs just after answering). */
    private static void assertLogged(int mark, String text) throws InterruptedException {
        // Uses the same polling as credentialCalls. On failure, the assertion message shows
        // everything logged after mark.
        for (int i = 0; i < 100 && !PbxData.log().substring(mark).contains(text); i++)
            Thread.sleep(20);
        assertTrue(PbxData.log().substring(mark), PbxData.log().substring(mark).contains(text));
    }

    /** The PBX's remote access answers these states, one per credentials request (the last repeats); a credentials sync runs. */
    private void syncThroughStates(int... states) throws Exception {
        JsonArray array = new JsonArray();
        for (int state : states)
            array.add(state);
        // Replaces the remote access state list, and PbxData.use makes the changed data the one
        // the PBX answers from. For example, states 1, 2, 3 answer the first three credential
        // requests with 1, 2 and 3, and any later request with 3.
        data.getAsJsonObject("remote").add("appAccessState", array);
        PbxData.use(data);
        // Cleared just before the sync, so errors holds only this sync's reports.
        errors.clear();
        accounts.requestSync(new String[]{REMOTE}, null);
        HostSyncs.runPending();
    }

    @Test
    public void initialSyncStoresTheCredentialsThatRoutineSyncsLogInWith() throws Exception {
        // as the login wizard asks for it
        Bundle initial = new Bundle();
        // The sync reason travels in the extras as the enum's ordinal.
        initial.putInt("KEY_SYNC_REASON", SyncReason.INITIAL.ordinal());
        int mark = PbxData.log().length();
        accounts.requestSync(new String[]{REMOTE}, initial);
        HostSyncs.runPending();
        // Passing errors.toString() as the message names the unexpected error types on failure.
        assertEquals(errors.toString(), 0, errors.size());
        assertEquals("p4711-remote", account.getRemoteLogin());
        assertEquals("remote-secret", account.getRemotePassword());
        // The expected entry shows the initial sync's request going to PBX_IP on port 8443.
        assertLogged(mark, PbxData.PBX_IP + ":8443 /tksuite/api/user/action -> 200 remoteRequestStart #1");

        // The users sync needs the remote login stored above, so it must run after the credentials
        // sync.
        mark = PbxData.log().length();
        accounts.requestSync(USERS);
        HostSyncs.runPending();
        assertEquals(errors.toString(), 0, errors.size());
        assertLogged(mark, "P4711.remote2.telephony.example / -> 200 remote login p4711-remote");
    }

    @Test
    public void credentialsSyncReportsSwitchedOffAccessAndWaitsWhileItStarts() throws Exception {
        // a remote authentication error on the main screen marks the credentials invalid and asks for new ones
        account.setRemoteCredentialsInvalid(true);
        // With state 0 the sync reports PBX_REMOTE_SWITCH_OFF once and no remote login is stored.
        syncThroughStates(0);
        assertEquals(List.of(ErrorType.PBX_REMOTE_SWITCH_OFF), errors);
        assertNull(account.getRemoteLogin());

        int mark = PbxData.log().length();
        // States 1 and 2 make the sync ask again, and only state 3 yields credentials. So exactly
        // three numbered requests are expected, and afterwards the invalid mark is cleared.
        syncThroughStates(1, 2, 3);
        assertEquals(errors.toString(), 0, errors.size());
        assertEquals(List.of("remoteAppAccessCredentials #1 state 1", "remoteAppAccessCredentials #2 state 2",
                "remoteAppAccessCredentials #3 state 3"), credentialCalls(mark, 3));
        assertEquals("p4711-remote", account.getRemoteLogin());
        assertFalse(account.isRemoteCredentialsInvalid());
    }

    @Test
    public void eachSyncHasItsOwnTenRetries() throws Exception {
        account.setRemoteCredentialsInvalid(true);
        // the tunnel does not come up: the sync gives up after its 10 retries
        syncThroughStates(1);
        // With every answer 1, the sync reports PBX_REMOTE_TUNNEL_INACTIVE exactly once.
        assertEquals(List.of(ErrorType.PBX_REMOTE_TUNNEL_INACTIVE), errors);

        // the next sync that meets state 1 waits for the tunnel again
        syncThroughStates(1, 3);
        // No error means the first sync's used-up retries did not carry over, so this sync's retry
        // after state 1 reaches state 3.
        assertEquals(errors.toString(), 0, errors.size());
        assertEquals("p4711-remote", account.getRemoteLogin());
    }
}
