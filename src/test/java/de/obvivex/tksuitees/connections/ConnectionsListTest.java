package de.obvivex.tksuitees.connections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.obvivex.tksuitees.AppSetup;
import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.connection_details.ConnectionDetailActivity;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.misc.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsListTest {
    /**
     * The sample data with calls of today (Carol twice, Alice's voice message), yesterday (Bob's fax) and older
     * (the door); Alice's unanswered call (no transfer target, not listed) comes last so it splits no group, and
     * only the fax that belongs to a call is kept.
     */
    public static JsonObject calls() {
        JsonObject data = PbxData.sample();
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long today = midnight.getTimeInMillis() / 1000;
        JsonArray calls = data.getAsJsonArray("connections");
        JsonObject again = calls.get(3).getAsJsonObject().deepCopy();
        again.addProperty("uuid", "c-0006");
        calls.add(again);
        long[] starts = {today + 1, today - 3 * 86400, today - 43200, today + 2, today + 5, today + 3};
        for (int i = 0; i < calls.size(); i++)
            calls.get(i).getAsJsonObject().addProperty("start", starts[i]);
        data.getAsJsonArray("faxes").remove(1);
        return data;
    }

    /**
     * A phone with the app: Wi-Fi on the PBX's LAN, a contacts provider, the sync manager, telephony, the
     * clock at wall time. user1 signs in as the login wizard does (account, INITIAL syncs); then the calls
     * list opens and the syncs it asks for run.
     */
    public static MainActivity open(JsonObject data, boolean contactsPermission) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSetup.signIn(data);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        if (contactsPermission)
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HostSyncs.runPending();
        return activity;
    }

    /** The list's rows as the adapter makes them (their contact lookups run on). */
    public static List<View> rows(MainActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(list.getAdapter().getView(i, null, list));
        return rows;
    }

    /** "#header", or the row's name and its number of call icons. */
    private static String text(View row) {
        if (row.findViewById(R.id.item_connectionlist_group_frame).getVisibility() == View.VISIBLE)
            return "#" + ((TextView) row.findViewById(R.id.item_connectionlist_group_label)).getText();
        return ((TextView) row.findViewById(R.id.item_connectionlist_label)).getText() + " "
                + ((LinearLayout) row.findViewById(R.id.item_connectionlist_state_linear_layout)).getChildCount();
    }

    /** Taps the row, then the action button with this id. */
    public static void tap(MainActivity activity, View row, int position, int button) {
        ListView list = activity.findViewById(android.R.id.list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        row.findViewById(button).performClick();
    }

    /** Installs a player for this voice file. */
    public static void player(Activity activity, String uri) {
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = "player";
        player.activityInfo.name = "Player";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(uri), MimeTypeMap.getSingleton().getMimeTypeFromExtension("wav")), player);
    }

    @Test
    public void listShowsCallsWithNamesAndDateHeaders() throws Exception {
        MainActivity activity = open(calls(), false);
        List<String> shown = new ArrayList<>();
        for (View row : rows(activity))
            shown.add(text(row));
        // Carol's two calls in a row make one row with two icons; the voice message and the fax rows show none
        assertEquals(Arrays.asList("#Today", "Carol Service 2", "Alice Example 0", "#Yesterday", "Bob Sample 0",
                "#Older", "Door intercom 0"), shown);
    }

    @Test
    public void rowActionsDialDetailAndPlay() throws Exception {
        MainActivity activity = open(calls(), false);
        List<View> rows = rows(activity);
        tap(activity, rows.get(1), 1, R.id.viewstub_button_call);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0301234503", dial.getDataString());

        tap(activity, rows.get(1), 1, R.id.viewstub_button_details);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConnectionDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("Carol Service", details.getStringExtra("name"));
        assertEquals(2, details.getStringExtra("grouped_ids").split(",").length);

        // no app to play it: a hint instead of a crash
        tap(activity, rows.get(2), 2, R.id.viewstub_button_play_voicefile);
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.no_media_player)));
        player(activity, "content://de.obvivex.tksuitees.providers.files/voicebox/msg1.wav");
        tap(activity, rows.get(2), 2, R.id.viewstub_button_play_voicefile);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals("content://de.obvivex.tksuitees.providers.files/voicebox/msg1.wav", play.getDataString());
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void reusedRowShowsOnlyItsOwnCall() throws Exception {
        JsonObject data = calls();
        data.getAsJsonArray("connections").get(1).getAsJsonObject().addProperty("lineNo", "");
        MainActivity activity = open(data, false);
        ListView list = activity.findViewById(android.R.id.list);
        // the voice message's row view shows the door call (an image, no voice file, no line), then the message again
        View row = list.getAdapter().getView(6, list.getAdapter().getView(2, null, list), list);
        assertEquals(null, row.findViewById(R.id.item_connectionlist_voicemail).getTag());
        assertEquals("", ((TextView) row.findViewById(R.id.item_connectionlist_line_label)).getText().toString());
        row = list.getAdapter().getView(2, row, list);
        assertEquals(null, row.findViewById(R.id.item_connectionlist_contact_image).getTag());
    }

    @Test
    public void reusedRowOpensItsOwnActions() throws Exception {
        JsonObject data = calls();
        data.getAsJsonArray("connections").get(1).getAsJsonObject().addProperty("peerNo", "");
        MainActivity activity = open(data, false);
        ListView list = activity.findViewById(android.R.id.list);
        // the door call, with no number and no voice file, is opened: neither call nor play is offered
        View row = list.getAdapter().getView(6, null, list);
        list.performItemClick(row, 6, list.getAdapter().getItemId(6));
        assertEquals(View.GONE, row.findViewById(R.id.viewstub_button_call).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.viewstub_button_play_voicefile).getVisibility());
        // its row view then shows Alice's voice message: closed until tapped, then it offers both
        row = list.getAdapter().getView(2, row, list);
        assertEquals(View.GONE, ((View) row.findViewById(R.id.viewstub_button_call).getParent()).getVisibility());
        list.performItemClick(row, 2, list.getAdapter().getItemId(2));
        assertEquals(View.VISIBLE, row.findViewById(R.id.viewstub_button_call).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.viewstub_button_play_voicefile).getVisibility());
    }
}
