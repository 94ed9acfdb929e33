/*
 * Robolectric tests of the voicebox screen. Each test signs in with PBX data, opens the voicebox
 * drawer item through ProfilesTest.open or screen, and reads the list through shown, which joins
 * each row's caller label. The tests cover playing a message through a registered audio player,
 * calling back, and deleting a message together with its file. They also cover pulling a new
 * message, how pickup and unknown callers are labelled, how rows are reused, and what the screen
 * shows when accounts are removed while it is stopped. Deletion finishes later, so tests poll with
 * HostSyncs.idle until the list changes.
 */
package de.obvivex.tksuitees.voicebox;

import static de.obvivex.tksuitees.profiles.ProfilesTest.open;
import static de.obvivex.tksuitees.profiles.ProfilesTest.removedWhileAway;
import static de.obvivex.tksuitees.profiles.ProfilesTest.screen;
import static de.obvivex.tksuitees.profiles.ProfilesTest.settle;
import static de.obvivex.tksuitees.AppSetup.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.obvivex.tksuitees.AppSetup;
import de.obvivex.tksuitees.NoExit;
import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.accounts.AccountStore;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.host.HostAccounts;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;
import de.obvivex.tksuitees.misc.MainActivity;
import de.obvivex.tksuitees.voiceboxes.VoiceboxesTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class VoiceboxTest {
    /**
     * Authority of the voiceboxes sync, requested directly in the account removal test.
     */
    private static final String VOICEBOXES = "de.obvivex.tksuitees.providers.voiceboxes";

    @Test
    public void listsPlaysCallsBackAndDeletesMessages() throws Exception {
        signIn(PbxData.sample());
        MainActivity activity = open(R.id.nav_voicebox);
        assertEquals("Alice Example|Bob Sample|", shown(activity));

        ListView list = activity.findViewById(android.R.id.list);
        View row = list.getChildAt(0);
        ComponentName player = new ComponentName("org.example.player", "org.example.player.Play");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter audio = new IntentFilter(Intent.ACTION_VIEW);
        audio.addDataType("audio/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(player, audio);
        row.findViewById(R.id.voicebox_action_image).performClick();
        // The play intent must point at the message file through the files provider URI and carry
        // an audio MIME type.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://de.obvivex.tksuitees.providers.files/voicebox/vm1.wav", String.valueOf(play.getData()));
        assertTrue(play.getType(), play.getType().startsWith("audio/"));

        // Clicking the row opens its details, which hold the call and delete buttons used next.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_voicebox_details_layout).getVisibility());
        row.findViewById(R.id.item_voicebox_detail_call_button).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // Joining the action and the data lets one assertion check both.
        assertEquals(Intent.ACTION_DIAL + " tel:0301234501", dial.getAction() + " " + dial.getData());

        row.findViewById(R.id.item_voicebox_detail_delete_button).performClick();
        // Polls up to 100 times with 20 ms idles until Alice's row is gone, because the delete
        // does not finish within the click.
        for (int i = 0; i < 100 && shown(activity).startsWith("Alice"); i++)
            HostSyncs.idle(20);
        assertEquals("Bob Sample|", shown(activity));
        // Deleting the message also removes its local copy under files/voicebox.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "voicebox/vm1.wav").exists());
    }

    @Test
    public void pullShowsANewMessageAtOnce() throws Exception {
        signIn(PbxData.sample());
        MainActivity activity = open(R.id.nav_voicebox);
        PbxData.use(VoiceboxesTest.withNewMessage(PbxData.sample()));
        // onRefresh starts the pull, and settle runs the requested sync and delivers its
        // broadcasts before the list is read.
        activity.onRefresh();
        settle();
        assertEquals("Alice Example|Bob Sample|Carol Service|", shown(activity));
    }

    @Test
    public void pickupRowShowsThePickupNameAndARowReusedForItOffersTheCall() throws Exception {
        JsonObject data = PbxData.sample();
        data.remove("dataprotecton");
        JsonArray calls = data.getAsJsonArray("connections");
        // newest first: a message from an unknown caller, then one taken from a caller without a
        // name by extension 13, Dana
        JsonObject anonymous = calls.get(0).deepCopy().getAsJsonObject();
        anonymous.addProperty("uuid", "c-0010");
        // The larger start puts this message above the picked-up one, and both come before the
        // sample messages.
        anonymous.addProperty("start", 1734040000);
        anonymous.addProperty("filename", "msg2.wav");
        // With an empty peerNo and pName, the row's caller shows as Unknown.
        anonymous.addProperty("peerNo", "");
        anonymous.addProperty("pName", "");
        calls.add(anonymous);
        JsonObject pickedUp = calls.get(0).deepCopy().getAsJsonObject();
        pickedUp.addProperty("uuid", "c-0011");
        pickedUp.addProperty("start", 1734030000);
        pickedUp.addProperty("filename", "msg3.wav");
        pickedUp.addProperty("peerNo", "0309876543");
        pickedUp.addProperty("pName", "");
        // With no pName but a pickupNumber and pickupName, the row shows the pickup name instead
        // of the number.
        pickedUp.addProperty("pickupNumber", "13");
        pickedUp.addProperty("pickupName", "Dana Pickup");
        calls.add(pickedUp);
        // Maps msg2.wav and msg3.wav to msg1.wav in the files object, so both new messages have a
        // file.
        data.getAsJsonObject("files").addProperty("msg2.wav", "msg1.wav");
        data.getAsJsonObject("files").addProperty("msg3.wav", "msg1.wav");
        signIn(data);
        MainActivity activity = open(R.id.nav_voicebox);
        assertTrue(shown(activity), shown(activity).startsWith("Unknown|Dana Pickup|"));

        // the unknown caller's message is deleted; its row, without a call button, is reused for
        // a message with a number, which can be called back
        ListView list = activity.findViewById(android.R.id.list);
        // Kept to check that deleting reuses a row view instead of adding or dropping one.
        int shownRows = list.getChildCount();
        list.getChildAt(0).findViewById(R.id.item_voicebox_detail_delete_button).performClick();
        for (int i = 0; i < 100 && shown(activity).startsWith("Unknown"); i++)
            HostSyncs.idle(20);
        assertTrue(shown(activity), shown(activity).startsWith("Dana Pickup|Alice Example|"));
        assertEquals(shownRows, list.getChildCount());
        // Every shown row, including the reused first one, must show its call button, so the
        // hidden state of the Unknown row must be reset.
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals("row " + i, View.VISIBLE,
                    list.getChildAt(i).findViewById(R.id.item_voicebox_detail_call_button).getVisibility());
    }

    @Test
    @Config(shadows = HostAccounts.class)
    public void accountRemovedWhileAwayShowsTheNextAccountsMessagesAndTheLastRestarts() throws Exception {
        JsonObject data = PbxData.sample();
        data.add("connections", new JsonArray());
        SyncAccountManager accounts = AppSetup.fresh(data);
        Bundle manual = new Bundle();
        manual.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.MANUAL.ordinal());
        // admin signs in and fetches Alice's and Bob's messages
        signIn(accounts, "admin", "admin1");
        accounts.requestSync(new String[]{VOICEBOXES}, manual);
        HostSyncs.runPending();
        // then Carol leaves a message, and user1 signs in and looks at it
        PbxData.use(VoiceboxesTest.withNewMessage(data.deepCopy()));
        signIn(accounts, "user1", "secret1");
        AccountStore user1 = accounts.getActiveAccount();
        // Uses screen instead of open, because the test must step the activity's lifecycle later.
        ActivityController<MainActivity> screen = screen(R.id.nav_voicebox);
        assertTrue(shown(screen.get()), shown(screen.get()).contains("Carol Service|"));

        // while the app is away, Carol's message is deleted on the PBX and user1 is removed in the
        // phone's settings: admin is the active account when the app comes back
        PbxData.use(data);
        // Pauses and stops the activity, removes user1, then restarts and resumes it. settle then
        // runs the syncs the returning screen requests.
        removedWhileAway(screen, user1);
        settle();
        // Admin's list is shown, and Carol's message is gone because the data was reset to two
        // messages.
        assertEquals("Alice Example|Bob Sample|", shown(screen.get()));

        // and when the last account is removed, the app starts again
        AccountStore last = accounts.getActiveAccount();
        // The removal of the last account runs inside NoExit.run, and the test expects a true
        // result, which stands for the restart.
        assertTrue(NoExit.run(() -> removedWhileAway(screen, last)));
    }

    /** Each row's caller, - for a blank row. */
    private static String shown(MainActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // The label is looked up per row, so a row view without it yields null instead of
            // throwing.
            TextView label = list.getChildAt(i).findViewById(R.id.item_voicebox_label);
            // a row whose file is gone shows as a blank view
            shown.append(label == null ? "-" : label.getText()).append('|');
        }
        // For example, two rows give "Alice Example|Bob Sample|", with a bar after each caller.
        return shown.toString();
    }
}
