/*
 * Tests the main screen after a login like the wizard's. start signs in against PBX data, launches
 * MainActivity from the launcher and runs the syncs it asks for, and open taps drawer items; other
 * screens' tests use both helpers. The tests cover the calls list on start, the drawer items and
 * those developer mode adds, pull to refresh, sync error snackbars and retry, the remote
 * credentials dialog, and back with the drawer open. Sync requests are read from Robolectric's
 * ShadowContentResolver status and sync runs from HostSyncs, while PbxData.use swaps the PBX's
 * data mid-test.
 */
package de.obvivex.tksuitees.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.obvivex.tksuitees.AppSetup;
import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.accounts.AccountStore;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.connections.ConnectionsFragment;
import de.obvivex.tksuitees.database.DatabaseFragment;
import de.obvivex.tksuitees.diversions.DiversionFragment;
import de.obvivex.tksuitees.faxbox.FaxboxInfoFragment;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.log.LogViewFragment;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.multifunctions.MultifunctionsFragment;
import de.obvivex.tksuitees.preferences.PreferencesActivity;
import de.obvivex.tksuitees.profiles.ProfilesFragment;
import de.obvivex.tksuitees.voicebox.VoiceboxFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Authority of the remote credentials provider, compared against sync runs and sent in a
     * status broadcast below.
     */
    private static final String REMOTE_CREDENTIALS = "de.obvivex.tksuitees.providers.remotecredentials";

    /**
     * The PBX serves data; an account is set up as the login wizard does it (added, initial sync),
     * developer mode as the about screen leaves it; then the app starts from the launcher and runs
     * the syncs it asks for.
     */
    public static ActivityController<MainActivity> start(JsonObject data, boolean devMode) throws Exception {
        AppSetup.signIn(data);
        Application app = RuntimeEnvironment.getApplication();
        // The developer mode preference is written before the activity is built, so the drawer
        // menu is created with it.
        if (devMode)
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean(app.getString(R.string.pref_key_dev_mode), true).commit();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() creates, starts and resumes the activity with the launcher intent, as a tap on
        // the app icon would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // the screen takes in the syncs' broadcasts (200 ms later) before anything else happens
        HostSyncs.runPending(500);
        return controller;
    }

    /** Taps a drawer item; returns the screen now shown. */
    public static Fragment open(MainActivity activity, int item) {
        // performIdentifierAction fires the item's selection handler as a tap would; idling the
        // main looper lets the fragment transaction commit before the tag lookup.
        menu(activity).performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("MainActivity");
    }

    static Menu menu(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    private static Bundle requested(String authority) {
        // The account is named the way the wizard names it. The result is null when no sync was
        // requested for the authority, otherwise the extras the shadow recorded.
        Account account = new Account("user1@" + PbxData.PBX_IP, RuntimeEnvironment.getApplication().getPackageName());
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, authority);
        return status == null || status.syncRequests == 0 ? null : status.syncExtras;
    }

    /**
     * Pull to refresh: what the layout calls when the finger lets go (the end of its spinner
     * animation, which needs drawing that this host does not do).
     */
    private static void pull(MainActivity activity) throws Exception {
        // The listener is private in SwipeRefreshLayout, so it is read by reflection and called
        // directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.main_swipe_refresh_layout))).onRefresh();
    }

    @Test
    public void startWithAccountShowsCallsList() throws Exception {
        MainActivity activity = start(PbxData.sample(), false).get();
        ConnectionsFragment calls = (ConnectionsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("MainActivity");
        assertTrue(calls.isVisible());
        assertEquals(activity.getString(R.string.connectionlist), activity.getTitle().toString());
        assertTrue(calls.getListView().getCount() > 0);
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        JsonObject data = PbxData.sample();
        data.add("licenses", new JsonArray());
        ActivityController<MainActivity> controller = start(data, false);
        MainActivity activity = controller.get();
        // The sample data with licenses set to an empty array, started without developer mode: the
        // database, log and test items are absent.
        assertNull(menu(activity).findItem(R.id.nav_database));
        assertNull(menu(activity).findItem(R.id.nav_log));
        assertNull(menu(activity).findItem(R.id.nav_test));
        // items and screens are parallel arrays: each drawer item must open the fragment class at
        // the same index.
        int[] items = {R.id.nav_callprofile, R.id.nav_diversion, R.id.nav_voicebox, R.id.nav_faxbox,
                R.id.nav_multifunctions, R.id.nav_privacypolicy, R.id.nav_about, R.id.nav_connectionlist};
        Class<?>[] screens = {ProfilesFragment.class, DiversionFragment.class, VoiceboxFragment.class,
                FaxboxInfoFragment.class, MultifunctionsFragment.class, PrivacyPolicyFragment.class,
                AboutFragment.class, ConnectionsFragment.class};
        for (int i = 0; i < items.length; i++)
            assertEquals(screens[i], open(activity, items[i]).getClass());

        // Contacts, feedback and preferences start other activities instead of showing fragments:
        // a view of this account's contacts, a chooser wrapping a mail to the support address, and
        // PreferencesActivity.
        open(activity, R.id.nav_contacts);
        Intent contacts = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contacts.getAction());
        assertEquals("user1@" + PbxData.PBX_IP, contacts.getData().getQueryParameter("account_name"));
        open(activity, R.id.nav_feedback);
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{activity.getString(R.string.obvivex_mail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        open(activity, R.id.nav_preferences);
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Turning developer mode on and recreating adds the test item and lets the database and
        // log items open their fragments.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(activity.getString(R.string.pref_key_dev_mode), true).commit();
        activity = controller.recreate().get();
        assertNotNull(menu(activity).findItem(R.id.nav_test));
        assertEquals(DatabaseFragment.class, open(activity, R.id.nav_database).getClass());
        assertEquals(LogViewFragment.class, open(activity, R.id.nav_log).getClass());
    }

    @Test
    public void pullToRefreshSyncsTheScreenAndShowsNewData() throws Exception {
        MainActivity activity = start(PbxData.sample(), false).get();
        ListView list = ((ConnectionsFragment) activity.getSupportFragmentManager().findFragmentByTag("MainActivity"))
                .getListView();
        int rows = list.getCount();
        JsonObject data = PbxData.sample();
        // A new call copied from the fourth sample call, with its own uuid, a start time of now in
        // seconds and another number; PbxData.use makes the PBX serve this data.
        JsonObject call = data.getAsJsonArray("connections").get(3).getAsJsonObject().deepCopy();
        call.addProperty("uuid", "c-0006");
        call.addProperty("start", System.currentTimeMillis() / 1000);
        call.addProperty("peerNo", "0301234599");
        data.getAsJsonArray("connections").add(call);
        PbxData.use(data);

        pull(activity);
        for (String authority : ConnectionsFragment.providerAuthorities) {
            // Each provider of the calls screen needs a manual request: MANUAL's ordinal under
            // KEY_SYNC_REASON and the framework's manual flag set.
            assertEquals(authority, BaseSyncAdapter.SyncReason.MANUAL.ordinal(), requested(authority).getInt("KEY_SYNC_REASON"));
            assertTrue(requested(authority).getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        }
        HostSyncs.runPending();
        // Polls up to 100 times 50 ms, 5 s in all, for the list to grow after the syncs ran.
        for (int i = 0; i < 100 && list.getCount() == rows; i++)
            HostSyncs.idle(50);
        assertTrue(list.getCount() > rows);
        // The refresh spinner is off again once the refresh is over.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.main_swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void syncErrorShowsSnackbarAndRetrySyncsAgain() throws Exception {
        MainActivity activity = start(PbxData.sample(), false).get();
        // the PBX ends the sessions and user1's password is no longer valid
        JsonObject data = PbxData.sample();
        // The sessions end and user1's password changes, so the sync fails and the snackbar offers
        // Retry.
        data.addProperty("sessionGeneration", 1);
        data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("password", "changed");
        PbxData.use(data);
        pull(activity);
        HostSyncs.runPending(500);
        TextView action = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(activity.getString(R.string.retry), action.getText().toString());

        data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("password", "secret1");
        PbxData.use(data);
        // With the password restored, runs marks where the retry's runs begin in HostSyncs.runs().
        int runs = HostSyncs.runs().size();
        // Retry requests a manual sync of the calls provider.
        action.performClick();
        assertEquals(BaseSyncAdapter.SyncReason.MANUAL.ordinal(),
                requested("de.obvivex.tksuitees.providers.connections").getInt("KEY_SYNC_REASON"));
        HostSyncs.runPending(500);
        // Only the runs after the mark are checked, because the earlier failed runs are still in
        // the list.
        for (HostSyncs.Run run : HostSyncs.runs().subList(runs, HostSyncs.runs().size()))
            assertFalse(run.toString(), run.result.hasError());

        // on mobile data with syncing over it switched off, the snackbar leads to the preferences
        activity.sendBroadcast(new Intent("KEY_SYNC_STATUS").putExtra("KEY_STATUS", "KEY_ERROR")
                .putExtra("KEY_AUTHORITY", REMOTE_CREDENTIALS)
                .putExtra("KEY_ERROR", new AppError(AppError.ErrorType.OPTION_REMOTE_MOBILE_OFF)));
        // 300 ms covers the 200 ms delay before the screen takes in sync broadcasts.
        HostSyncs.idle(300);
        action = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals(activity.getString(R.string.preferences), action.getText().toString());
        action.performClick();
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void remoteAuthenticationErrorAsksForNewRemoteCredentials() throws Exception {
        MainActivity activity = start(PbxData.sample(), false).get();
        // the remote access password changed on the PBX and its sessions ended
        JsonObject data = PbxData.sample();
        // Only the remote access password changes, together with the end of the sessions, so the
        // remote login fails and the error dialog appears.
        data.addProperty("sessionGeneration", 1);
        data.getAsJsonObject("remote").addProperty("password", "remote-new");
        PbxData.use(data);
        pull(activity);
        HostSyncs.runPending(500);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.error_authentication_remote),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The last sync run is the remote credentials sync, requested with reason
        // REMOTE_CREDENTIALS.
        HostSyncs.Run credentials = HostSyncs.runs().get(HostSyncs.runs().size() - 1);
        assertEquals(REMOTE_CREDENTIALS, credentials.authority);
        assertEquals(BaseSyncAdapter.SyncReason.REMOTE_CREDENTIALS.ordinal(), credentials.extras.getInt("KEY_SYNC_REASON"));

        // OK, and pull again: the syncs report the credentials invalid, the screen asks for new ones
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pull(activity);
        HostSyncs.runPending(500);
        // After the second pull, the active account holds the new remote password and is not
        // marked invalid.
        AccountStore account = new SyncAccountManager(activity).getActiveAccount();
        assertEquals("remote-new", account.getRemotePassword());
        assertFalse(account.isRemoteCredentialsInvalid());
    }

    /** Lets the screen draw for a while, as a phone does: view animations and drawer slides move on draws. */
    private static void settle(View screen) {
        // Draws the whole window into a bitmap of its size 20 times and moves the main looper 50
        // ms after each draw, about 1 s of animation in all.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            screen.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Test
    public void backClosesTheDrawerThenLeaves() throws Exception {
        MainActivity activity = start(PbxData.sample(), false).get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        ArrayList<View> toggle = new ArrayList<>();
        // The drawer toggle has no id here; it is found by its content description,
        // navigation_drawer_open.
        activity.findViewById(R.id.toolbar).findViewsWithText(toggle, activity.getString(R.string.navigation_drawer_open),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        toggle.get(0).performClick();
        settle(activity.getWindow().getDecorView());
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closes the open drawer and keeps the activity; the second, with the
        // drawer closed, finishes it.
        activity.onBackPressed();
        settle(activity.getWindow().getDecorView());
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
