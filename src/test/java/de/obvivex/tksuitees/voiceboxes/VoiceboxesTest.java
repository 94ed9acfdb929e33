/*
 * Robolectric test of the voiceboxes sync. It signs in and runs manual syncs, then checks the
 * voicebox table, the voice message rows in the connections table, the files stored under
 * files/voicebox and the requests in the PBX log. withNewMessage adds a third message to the given
 * data and is also used by VoiceboxTest. sync requests one voiceboxes sync and runs it, and
 * messages reads the message rows in voiceid order.
 */
package de.obvivex.tksuitees.voiceboxes;

import static de.obvivex.tksuitees.profiles.ProfilesTest.pbxLog;
import static de.obvivex.tksuitees.AppSetup.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.google.gson.JsonObject;

import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.connections.ConnectionsContentProvider;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceboxesTest {
    private static final String VOICEBOXES = "de.obvivex.tksuitees.providers.voiceboxes";

    @Test
    public void syncWritesVoiceboxesAndFetchesOnlyNewMessages() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JsonObject data = PbxData.sample();
        SyncAccountManager accounts = signIn(data);
        sync(accounts);
        // Exactly one voicebox is read, with its id, description and index joined into one string.
        Cursor voiceboxes = app.getContentResolver().query(VoiceboxesContentProvider.contentUri,
                new String[]{"id", "description", "vb_index"}, null, null, null);
        assertTrue(voiceboxes.moveToFirst());
        assertEquals("/20:1/21:1 Mailbox User One 1", voiceboxes.getString(0) + " " + voiceboxes.getString(1) + " "
                + voiceboxes.getInt(2));
        // Each entry is voiceid, pName, peerNo, duration and filename, in voiceid order.
        assertEquals("/20:1/21:1/22:1 Alice Example 0301234501 4 vm1.wav|/20:1/21:1/22:2 Bob Sample 0301234502 3 vm2.wav|",
                messages());
        assertTrue(new File(app.getFilesDir(), "voicebox/vm1.wav").exists());
        assertTrue(new File(app.getFilesDir(), "voicebox/vm2.wav").exists());

        // a message whose file is there is not fetched again
        PbxData.use(withNewMessage(data));
        sync(accounts);
        assertTrue(messages(), messages().endsWith("|/20:1/21:1/22:3 Carol Service 0301234502 3 vm3.wav|"));
        // pbxLog covers the requests since the last data load, so this sync must have fetched only
        // vm3.wav.
        assertTrue(pbxLog(), pbxLog().contains("/vm3.wav") && !pbxLog().contains("/vm1.wav") && !pbxLog().contains("/vm2.wav"));

        // A sync with no changes must add exactly one run, so the voiceboxes sync starts no
        // further sync of the connections.
        int runs = HostSyncs.runs().size();
        sync(accounts);
        assertEquals("no VOICEBOX sync of the connections", runs + 1, HostSyncs.runs().size());
    }

    /** The data with a third message, Carol's vm3.wav. */
    public static JsonObject withNewMessage(JsonObject data) {
        // The copy of Bob's message keeps his number and duration, so Carol's row reads 0301234502
        // and 3.
        JsonObject third = data.getAsJsonArray("voiceboxmessages").get(1).deepCopy().getAsJsonObject();
        third.addProperty("id", "/20:1/21:1/22:3");
        third.getAsJsonObject("element").addProperty("filename", "vm3.wav");
        third.getAsJsonObject("element").addProperty("callingname", "Carol Service");
        data.getAsJsonArray("voiceboxmessages").add(third);
        // Maps vm3.wav to vm1.wav in the files object, so the new message has a file to fetch.
        data.getAsJsonObject("files").addProperty("vm3.wav", "vm1.wav");
        return data;
    }

    private static void sync(SyncAccountManager accounts) throws Exception {
        Bundle extras = new Bundle();
        extras.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.MANUAL.ordinal());
        accounts.requestSync(new String[]{VOICEBOXES}, extras);
        HostSyncs.runPending();
    }

    /** The voice message rows of the calls table. */
    private static String messages() {
        Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(ConnectionsContentProvider.CONTENT_URI,
                new String[]{"voiceid", "pName", "peerNo", "duration", "filename"}, "voiceid NOT NULL", null, "voiceid");
        StringBuilder shown = new StringBuilder();
        while (rows.moveToNext())
            shown.append(rows.getString(0)).append(' ').append(rows.getString(1)).append(' ').append(rows.getString(2))
                    .append(' ').append(rows.getInt(3)).append(' ').append(rows.getString(4)).append('|');
        rows.close();
        return shown.toString();
    }
}
