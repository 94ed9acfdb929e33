/*
 * Drives the fax box screen against sample PBX data. It covers the list of received faxes with
 * caller and page count, viewing a fax in a PDF viewer, exporting it through a send intent, and
 * deleting it. It also checks that fax times show in the local zone under date headers that move
 * with the list, that the next account is shown when the active one is removed while the app is
 * away, and that the info text appears when the PBX has no fax licence. Each test edits the sample
 * JSON and signs in or hands the edits over with PbxData.use before opening the screen, then reads
 * the visible rows back through shown and header.
 */
package de.obvivex.tksuitees.faxbox;

import static de.obvivex.tksuitees.profiles.ProfilesTest.open;
import static de.obvivex.tksuitees.profiles.ProfilesTest.removedWhileAway;
import static de.obvivex.tksuitees.profiles.ProfilesTest.screen;
import static de.obvivex.tksuitees.profiles.ProfilesTest.pbxLog;
import static de.obvivex.tksuitees.profiles.ProfilesTest.settle;
import static de.obvivex.tksuitees.AppSetup.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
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
import de.obvivex.tksuitees.misc.MainActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FaxboxTest {

    @Test
    public void listsOpensExportsAndDeletesFaxes() throws Exception {
        JsonObject data = PbxData.sample();
        // the sample's calls are older than its call history limit
        data.remove("dataprotecton");
        // Three pages on the second fax, to check the plural next to the first fax's one page.
        data.getAsJsonArray("faxes").get(1).getAsJsonObject().addProperty("pages", 3);
        signIn(data);
        // then the second fax comes in
        JsonObject fax = data.getAsJsonArray("connections").get(2).deepCopy().getAsJsonObject();
        fax.addProperty("uuid", "c-0006");
        fax.addProperty("faxFilename", "fax2.pdf");
        data.getAsJsonArray("connections").add(fax);
        PbxData.use(data);
        MainActivity activity = open(R.id.nav_faxbox);
        // Each row reads the caller's number and its page count, with fax1's row first.
        assertTrue(shown(activity), shown(activity).startsWith("0301234502 1 page|0301234503 3 pages|"));

        ListView list = activity.findViewById(android.R.id.list);
        View row = list.getChildAt(0);
        // With no app for application/pdf, the click only shows the no_pdf_viewer toast.
        row.findViewById(R.id.item_faxbox_view_image).performClick();
        assertEquals(activity.getString(R.string.no_pdf_viewer), ShadowToast.getTextOfLatestToast());
        // Registers a viewer for ACTION_VIEW on application/pdf, so the second click starts it.
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer,
                new IntentFilter(Intent.ACTION_VIEW, "application/pdf"));
        row.findViewById(R.id.item_faxbox_view_image).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The viewer gets a content URI from the files provider for faxbox/fax1.pdf, typed as PDF.
        assertEquals("content://de.obvivex.tksuitees.providers.files/faxbox/fax1.pdf application/pdf",
                view.getData() + " " + view.getType());

        row.findViewById(R.id.item_faxbox_detail_save_button).performClick();
        // The started intent wraps the ACTION_SEND in EXTRA_INTENT, and that intent shares the
        // same URI the viewer got.
        Intent export = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, export.getAction());
        assertEquals(view.getData(), export.getParcelableExtra(Intent.EXTRA_STREAM));

        // Clicking the item opens its details, where the delete button sits.
        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_faxbox_details_layout).getVisibility());
        row.findViewById(R.id.item_faxbox_detail_delete_button).performClick();
        // Polls up to 100 times, 20 ms apart, until the deleted fax leaves the top of the list.
        for (int i = 0; i < 100 && shown(activity).startsWith("0301234502"); i++)
            HostSyncs.idle(20);
        assertTrue(shown(activity), shown(activity).startsWith("0301234503 3 pages|"));
        // Deleting also removes the saved file.
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "faxbox/fax1.pdf").exists());
    }

    @Test
    public void utcFaxTimeShowsInTheLocalZoneAndHeadersFollowTheList() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Tokyo is UTC+9 all year, so the shown time differs from the UTC one; finally restores
        // the zone for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            JsonObject data = PbxData.sample();
            data.remove("dataprotecton");
            // Keeps only the sample's first fax, plus the new one added below.
            data.getAsJsonArray("faxes").remove(1);
            // a fax of a minute ago, its time in UTC
            Date received = new Date(System.currentTimeMillis() - 60_000);
            // With the 'Z' literal and the UTC zone, a fax received at 12:00 UTC is written as
            // 12:00 and must show as 21:00 in Tokyo.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            JsonObject fax = data.getAsJsonArray("faxes").get(0).deepCopy().getAsJsonObject();
            fax.addProperty("faxid", "fx-3");
            fax.addProperty("file", "fax3.pdf");
            fax.addProperty("callerid", "0301234509");
            fax.addProperty("date", utc.format(received));
            data.getAsJsonArray("faxes").add(fax);
            // The matching call for fax3.pdf starts at the same instant, in seconds.
            JsonObject call = data.getAsJsonArray("connections").get(2).deepCopy().getAsJsonObject();
            call.addProperty("uuid", "c-0006");
            call.addProperty("faxFilename", "fax3.pdf");
            call.addProperty("start", received.getTime() / 1000);
            data.getAsJsonArray("connections").add(call);
            // Maps fax3.pdf to fax1.pdf among the served files.
            data.getAsJsonObject("files").addProperty("fax3.pdf", "fax1.pdf");
            signIn(data);
            MainActivity activity = open(R.id.nav_faxbox);
            // The new fax, from 0301234509, tops the list.
            assertTrue(shown(activity), shown(activity).startsWith("0301234509 1 page|0301234502 1 page|"));
            ListView list = activity.findViewById(android.R.id.list);
            // The first row's header is the today string, and its time is received formatted as
            // HH:mm in the default zone, Tokyo.
            assertEquals(activity.getString(R.string.today) + " " + new SimpleDateFormat("HH:mm").format(received),
                    header(list.getChildAt(0)) + " " + ((TextView) list.getChildAt(0).findViewById(R.id.item_faxbox_time_label)).getText());
            // The older fax heads its own group.
            assertEquals(activity.getString(R.string.older), header(list.getChildAt(1)));

            // the new fax is deleted: the older one is now first and keeps its header
            list.getChildAt(0).findViewById(R.id.item_faxbox_detail_delete_button).performClick();
            for (int i = 0; i < 100 && shown(activity).startsWith("0301234509"); i++)
                HostSyncs.idle(20);
            assertTrue(shown(activity), shown(activity).startsWith("0301234502 1 page|"));
            // The remaining fax still shows the older header, now on the first row.
            assertEquals(activity.getString(R.string.older), header(list.getChildAt(0)));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Runs with HostAccounts as a Robolectric shadow in place of the framework class it shadows.
     */
    @Test
    @Config(shadows = HostAccounts.class)
    public void accountRemovedWhileAwayShowsTheNextAccountsListAndTheLastRestarts() throws Exception {
        JsonObject withFax = PbxData.sample();
        withFax.remove("dataprotecton");
        // data is withFax without the fax call at index 2.
        JsonObject data = withFax.deepCopy();
        data.getAsJsonArray("connections").remove(2);
        // accounts is built on data, so admin's sign-in sees no fax call.
        SyncAccountManager accounts = AppSetup.fresh(data);
        // admin signs in while no fax has come in
        signIn(accounts, "admin", "admin1");
        // then Bob's fax comes in, and user1 signs in and looks at it
        PbxData.use(withFax);
        // user1 signs in after the fax call is back and becomes the active account read next.
        signIn(accounts, "user1", "secret1");
        AccountStore user1 = accounts.getActiveAccount();
        // The controller is kept so that the activity can be taken away and brought back.
        ActivityController<MainActivity> screen = screen(R.id.nav_faxbox);
        assertTrue(shown(screen.get()), shown(screen.get()).startsWith("0301234502 1 page|"));

        // while the app is away, the fax call is deleted on the PBX and user1 is removed in the
        // phone's settings: admin, with no faxes, is the active account when the app comes back
        PbxData.use(data);
        // data again lacks the fax call, and user1 is removed while the screen is away.
        removedWhileAway(screen, user1);
        settle();
        // admin's list is empty.
        assertEquals(0, ((ListView) screen.get().findViewById(android.R.id.list)).getCount());

        // and when the last account is removed, the app starts again
        AccountStore last = accounts.getActiveAccount();
        // NoExit.run must return true when the last remaining account is removed.
        assertTrue(NoExit.run(() -> removedWhileAway(screen, last)));
    }

    /** A row's date group header, - when hidden. */
    private static String header(View row) {
        // Reads the visibility of the group frame, not of the label inside it.
        return row.findViewById(R.id.item_faxbox_group_frame).getVisibility() == View.VISIBLE
                ? ((TextView) row.findViewById(R.id.item_faxbox_group_label)).getText().toString() : "-";
    }

    @Test
    public void withoutFaxLicenceTheDrawerOpensTheInfo() throws Exception {
        JsonObject data = PbxData.sample();
        // An empty licence list.
        data.add("licenses", new JsonArray());
        signIn(data);
        MainActivity activity = open(R.id.nav_faxbox);
        assertEquals(activity.getString(R.string.faxbox_info), ((TextView) activity.findViewById(R.id.info_text)).getText());
        // No fax file is fetched without the licence.
        assertFalse(pbxLog(), pbxLog().contains("/file/fax/"));
    }

    /** Each row's caller (its number while the phone book knows no name) and pages, - for a blank row. */
    private static String shown(MainActivity activity) {
        // Only the rows laid out as children are read, not every adapter item.
        ListView list = activity.findViewById(android.R.id.list);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // a row whose file is gone shows as a blank view
            shown.append(row.getTag() == null ? "-" : ((TextView) row.findViewById(R.id.item_faxbox_label)).getText()
                    + " " + ((TextView) row.findViewById(R.id.item_faxbox_pages_label)).getText()).append('|');
        }
        return shown.toString();
    }
}
