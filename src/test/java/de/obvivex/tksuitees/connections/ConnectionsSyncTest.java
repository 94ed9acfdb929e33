/*
 * Runs the connections sync against the sample PBX data and checks what it leaves behind: the call
 * rows in the connections provider, the voice, door image and fax files saved under the app's
 * files directory, the date group labels, and the account's last connections sync time. setUp pins
 * the first five calls' start times to local midnight so that the labels come out the same on any
 * day, then adds user1 as an account. Tests edit the JSON in data and pass it to PbxData.use again
 * before each further sync, and sync fails the test on any run that reports an error.
 */
package de.obvivex.tksuitees.connections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import de.obvivex.tksuitees.AppSetup;
import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.misc.BaseSyncAdapter.SyncReason;
import de.obvivex.tksuitees.users.UsersSyncTest;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J13: the calls sync writes the PBX's call journal with its files, date labels and groups. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionsSyncTest {
    private static final String CONNECTIONS = "de.obvivex.tksuitees.providers.connections";
    private static final String REMOTE = "de.obvivex.tksuitees.providers.remotecredentials";
    private Application app;
    private SyncAccountManager accounts;
    private JsonObject data;
    /**
     * Local midnight in epoch seconds, the unit of each call's start property.
     */
    private long today;

    @Before
    public void setUp() throws Exception {
        // midnight today: the date labels compare the calls with it
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        // Milliseconds are not zeroed, but the division by 1000 drops them, so today is exactly
        // midnight in seconds.
        today = midnight.getTimeInMillis() / 1000;
        // the sample's calls: a voice message three days ago, door image and fax yesterday, two today
        data = PbxData.sample();
        // Relative to midnight, index 0 is at 10:00 three days back (36000 s after), indices 1 and
        // 2 are at 12:00 and 13:00 yesterday (43200 and 39600 s before), and indices 3 and 4 are
        // one and two seconds into today.
        long[] starts = {today - 3 * 86400 + 36000, today - 43200, today - 39600, today + 1, today + 2};
        for (int i = 0; i < starts.length; i++)
            call(i).addProperty("start", starts[i]);
        app = RuntimeEnvironment.getApplication();
        accounts = AppSetup.fresh(data);
        // The account must exist before any sync is requested.
        assertTrue(accounts.addAccount(PbxData.PBX_IP, "user1", "secret1"));
    }

    private JsonObject call(int index) {
        // Returns the live object inside data, so properties added to it change data itself.
        return data.getAsJsonArray("connections").get(index).getAsJsonObject();
    }

    private List<String> rows(String selection, String order, String... columns) {
        return UsersSyncTest.rows(app, ConnectionsContentProvider.CONTENT_URI, selection, order, columns);
    }

    private void sync(SyncReason reason, String... authorities) throws Exception {
        // Fails on the first run with an error and names that run in the message.
        for (HostSyncs.Run run : UsersSyncTest.sync(accounts, reason, authorities))
            assertFalse(run.toString(), run.result.hasError());
    }

    private void assertFile(String dir, String name, String served) throws Exception {
        // Compares the saved file byte for byte with the file served from stubs/pbx/files; the
        // saved name can differ from the served one, as it does for the door image.
        assertArrayEquals(name, Files.readAllBytes(new File("stubs/pbx/files", served).toPath()),
                Files.readAllBytes(new File(app.getFilesDir(), dir + "/" + name).toPath()));
    }

    @Test
    public void firstSyncWritesCallsFilesAndLabelsThenAddsNewCalls() throws Exception {
        // Both authorities go into one initial sync, with the remote credentials listed first.
        sync(SyncReason.INITIAL, REMOTE, CONNECTIONS);
        // Newest first: c-0005 (today + 2) down to c-0001 three days back, each with show set to
        // 1.
        assertEquals(Arrays.asList("c-0005|0301234501|2|1", "c-0004|0301234503|1|1", "c-0003|0301234502|0|1",
                "c-0002|20|0|1", "c-0001|0301234501|0|1"),
                rows("uuid NOT NULL", "start DESC", "uuid", "peerNo", "callDirection", "show"));
        assertFile("voicebox", "msg1.wav", "msg1.wav");
        assertFile("tfe", "orig_door1.jpg", "door1.jpg");
        assertFile("faxbox", "fax1.pdf", "fax1.pdf");
        // the fax list comes along with the first new fax file: the fax call gets its fax data
        assertEquals(Arrays.asList("fax1.pdf|c-0003|Bob Sample", "fax2.pdf||Carol Service", "msg1.wav|c-0001|",
                "orig_door1.jpg|c-0002|"), rows("filename NOT NULL", "filename", "filename", "uuid", "caller"));
        // One label row per date group; sorted by start, the group with the newest call comes
        // first.
        assertEquals(Arrays.asList("Today", "Yesterday", "Older"), rows("groupLabel NOT NULL", "start DESC", "groupLabel"));
        // the newest call had no transfer target yet (ongoing): the next sync asks from the start again
        assertEquals(0, accounts.getActiveAccount().getLastConnectionsSync());

        // the PBX pushes after a new call of the same peer; the earlier one has ended meanwhile
        call(4).addProperty("transto", "12");
        // The copy is taken after transto is set, so c-0006 carries the same peer and transfer
        // target as c-0005.
        JsonObject added = call(4).deepCopy();
        added.addProperty("uuid", "c-0006");
        added.addProperty("start", today + 3);
        data.getAsJsonArray("connections").add(added);
        PbxData.use(data);
        sync(SyncReason.PUSH, CONNECTIONS);
        // The ids are read first so that the expected group ids can be written in; by start DESC,
        // index 0 is c-0006, index 1 is c-0005 and index 2 is c-0004.
        List<String> ids = rows("uuid IN ('c-0006','c-0005','c-0004')", "start DESC", "_id");
        // c-0006 now stands for itself and c-0005 and lists both _id values, while c-0005 is
        // hidden (show 0) with empty group columns; with transto set, c-0005's callDirection reads
        // 0 where the first sync gave 2.
        assertEquals(Arrays.asList("c-0006|0|1|11|" + ids.get(0) + "," + ids.get(1), "c-0005|0|0||",
                "c-0004|1|1|2|" + ids.get(2)), rows("uuid IN ('c-0006','c-0005','c-0004')", "start DESC", "uuid",
                "callDirection", "show", "groupedCalls", "groupedCallsIds"));
        // Six calls, yet still three labels: the new call joins Today.
        assertEquals(6, rows("uuid NOT NULL", null, "uuid").size());
        assertEquals(3, rows("groupLabel NOT NULL", null, "groupLabel").size());
        // The stored time has moved to the newest call's start.
        assertEquals(today + 3, accounts.getActiveAccount().getLastConnectionsSync());
    }

    @Test
    public void beyond2000CallsTheOldestGo() throws Exception {
        JsonArray calls = new JsonArray();
        long now = System.currentTimeMillis() / 1000;
        // 2003 copies of c-0004, one minute apart going back from now, so d-0000 is the newest and
        // d-2002 the oldest.
        for (int i = 0; i < 2003; i++) {
            JsonObject added = call(3).deepCopy();
            added.addProperty("uuid", String.format("d-%04d", i));
            added.addProperty("start", now - 60 * i);
            calls.add(added);
        }
        data.add("connections", calls);
        PbxData.use(data);
        sync(SyncReason.INITIAL, CONNECTIONS);
        List<String> kept = rows("uuid NOT NULL", "start DESC", "uuid");
        // Only the 2000 newest are kept, so d-2000 to d-2002 are gone.
        assertEquals(2000, kept.size());
        assertEquals("d-0000", kept.get(0));
        assertEquals("d-1999", kept.get(1999));
    }

    @Test
    public void oldCallsGoAfterTheRetentionDaysAndFaxesNeedTheLicence() throws Exception {
        // A limit of 2 days drops only c-0001, which is three days old; the empty licence list
        // takes away the fax licence.
        data.getAsJsonObject("dataprotecton").addProperty("timelimitCallhistory", 2);
        data.add("licenses", new JsonArray());
        PbxData.use(data);
        // Marks the request log so that only this sync's requests are checked below.
        int logStart = PbxData.log().length();
        sync(SyncReason.INITIAL, CONNECTIONS);
        // c-0003 keeps its fax filename in the row, though the file is never fetched.
        assertEquals(Arrays.asList("c-0005|", "c-0004|", "c-0003|fax1.pdf", "c-0002|orig_door1.jpg"),
                rows("uuid NOT NULL", "start DESC", "uuid", "filename"));
        assertFalse(new File(app.getFilesDir(), "faxbox/fax1.pdf").exists());
        String requests = PbxData.log().substring(logStart);
        // (?s) lets . span lines, so no request for a fax file or for the fax list may appear at
        // all.
        assertTrue(requests, requests.contains("/api/connections") && !requests.matches("(?s).*(/file/fax/|/api/faxes).*"));
    }
}
