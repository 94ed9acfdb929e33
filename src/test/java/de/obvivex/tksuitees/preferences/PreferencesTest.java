/*
 * Robolectric tests of the account preferences screen, with HostAccounts installed as a shadow.
 * setUp builds a fresh app state from the sample PBX data. Each test adds accounts the way the
 * login wizard does, opens PreferencesActivity and drives its AccountPreferencesFragment by
 * clicking rows in the fragment's ListView and answering dialogs. The checks cover switching
 * accounts with a scheduled restart, an account stored under older keys, renaming, a password
 * change checked against the PBX, deleting data and accounts, sync settings, the file log and the
 * debug section. open() sets the shared activity and fragment fields, so it has to run before
 * click() or enter().
 */
package de.obvivex.tksuitees.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.obvivex.tksuitees.NoExit;
import de.obvivex.tksuitees.AppSetup;
import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.accounts.AccountStore;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.connections.ConnectionsListTest;
import de.obvivex.tksuitees.database.DatabaseHelper;
import de.obvivex.tksuitees.host.HostAccounts;
import de.obvivex.tksuitees.host.HostProcess;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;
import de.obvivex.tksuitees.misc.MainActivity;
import de.obvivex.tksuitees.login_wizard.LoginWizardActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccounts.class)
public class PreferencesTest {
    /**
     * Provider authorities passed to requestSync and used to read the sync settings back from
     * ContentResolver.
     */
    private static final String USERS = "de.obvivex.tksuitees.providers.users";
    private static final String CONNECTIONS = "de.obvivex.tksuitees.providers.connections";
    private Application app;
    private AccountManager accountManager;
    private SyncAccountManager accounts;
    /**
     * Both fields are replaced whenever open() runs again, for example after the previous screen
     * has finished.
     */
    private PreferencesActivity activity;
    private AccountPreferencesFragment fragment;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        accountManager = AccountManager.get(app);
        // fresh() builds the app state from the sample PBX data and returns the manager through
        // which accounts are added and read back.
        accounts = AppSetup.fresh(PbxData.sample());
    }

    /** Adds an account the way the login wizard does; it becomes the active one. */
    private AccountStore add(String login, String password) {
        assertTrue(accounts.addAccount(PbxData.PBX_IP, login, password));
        return accounts.getActiveAccount();
    }

    private void open() {
        activity = Robolectric.setupActivity(PreferencesActivity.class);
        // The account preferences fragment sits in R.id.container; the cast fails if some other
        // fragment is shown there.
        fragment = (AccountPreferencesFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    /** Clicks the preference's row in the list the fragment shows. */
    private Preference click(int key) {
        // The key is a string resource id, resolved to the preference key before the lookup.
        return click(fragment.findPreference(app.getString(key)));
    }

    private Preference click(Preference preference) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // The row is found by identity in the list adapter, so only a preference that is currently
        // shown can be clicked; any other one raises AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                // Idling after the click lets dialogs, toasts and posted work appear before the
                // caller inspects them.
                idle();
                return preference;
            }
        throw new AssertionError("not shown: " + preference);
    }

    /** Types text into an EditTextPreference's dialog and presses OK. */
    private void enter(int key, String text) {
        click(key);
        // EditTextPreference dialogs are platform AlertDialogs found through ShadowAlertDialog,
        // while the other dialogs here are support AlertDialogs read through dialog().
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static android.support.v7.app.AlertDialog dialog() {
        // The cast throws ClassCastException if the latest dialog is a platform AlertDialog.
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        dialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long rows(String table, AccountStore account) {
        // Counts the rows of the table whose account_id equals the account's id, through a new
        // DatabaseHelper on each call.
        return DatabaseUtils.queryNumEntries(new DatabaseHelper(app).getReadableDatabase(), table, "account_id=?",
                new String[]{String.valueOf(account.getId())});
    }

    @Test
    public void choosingAnotherAccountMakesItActiveAndRestarts() {
        AccountStore first = add("user1", "secret1");
        open();
        // With only one account, choosing shows a toast instead of a list.
        click(R.string.pref_key_choose_active_account);
        assertEquals(app.getString(R.string.only_this_account), ShadowToast.getTextOfLatestToast());

        AccountStore second = add("admin", "admin1");
        click(R.string.pref_key_choose_active_account);
        ListView list = dialog().getListView();
        // Index 0 is user1 and index 1 is admin, which is active because it was added last.
        assertEquals(2, list.getCount());
        // choosing the active account again changes nothing
        assertFalse(NoExit.run(() -> list.performItemClick(null, 1, 1)));
        assertTrue(dialog().isShowing());
        assertTrue(NoExit.run(() -> list.performItemClick(null, 0, 0)));
        assertEquals(first, accounts.getActiveAccount());
        assertTrue(first.isActive());
        assertFalse(second.isActive());
        // The restart shows up as the next alarm scheduled with AlarmManager; its PendingIntent
        // holds an intent for MainActivity.
        Intent restart = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation)
                .getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
    }

    @Test
    public void accountOfAnOlderVersionWithoutItsOldIdStillOpens() throws Exception {
        // stored by an older version in its own keys, with no id among them
        Bundle old = new Bundle();
        // Older keys store the flag as the string "true", and the account name is "login@ip".
        old.putString("key_ip", PbxData.PBX_IP);
        old.putString("key_login", "user1");
        old.putString("key_active", "true");
        assertTrue(accountManager.addAccountExplicitly(new Account("user1@" + PbxData.PBX_IP, app.getPackageName()),
                "secret1", old));
        // HostProcess.start() runs before a new SyncAccountManager reads the accounts that already
        // exist.
        HostProcess.start();
        accounts = new SyncAccountManager(app);
        assertEquals("user1", accounts.getActiveAccount().getLogin());
        assertEquals(PbxData.PBX_IP, accounts.getActiveAccount().getIp());
        open();
        // The choose-account row shows the account name "user1@" followed by the PBX address as
        // its summary.
        assertEquals("user1@" + PbxData.PBX_IP,
                fragment.findPreference(app.getString(R.string.pref_key_choose_active_account)).getSummary());
    }

    @Test
    public void addAccountOpensTheLoginWizard() {
        add("user1", "secret1");
        open();
        click(R.string.pref_key_add_account);
        // Clicking "add account" starts the login wizard from the preferences activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginWizardActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void renameRenamesTheAccount() {
        add("user1", "secret1");
        open();
        enter(R.string.pref_key_account_label, "office");
        // Renaming replaces the platform account's name instead of adding a second account, and
        // the login stays user1.
        Account[] all = accountManager.getAccountsByType(app.getPackageName());
        assertEquals(1, all.length);
        assertEquals("office", all[0].name);
        assertEquals("office", accounts.getActiveAccount().getAccountName());
        assertEquals("user1", accounts.getActiveAccount().getLogin());
        assertEquals("office", fragment.findPreference(app.getString(R.string.pref_key_choose_active_account)).getSummary());
    }

    @Test
    public void newPasswordIsStoredOnlyWhenItLogsIn() throws Exception {
        AccountStore account = add("user1", "secret1");
        JsonObject data = PbxData.sample();
        // The first sample user now has password secret2, so the PBX accepts only that password
        // from here on.
        data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("password", "secret2");
        PbxData.use(data);
        open();

        enter(R.string.pref_key_account_password, "wrong");
        // A rejected password brings the failure message and leaves the stored password unchanged.
        assertEquals(app.getString(R.string.password_change_failed), awaitDialogMessage());
        assertEquals("secret1", account.getPassword());

        enter(R.string.pref_key_account_password, "secret2");
        assertEquals(app.getString(R.string.password_change_okay), awaitDialogMessage());
        assertEquals("secret2", account.getPassword());
    }

    private String awaitDialogMessage() throws InterruptedException {
        // Waits until a newer dialog replaces the current one, polling up to 1000 times at 10 ms,
        // about 10 seconds, and idling the main looper each round so the result dialog can be
        // posted.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 1000 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(10);
            idle();
        }
        String text = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        // The dialog is dismissed once its message text has been read.
        dialog().dismiss();
        return text;
    }

    @Test
    public void deleteAccountDataEmptiesItsRowsAndFiles() throws Exception {
        JsonObject data = PbxData.sample();
        // start is in seconds; each call starts one hour before the previous one, at now minus
        // 3600, then minus 7200, and so on.
        long start = System.currentTimeMillis() / 1000; // calls of the last hours, within the time limit
        for (com.google.gson.JsonElement call : data.getAsJsonArray("connections"))
            call.getAsJsonObject().addProperty("start", start -= 3600);
        PbxData.use(data);
        AccountStore account = add("user1", "secret1");
        Bundle initial = new Bundle(); // as the login wizard asks
        initial.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.INITIAL.ordinal());
        // The initial sync must leave rows in both tables and files in each of the three
        // directories, otherwise the emptiness checked below would prove nothing.
        accounts.requestSync(new String[]{USERS, CONNECTIONS}, initial);
        HostSyncs.runPending();
        File[] dirs = {new File(app.getFilesDir(), "voicebox"), new File(app.getFilesDir(), "tfe"),
                new File(app.getFilesDir(), "faxbox")};
        assertTrue(rows("connections", account) > 0);
        assertTrue(rows("users", account) > 0);
        for (File dir : dirs)
            assertTrue(dir.toString(), dir.list().length > 0);
        open();

        click(R.string.pref_key_account_delete_data);
        // ok() confirms the deletion in the dialog.
        ok();
        assertEquals(0, rows("connections", account));
        assertEquals(0, rows("users", account));
        for (File dir : dirs)
            assertArrayEquals(dir.toString(), new String[0], dir.list());
    }

    @Test
    public void deleteAccountRemovesItAndTheNextBecomesActive() {
        AccountStore first = add("user1", "secret1");
        add("admin", "admin1");
        open();
        // admin, added last, is active; deleting it leaves user1 as the only account, now active,
        // while the screen finishes and the toast ends with user1's name.
        click(R.string.pref_key_account_delete);
        ok();
        assertArrayEquals(new Account[]{first.getAccount()}, accountManager.getAccountsByType(app.getPackageName()));
        assertEquals(first, accounts.getActiveAccount());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(first.getAccountName()));

        // the last account: no account is left active and the screen closes
        open();
        click(R.string.pref_key_account_delete);
        ok();
        assertEquals(0, accountManager.getAccountsByType(app.getPackageName()).length);
        assertNull(accounts.getActiveAccount());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callsListFollowsTheAccountThatBecomesActive() throws Exception {
        // The calls sample yields seven listed calls for user1 once the connections have been
        // synced.
        PbxData.use(ConnectionsListTest.calls());
        AccountStore first = add("user1", "secret1");
        Bundle initial = new Bundle(); // as the login wizard asks
        initial.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.INITIAL.ordinal());
        accounts.requestSync(new String[]{USERS, CONNECTIONS}, initial);
        HostSyncs.runPending();
        add("admin", "admin1");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView calls = main.get().findViewById(android.R.id.list);
        // admin is active and has no synced calls, so the list starts empty.
        assertEquals(0, calls.getCount());

        // the calls list is left for the preferences, where admin is deleted and user1 becomes active
        main.pause();
        open();
        click(R.string.pref_key_account_delete);
        ok();
        assertEquals(first, accounts.getActiveAccount());
        main.resume();
        // Polls up to 500 times at 10 ms for the list to reload for user1.
        for (int i = 0; i < 500 && calls.getCount() == 0; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(7, calls.getCount());
        // After the switch, user1's own preference file holds the default-enabled-sync key.
        assertTrue(app.getSharedPreferences(first.getPreferenceFile(), 0)
                .contains(app.getString(R.string.pref_key_enabled_sync_default)));
    }

    @Test
    public void syncOffAndOnKeepsTheIntervalAndMobileSyncIsStored() {
        AccountStore account = add("user1", "secret1");
        open();
        click(R.string.pref_key_sync_rhythm);
        // Item 3 of the rhythm list is 4 hours, which must later come back as a period of 4 * 3600
        // = 14400 seconds.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3); // 4 hours
        idle();
        // Each click toggles sync: on, then off with no periodic sync left, then on again with the
        // 4-hour period kept.
        click(R.string.pref_key_sync_enabled);
        assertTrue(ContentResolver.getSyncAutomatically(account.getAccount(), USERS));
        click(R.string.pref_key_sync_enabled);
        assertFalse(ContentResolver.getSyncAutomatically(account.getAccount(), USERS));
        assertTrue(ContentResolver.getPeriodicSyncs(account.getAccount(), USERS).isEmpty());
        click(R.string.pref_key_sync_enabled);
        assertTrue(ContentResolver.getSyncAutomatically(account.getAccount(), USERS));
        assertEquals(4 * 3600, ContentResolver.getPeriodicSyncs(account.getAccount(), USERS).get(0).period);

        // Mobile sync starts out on for a new account, and each click flips it.
        assertTrue(account.isSyncMobile());
        click(R.string.pref_key_sync_mobile);
        assertFalse(account.isSyncMobile());
        click(R.string.pref_key_sync_mobile);
        assertTrue(account.isSyncMobile());
    }

    @Test
    public void logToFileTurnsOffAndOnAndSendLogMailsIt() throws Exception {
        add("user1", "secret1");
        open();
        Logger logger = new Logger(app, "PreferencesTest");
        // The log is written to log/app.log below the app's files directory.
        File log = new File(app.getFilesDir(), "log/app.log");
        // The first click turns logging to the file off.
        click(R.string.pref_key_write_log);
        // The one-second pause lets a write that was already under way finish before the check
        // below.
        Thread.sleep(1000); // a write started before has finished
        // Within one second, the line logged while off must not reach the file.
        assertFalse(logUntil(logger, "while off", log, 1000).contains("while off"));
        click(R.string.pref_key_write_log);
        // Once logging is back on, the line logged while it was off is expected in the file as
        // well.
        assertTrue(logUntil(logger, "while on", log, 5000).contains("while off"));

        click(R.string.pref_key_send_log);
        // Sending the log starts a chooser wrapping an ACTION_SEND of type message/rfc822 whose
        // stream is the FileProvider uri of the log file.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        assertEquals(FileProvider.getUriForFile(app, "de.obvivex.tksuitees.providers.files", log),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** Logs the line, then logs now and then until the file holds it or time is up; returns the file. */
    private static String logUntil(Logger logger, String line, File log, long millis) throws Exception {
        logger.logInfo(line);
        String text = "";
        // Ends as soon as the file contains the line or the time is up, logging one debug line per
        // 100 ms round; the text stays "" while the file doesn't exist.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && !text.contains(line); ) {
            Thread.sleep(100);
            logger.logDebug("waiting for " + line);
            idle();
            text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        }
        return text;
    }

    @Test
    public void debugSectionOnlyInDeveloperMode() {
        AccountStore account = add("user1", "secret1");
        open();
        // Right after the account is added, the fragment has no debug category.
        assertNull(fragment.findPreference(app.getString(R.string.pref_key_category_debug_account_data)));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_dev_mode), false).commit();
        // Reopening builds the fragment anew, so it reads the developer-mode value just committed.
        open();
        android.preference.PreferenceGroup data = (android.preference.PreferenceGroup) fragment.findPreference(
                app.getString(R.string.pref_key_category_debug_account_data));
        // The first entry of the category shows the stored password as its summary.
        assertEquals("secret1", data.getPreference(0).getSummary());
        Preference ip = null;
        // The ip entry is found by its title, which equals the acc_key_ip string.
        for (int i = 0; i < data.getPreferenceCount(); i++)
            if (app.getString(R.string.acc_key_ip).equals(data.getPreference(i).getTitle().toString()))
                ip = data.getPreference(i);
        assertEquals(PbxData.PBX_IP, ip.getSummary());
        click(ip);
        // The ip editor is a support AlertDialog whose custom view has the EditText as its first
        // child.
        android.view.ViewGroup custom = dialog().findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("10.1.2.3");
        ok();
        // Confirming stores the new address in the account and updates the summary.
        assertEquals("10.1.2.3", account.getIp());
        assertEquals("10.1.2.3", ip.getSummary());
    }
}
