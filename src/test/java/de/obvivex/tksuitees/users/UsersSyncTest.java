/*
 * Robolectric test that the users and number bundle syncs copy the PBX's lists into the app's
 * provider tables and keep them in step. setUp builds fresh accounts from the sample data and adds
 * user1. The test then runs an initial sync, changes the data through PbxData.use and runs a
 * manual sync, comparing rows after each. Last, it makes the login fail and checks that the tables
 * are kept. sync and rows are public and static so other tests can request syncs and read tables
 * the same way.
 */
package de.obvivex.tksuitees.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import de.obvivex.tksuitees.AppSetup;
import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.misc.BaseSyncAdapter.SyncReason;
import de.obvivex.tksuitees.number_bundle.NumberBundleContentProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J11 users and J12 number bundles: the app's syncs mirror the PBX's lists into its tables. */
@RunWith(RobolectricTestRunner.class)
public class UsersSyncTest {
    /**
     * Provider authorities handed to requestSync, each naming one sync.
     */
    static final String USERS = "de.obvivex.tksuitees.providers.users";
    static final String BUNDLES = "de.obvivex.tksuitees.providers.numberbundle";
    static final String REMOTE = "de.obvivex.tksuitees.providers.remotecredentials";
    private Application app;
    private SyncAccountManager accounts;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        accounts = AppSetup.fresh(PbxData.sample());
        assertTrue(accounts.addAccount(PbxData.PBX_IP, "user1", "secret1"));
    }

    /** Requests the syncs as the app does and lets the host's sync manager run them. */
    public static List<HostSyncs.Run> sync(SyncAccountManager accounts, SyncReason reason, String... authorities)
            throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("KEY_SYNC_REASON", reason.ordinal());
        // Counts earlier runs so that only the runs started by this call are returned.
        int before = HostSyncs.runs().size();
        // requestSync returns how many syncs it requested, which must be one per authority.
        assertEquals(authorities.length, accounts.requestSync(authorities, extras));
        HostSyncs.runPending();
        return HostSyncs.runs().subList(before, HostSyncs.runs().size());
    }

    /** The table's rows as "value|value|...", null shown as "". */
    public static List<String> rows(Application app, Uri uri, String selection, String order, String... columns) {
        List<String> rows = new ArrayList<>();
        // try-with-resources closes the cursor even when a read throws. The columns argument fixes
        // the order of the values in each row.
        try (Cursor c = app.getContentResolver().query(uri, columns, selection, null, order)) {
            while (c.moveToNext()) {
                String[] row = new String[columns.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = c.isNull(i) ? "" : c.getString(i);
                // For example, the columns objectId, fullName, extension give "/1:2|User One|12".
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    @Test
    public void usersAndNumberBundlesFollowThePbx() throws Exception {
        // the wizard's initial sync, on the LAN; it also fetches the remote access credentials
        for (HostSyncs.Run run : sync(accounts, SyncReason.INITIAL, REMOTE, USERS, BUNDLES))
            assertFalse(run.toString(), run.result.hasError());
        // Every row carries the active account's id, so the expected strings are built from it.
        int id = accounts.getActiveAccount().getId();
        assertEquals(Arrays.asList(id + "|/1:2|User One|12|6f1c2a10-0002-4e7a-9b1d-000000000002",
                id + "|/1:3|Administrator|10|6f1c2a10-0003-4e7a-9b1d-000000000003"),
                rows(app, UsersContentProvider.contentUri, null, "_id", "account_id", "objectId", "fullName", "extension", "uuid"));
        assertEquals(Arrays.asList(id + "|/11:1|internal|[12, 13]|Team A",
                id + "|/11:2|external|[0301234500, 0301234599]|Main lines"),
                rows(app, NumberBundleContentProvider.CONTENT_URI, null, "_id", "account_id", "objectId", "type", "numberList", "name"));

        // the PBX's lists change: one entry renamed, one gone, one new
        JsonObject data = PbxData.sample();
        JsonArray users = data.getAsJsonArray("users");
        users.get(0).getAsJsonObject().addProperty("fullName", "User Renamed");
        users.remove(1);
        // The new user copies the renamed first user, so it also reads "User Renamed", but gets
        // its own objectId /1:4 and extension 14.
        JsonObject user = users.get(0).getAsJsonObject().deepCopy();
        user.addProperty("objectId", "/1:4");
        user.addProperty("extension", "14");
        users.add(user);
        JsonArray bundles = data.getAsJsonArray("numberbundles");
        // Removing /11:1 moves /11:2 to index 0, and that entry is the one renamed to Lines.
        bundles.remove(0);
        bundles.get(0).getAsJsonObject().addProperty("name", "Lines");
        PbxData.use(data);
        // The log position before the manual sync, so the remote login check sees only that sync's
        // requests.
        int logStart = PbxData.log().length();

        // a routine sync goes through the remote access login with the fetched credentials
        for (HostSyncs.Run run : sync(accounts, SyncReason.MANUAL, USERS, BUNDLES))
            assertFalse(run.toString(), run.result.hasError());
        // The manual sync reaches the PBX through the remote login, using the credentials the
        // initial sync fetched.
        assertTrue(PbxData.log().substring(logStart).contains("remote login p4711-remote"));
        assertEquals(Arrays.asList("/1:2|User Renamed|12", "/1:4|User Renamed|14"),
                rows(app, UsersContentProvider.contentUri, null, "_id", "objectId", "fullName", "extension"));
        assertEquals(Arrays.asList("/11:2|external|Lines"),
                rows(app, NumberBundleContentProvider.CONTENT_URI, null, "_id", "objectId", "type", "name"));

        // the PBX ends the session and refuses the stored password: a hard error, the tables stay
        users.get(0).getAsJsonObject().addProperty("password", "changed");
        // This empties the bundle list in the data, so a row that survives below can only come
        // from the earlier sync.
        bundles.remove(0);
        data.addProperty("sessionGeneration", 2);
        PbxData.use(data);
        for (HostSyncs.Run run : sync(accounts, SyncReason.MANUAL, USERS, BUNDLES))
            assertTrue(run.toString(), run.result.databaseError);
        // A single row means the failed sync kept the earlier /11:2 row instead of applying the
        // empty list.
        assertEquals(1, rows(app, NumberBundleContentProvider.CONTENT_URI, null, "_id", "objectId").size());
    }
}
