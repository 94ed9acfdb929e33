/*
 * Hosts the app's main screen. onCreate sends the user to the login wizard when there is no active
 * account. Otherwise it builds the toolbar, the drawer and pull-to-refresh, trims the drawer menu
 * by API level, fax licence and a developer preference, and creates a receiver for sync status
 * broadcasts. onResume registers that receiver and onPause unregisters it, so broadcasts are
 * handled only while the activity is in front. Each broadcast is reposted to a main-thread handler
 * and processed by onBroadcastReceived, which updates the spinner, the drawer badges and the
 * current fragment, or hands errors to a dialog or snackbar. The content fragment is stored under
 * the tag "MainActivity", which navigation, refresh and broadcast handling all use to find it.
 * Fragments implementing ItemSource supply the authorities that onRefresh syncs and that finished
 * syncs are matched against.
 */
package de.obvivex.tksuitees.misc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.accounts.AccountStore;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.connections.ConnectionsFragment;
import de.obvivex.tksuitees.database.DatabaseFragment;
import de.obvivex.tksuitees.diversions.DiversionFragment;
import de.obvivex.tksuitees.faxbox.FaxboxInfoFragment;
import de.obvivex.tksuitees.faxbox.FaxesFragment;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.log.AppError.ErrorType;
import de.obvivex.tksuitees.log.LogViewFragment;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.login_wizard.LoginWizardActivity;
import de.obvivex.tksuitees.multifunctions.MultifunctionsFragment;
import de.obvivex.tksuitees.notifications.NotificationHelper;
import de.obvivex.tksuitees.preferences.PreferencesActivity;
import de.obvivex.tksuitees.profiles.ProfilesFragment;
import de.obvivex.tksuitees.voicebox.VoiceboxFragment;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// @formatter:off
/**
 * Main screen with the navigation drawer, the content fragments and the sync status handling.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener,
        SwipeRefreshLayout.OnRefreshListener {

    /** Needed to be thread safe in the broadcast receiver. */
    private static final Object syncLock = new Object();
    /**
     * Serializes onSyncError's choice between dialog, credential sync and snackbar; being static,
     * it is shared by every instance of this activity.
     */
    private static final Object errorLock = new Object();
    /**
     * Static, so its value outlives a single activity instance; onResume can only switch it on,
     * while isDevMode overwrites it from the stored preference on each call.
     */
    private static boolean devMode = false;
    /** Global logger for the MainActivity */
    private Logger logger;
    /** Navigation drawer menu view */
    private NavigationView navigationView;
    /**
     * Badge counts per drawer item, raised by setNotificationCounter and zeroed by
     * clearNotificationCounter; a count of zero is shown as empty badge text.
     */
    private int connectionCounter;
    private int voiceboxCounter;
    private int faxboxCounter;
    /** Frame layout where the main fragment gets replaced */
    private FrameLayout drawerContent;
    /** Manager for fragment transactions */
    private FragmentManager fragmentManager;
    /** Pull to refresh */
    private SwipeRefreshLayout swipeRefreshLayout;
    /** Set after a sync error, further sync broadcasts are ignored until the next refresh */
    private boolean syncErrored;
    /** Receives broadcasts from sync adapters about sync process */
    private BroadcastReceiver syncReceiver;
    private DrawerLayout drawerLayout;
    /** Runs background stuff on ui thread with delay */
    private Handler handler;
    /**
     * Last error snackbar; showErrorSnackbar builds a new one only when this is null or no longer
     * shown, so a second error does not stack a second snackbar.
     */
    private Snackbar snackbar;
    /**
     * Active account read in onCreate; it drives menu trimming, the contacts filter, the fax
     * fragment choice and the remote credentials flag.
     */
    private AccountStore account;
    private SyncAccountManager accountManager;
    /**
     * Kept so that a second authentication error while the dialog is still showing does not open
     * another one.
     */
    private AlertDialog errorDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initialize crash logging
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());

        logger = new Logger(this, "MainActivity");
        logger.logInfo("onCreate(" + savedInstanceState + ")");
        accountManager = new SyncAccountManager(this);

        // Without an active account the login wizard takes over and this activity finishes; the
        // early return skips all view setup, so the view fields and syncReceiver stay unset.
        account = accountManager.getActiveAccount();

        if (account == null) {
            startActivity(new Intent(this, LoginWizardActivity.class));
            finish();
            return;
        }


        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        // syncState matches the toolbar's drawer icon to whether the drawer is currently open.
        drawerToggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        Menu menu = navigationView.getMenu();

        // The fax item stays for API level 3 and above or in developer mode; without a fax licence
        // it is kept but its title is recolored, and selecting it opens FaxboxInfoFragment instead
        // of FaxesFragment.
        if (account.getApiLevel() >= 3 || isDevMode()) {
            if (!account.isFaxLicense()) {
                setMenuItemTitle(menu.findItem(R.id.nav_faxbox),
                        ContextCompat.getColor(this, R.color.TextColorGrayDark),
                        getString(R.string.faxbox));
            }
        } else {
            menu.removeItem(R.id.nav_faxbox);
        }

        // Database, log and test items exist only in developer mode, which is why runTestSync and
        // DatabaseFragment are unreachable otherwise.
        if (!isDevMode()) {
            menu.removeItem(R.id.nav_database);
            menu.removeItem(R.id.nav_log);
            menu.removeItem(R.id.nav_test);
        }

        // Bound to the main looper, so runnables posted from the receiver run on the UI thread,
        // where views and the fragment manager may be touched.
        handler = new Handler(Looper.getMainLooper());

        fragmentManager = getSupportFragmentManager();
        drawerContent = findViewById(R.id.nav_drawer_content);
        swipeRefreshLayout = findViewById(R.id.main_swipe_refresh_layout);
        // Enable scrolling
        swipeRefreshLayout.setNestedScrollingEnabled(true);
        // Set the color for the refresh circle animation
        swipeRefreshLayout.setColorSchemeResources(R.color.ActionBarColorPrimary, R.color.ObvivexRed,
                R.color.ObvivexYellow);
        swipeRefreshLayout.setOnRefreshListener(this);
        // Create Broadcast receiver for sync errors and updates
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Handle the broadcast on the ui thread with a delay
                logger.logVerbose("onReceive(" + intent.getExtras() + ")");
                // Handling waits 200 ms; every broadcast gets its own runnable with the same
                // delay, so they are still processed in the order they arrived.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        onBroadcastReceived(intent);
                    }
                }, 200);
            }
        };
    }


    @Override
    protected void onDestroy() {
        SetContactBadgeAndNameTask.releaseResources();
        super.onDestroy();
    }


    /**
     * Pops the back stack, closes the drawer or falls back to the default behaviour.
     */
    @Override
    public void onBackPressed() {
        logger.logVerbose("onBackPressed()");
        // Order matters: a back stack entry is popped first, then an open drawer is closed, and
        // only when neither applies does the default back handling run.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            logger.logDebug("Popping backstack");
            fragmentManager.popBackStack();
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            logger.logDebug("Closing drawer");
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            logger.logDebug("Drawer open, calling super.onBackPressed()");
            super.onBackPressed();
        }
    }


    /**
     * Check for new permission after resuming
     */
    @Override
    protected void onResume() {
        logger.logVerbose("onResume()");
        super.onResume();

        if (accountManager.getActiveAccount() == null) {
            startActivity(new Intent(this, LoginWizardActivity.class));
            finish();
        }

        // Here the preference can only turn devMode on; a true value set earlier stays until
        // isDevMode rereads the preference.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_key_dev_mode), false)) {
            devMode = true;
        }
        if (devMode) {
            Toast.makeText(this, "DevMode: true", Toast.LENGTH_SHORT).show();
        }

        // In developer mode the notification helper stays enabled while the activity is in front;
        // otherwise it is disabled here and re-enabled in onPause.
        if (devMode) {
            NotificationHelper.getInstance(this).setEnabled(true);
        } else {
            NotificationHelper.getInstance(this).setEnabled(false);
        }

        Intent notificationIntent = getIntent();

        // Launch intent extras are acted on once: each handled key is removed, so a later onResume
        // with the same intent does not repeat the reset or the permission request.
        if (notificationIntent != null && notificationIntent.getExtras() != null) {
            Bundle extras = notificationIntent.getExtras();
            if (extras.containsKey(getString(R.string.notification_intent))) {
                handleNotificationIntent();
                getIntent().removeExtra(getString(R.string.notification_intent));
            }

            if (extras.containsKey(getString(R.string.permission_intent))) {
                requestPermissions();
                notificationIntent.removeExtra(getString(R.string.permission_intent));
            }
        }


        // Listen for broadcasts
        registerReceiver(syncReceiver, new IntentFilter("KEY_SYNC_STATUS"), RECEIVER_NOT_EXPORTED);

        // The receiver was registered just above as not exported, for the KEY_SYNC_STATUS action.
        // Broadcasts sent while paused were missed, so the spinner is set from the current sync
        // count here.
        updateRefreshing();
    }


    /**
     * Called when Activity is no longer at front. Unregisters broadcast receiver.
     */
    @Override
    protected void onPause() {
        super.onPause();
        logger.logVerbose("onPause");
        // Stop broadcast listener
        unregisterReceiver(syncReceiver);
        // Notifications are switched back on once the activity leaves the front, undoing the
        // disabling that onResume does outside developer mode.
        NotificationHelper.getInstance(this).setEnabled(true);
    }


    /**
     * Shows the connection list as the initial fragment.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        logger.logVerbose("onPostCreate(" + savedInstanceState + ")");
        super.onPostCreate(savedInstanceState);
        // Each time the activity is created, the connections item is checked and
        // ConnectionsFragment is put under the shared tag, replacing whatever fragment was there.
        navigationView.setCheckedItem(R.id.nav_connectionlist);
        fragmentManager.beginTransaction().replace(R.id.nav_drawer_content, new ConnectionsFragment(),
                "MainActivity").commit();
    }


    /**
     * Query sync counter and set refreshing of {@link #swipeRefreshLayout}
     */
    private void updateRefreshing() {
        // Example: two running syncs give syncCount 2 and show the spinner, and zero hides it; a
        // negative count matches neither branch and leaves the spinner as it was.
        synchronized (syncLock) {
            int syncCount = accountManager.countCurrentSyncs();
            logger.logDebug("SyncCount " + syncCount);
            if (swipeRefreshLayout != null && syncCount > 0) {
                swipeRefreshLayout.setRefreshing(true);
            } else if (swipeRefreshLayout != null && syncCount == 0) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }
    }


    /**
     * Resets devMode and then reads the developer preference on every call, so the static field
     * ends up equal to the stored preference value.
     */
    private boolean isDevMode() {
        devMode = false;
        if (!devMode) {
            devMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getResources().getString(R.string.pref_key_dev_mode), false);
        }
        return devMode;
    }


    /**
     * Requests a sync of only the test provider authority with no extras; reached only through the
     * test drawer item.
     */
    private void runTestSync() {
        logger.logInfo("onMenuTest() Blocking login");
        accountManager.requestSync(new String[]{"de.obvivex.tksuitees.providers.test"}, null);
    }


    /**
     * Called from onResume when an intent was created for this application.
     *
     * @return true if an intent was handled
     */
    private boolean handleNotificationIntent() {
        logger.logVerbose("onNotificationIntent()");

        // Check if Activity was started by notification
        if (getIntent().getExtras() != null) {
            // Values 20 to 23 fall through to the reset; any other value, including 0 when the key
            // holds no int, returns false without resetting. Without extras the reset always runs.
            switch (getIntent().getExtras().getInt(getString(R.string.notification_intent))) {
                case 20:
                case 21:
                case 22:
                case 23:
                    break;
                default:
                    return false;
            }
        }
        // Reset count
        NotificationHelper.getInstance(this).reset();
        return true;
    }


    /**
     * Set/modify text in badge of {@link MenuItem}.
     *
     * @param menuItemId Id of the item
     * @param delta Number to add
     */
    public void setNotificationCounter(int menuItemId, int delta) {
        logger.logInfo("setNotificationCounterInMenuItem(" + menuItemId + ", " + delta + ")");

        // Badges are maintained only in developer mode; otherwise the counters are left untouched.
        if (!isDevMode()) {
            return;
        }

        // Example: connectionCounter 3 and delta 2 give 5 and the badge shows "5"; an id other
        // than the three drawer items keeps count 0 and blanks that item's badge.
        FrameLayout layout = (FrameLayout) navigationView.getMenu().findItem(menuItemId).getActionView();
        int count = 0;
        switch (menuItemId) {
            case R.id.nav_connectionlist:
                connectionCounter += delta;
                count = connectionCounter;
                break;

            case R.id.nav_voicebox:
                voiceboxCounter += delta;
                count = voiceboxCounter;
                break;

            case R.id.nav_faxbox:
                faxboxCounter += delta;
                count = faxboxCounter;
                break;
        }
        if (layout != null) {
            TextView view = layout.findViewById(R.id.nav_drawer_indicator_text);
            if (view != null) {
                view.setText(count == 0 ? "" : String.valueOf(count));
            }
        }
    }


    /**
     * Removes the text in the badge of one or all items.
     *
     * @param menuItemId Id of the {@link MenuItem}, -1 for all
     */
    public void clearNotificationCounter(int menuItemId) {
        // For -1 all three counters are zeroed; badge text is cleared only when the id resolves to
        // a menu item that has an action view.
        logger.logInfo("setNotificationCounterInMenuItem(" + menuItemId + ")");
        MenuItem menuItem = navigationView.getMenu().findItem(menuItemId);
        FrameLayout layout = menuItem != null ? (FrameLayout) menuItem.getActionView() : null;
        switch (menuItemId) {
            case -1:
                connectionCounter = 0;
                voiceboxCounter = 0;
                faxboxCounter = 0;
                break;
            case R.id.nav_connectionlist:
                connectionCounter = 0;
                break;

            case R.id.nav_voicebox:
                voiceboxCounter = 0;
                break;

            case R.id.nav_faxbox:
                faxboxCounter = 0;
                break;
        }
        if (layout != null) {
            TextView view = layout.findViewById(R.id.nav_drawer_indicator_text);
            if (view != null) {
                view.setText("");
            }
        }
    }


    public void setRefreshEnabled(boolean enabled) {
        // The null check covers calls made before onCreate found the layout or after onCreate
        // returned early for a missing account.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(enabled);
        }
    }


    /**
     * Open new fragment, depending on selected item in navigation drawer. If the new fragment is the
     * same as the current, do not replace. Close the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        logger.logInfo("onNavigationItemSelected(" + item + ")");

        // Contacts, feedback, preferences and test leave fragment null, so for them no transaction
        // runs and the drawer stays open.
        Fragment fragment = null;
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_contacts:
                // The contacts list is filtered to raw contacts of this account, using the app's
                // package name as the account type.
                Uri addressBookIntentUri = ContactsContract.Contacts.CONTENT_URI.buildUpon()
                        // Filter contacts by account
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME, account.getAccountName())
                        .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE,
                                getPackageName())
                        .build();

                Intent addressBookIntent = new Intent(Intent.ACTION_VIEW, addressBookIntentUri);
                addressBookIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                addressBookIntent.setData(addressBookIntentUri);
                startActivity(addressBookIntent);
                break;
            case R.id.nav_callprofile:
                fragment = new ProfilesFragment();
                swipeRefreshLayout.setEnabled(true);
                break;
            case R.id.nav_connectionlist:
                fragment = new ConnectionsFragment();
                swipeRefreshLayout.setEnabled(true);
                clearNotificationCounter(id);
                break;
            case R.id.nav_diversion:
                fragment = new DiversionFragment();
                swipeRefreshLayout.setEnabled(true);
                break;
            case R.id.nav_voicebox:
                fragment = new VoiceboxFragment();
                swipeRefreshLayout.setEnabled(true);
                clearNotificationCounter(id);
                break;
            case R.id.nav_faxbox:
                if (account.isFaxLicense()) {
                    fragment = new FaxesFragment();
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    fragment = new FaxboxInfoFragment();
                    swipeRefreshLayout.setEnabled(false);
                }
                clearNotificationCounter(id);
                break;
            case R.id.nav_database:
                fragment = new DatabaseFragment();
                swipeRefreshLayout.setEnabled(false);
                break;
            case R.id.nav_multifunctions:
                fragment = new MultifunctionsFragment();
                swipeRefreshLayout.setEnabled(true);
                break;
            case R.id.nav_privacypolicy:
                fragment = new PrivacyPolicyFragment();
                swipeRefreshLayout.setEnabled(false);
                break;
            case R.id.nav_about:
                fragment = new AboutFragment();
                swipeRefreshLayout.setEnabled(false);
                break;
            case R.id.nav_log:
                fragment = new LogViewFragment();
                swipeRefreshLayout.setEnabled(false);
                break;
            case R.id.nav_feedback:
                Intent feedbackIntent = new Intent(Intent.ACTION_SEND);
                feedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.obvivex_mail)});
                feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback TK-Suite ES Android (1.3.8 99)");
                feedbackIntent.setType("message/rfc822");
                Intent feedbackIntentChooser = Intent.createChooser(feedbackIntent, null);
                feedbackIntentChooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(feedbackIntentChooser);
                break;
            case R.id.nav_preferences:
                Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_test:
                runTestSync();
                break;
            default:
                break;
        }

        if (fragment != null) {
            // The fragment is replaced only when its class differs from the one under the shared
            // tag, so reselecting the current item keeps its state; the new instance built above
            // is then dropped.
            Fragment foundFragment = fragmentManager.findFragmentByTag("MainActivity");
            if (foundFragment == null || foundFragment.getClass() != fragment.getClass()) {
                fragmentManager.beginTransaction().replace(R.id.nav_drawer_content, fragment, "MainActivity").commit();
            }
            drawerLayout.closeDrawer(GravityCompat.START);
        }

        // Returning true for every item lets the drawer show the tapped item as selected.
        return true;
    }


    public void restart() {
        logger.logWarning("restart()");
        // FLAG_CANCEL_CURRENT drops any earlier pending intent with the same request code before
        // this one is created.
        PendingIntent restartIntent = PendingIntent.getActivity(this, 123456, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            // The relaunch is scheduled about 100 ms ahead, then System.exit ends the whole
            // process; without an AlarmManager the error is logged and the process still exits
            // without a relaunch.
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartIntent);
        } else {
            logger.logException(new AppError(ErrorType.SYSTEMSERVICE_NULL, "Error getting AlarmManager"));
        }
        // Kill application
        System.exit(0);
    }


    /**
     * Request permission dialogs for contacts
     */
    public void requestPermissions() {
        logger.logDebug("onPermissionIntent()");
        // Only contact permissions not yet granted are requested, under request code 2; when all
        // are granted no dialog appears.
        List<String> permissions = new ArrayList<String>();
        for (String permission : ContactNameLookup.contactPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
            }
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), 2);
        }
    }


    /**
     * Called when the sync adapters receive something, this also calls
     * {@link #notifyFragmentNewData}.
     *
     * @param intent Will contain the authority of the broadcast sender
     */
    private void onBroadcastReceived(Intent intent) {
        logger.logDebug("onBroadcastReceived(" + intent.getExtras() + ")");
        // The spinner is updated before any checks, so even a broadcast without extras or
        // authority refreshes it.
        updateRefreshing();
        Bundle extras = intent.getExtras();
        if (extras == null) {
            logger.logErrorText("Intent without extras, returning");
            return;
        }

        String authority = extras.getString("KEY_AUTHORITY");
        if (authority == null) {
            logger.logErrorText("Received broadcast with authority NULL");
            return;
        }


        Fragment foundFragment = fragmentManager.findFragmentByTag("MainActivity");

        String syncStatus = extras.getString("KEY_STATUS");
        if (syncStatus == null) {
            logger.logErrorText("SyncAdapter Error: " + authority
                    + " KEY_STATUS was NULL, returning");
            return;
        }

        // After an error every broadcast is dropped here, including later start and finish events
        // and the contacts refresh below, until onRefresh clears the flag.
        if (syncErrored) {
            return;
        }

        switch (syncStatus) {
            case "KEY_START":
                logger.logInfo("SyncAdapter started: " + authority);
                break;

            case "KEY_FINISHED":
                // A finished sync matters only when the shown fragment lists this authority among
                // its values and new data arrived; the data counter then becomes the badge delta.
                if (foundFragment instanceof ItemSource
                        && Arrays.asList(((ItemSource) foundFragment).getValues()).contains(authority)) {
                    boolean newData = extras.getBoolean("KEY_NEW_DATA");
                    int dataCounter = extras.getInt("KEY_DATA_COUNTER");
                    logger.logInfo("SyncAdapter finished: " + authority + " newData[" + newData
                            + "], dataCount[" + dataCounter + "]");
                    if (newData) {
                        notifyFragmentNewData(authority, dataCounter);
                    }
                }
                break;

            case "KEY_ERROR":
                // The error extra is read untyped and cast to AppError; a missing extra stops
                // handling before the flag is set.
                AppError error = (AppError) extras.get("KEY_ERROR");
                if (error == null) {
                    logger.logErrorText("error was NULL");
                    return;
                }
                logger.logWarning("SyncAdapter finished with error: " + authority + " cause["
                        + error.errorType + "]");
                // The flag is set before onSyncError runs, so broadcasts handled meanwhile are
                // already ignored.
                syncErrored = true;
                onSyncError(error);
                break;
        }
        // Checked after the switch for every status: a contacts provider broadcast while
        // ConnectionsFragment is shown refreshes it with count 0, which leaves the badges
        // unchanged.
        if (foundFragment instanceof ConnectionsFragment
                && authority.equals("com.android.contacts")) {
            notifyFragmentNewData(authority, 0);
        } else {
            logger.logDebug("Wrong authority for this fragment foundFragment["
                    + foundFragment + "], authority[" + authority + "], returning");
        }
    }


    /**
     * Called from {@link #onBroadcastReceived}
     *
     * @param authority
     * @param count Number of new elements
     */
    private void notifyFragmentNewData(String authority, int count) {
        logger.logDebug("notifyFragmentNewData(" + authority + ", " + count + ")");
        // Only the connections provider feeds a badge; example: a connections sync with
        // dataCounter 4 adds 4 to the connection badge in developer mode, then the current
        // ItemSource fragment is refreshed.
        if (authority.equals("de.obvivex.tksuitees.providers.connections")) {
            setNotificationCounter(R.id.nav_connectionlist, count);
        }
        Fragment fragment = fragmentManager.findFragmentByTag("MainActivity");
        if (fragment instanceof ItemSource) {
            ((ItemSource) fragment).refresh();
        }
    }

    /**
     * Called when {@link SwipeRefreshLayout} gets pulled or when a {@link Snackbar} is clicked.
     * Sends out sync request.
     */
    @Override
    public void onRefresh() {
        logger.logVerbose("onRefresh()");
        // Clearing the flag reopens broadcast handling; only an ItemSource fragment supplies
        // authorities, so for other fragments no sync is requested.
        syncErrored = false;

        Fragment fragment = fragmentManager.findFragmentByTag("MainActivity");
        if (fragment instanceof ItemSource) {
            String[] values = ((ItemSource) fragment).getValues();
            Bundle extras = new Bundle();
            // The reason is sent as an ordinal, so reordering SyncReason changes what the
            // receiving side reads.
            extras.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.MANUAL.ordinal());
            accountManager.requestSync(values, extras);
        }
    }


    /**
     * Called from {@link #onBroadcastReceived(Intent)}, will start a singleton dialog or snackbar
     * with options, depending on error type.
     *
     * @param error
     */
    public void onSyncError(AppError error) {
        logger.logWarning("onSyncError(" + error + ")");
        if (error == null) {
            logger.logErrorText("error was NULL");
            return;
        }

        synchronized (errorLock) {
            // An authentication error opens the dialog only while the account is not yet flagged
            // as having invalid remote credentials; the dialog sets that flag, so later ones fall
            // through to the snackbar.
            if (error.errorType == ErrorType.AUTHENTICATION_REMOTE
                    && !account.isRemoteCredentialsInvalid()) {
                showErrorDialog(error.errorType);
            } else if (error.errorType == ErrorType.REMOTE_CREDENTIALS_INVALID) {
                // A credentials-invalid error shows nothing and only requests a sync of the remote
                // credentials provider.
                accountManager.requestSync("de.obvivex.tksuitees.providers.remotecredentials");
            } else {
                showErrorSnackbar(error.errorType);
            }
        }
    }


    private void showErrorDialog(ErrorType errorType) {
        // Maybe we received an error earlier and the user is still thinking about the options
        if (errorDialog == null || !errorDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(Helpers.getErrorTitle(this, errorType));
            builder.setMessage(Helpers.getErrorMessage(this, errorType));
            builder.setPositiveButton(android.R.string.ok, null);
            errorDialog = builder.show();
            // Flagging the credentials and requesting the credential sync happen only when a new
            // dialog is actually shown.
            account.setRemoteCredentialsInvalid(true);
            accountManager.requestSync(new String[]{"de.obvivex.tksuitees.providers.remotecredentials"}, null);
        }
    }


    private void showErrorSnackbar(ErrorType errorType) {
        if (snackbar == null || !snackbar.isShown()) {
            String errorText = Helpers.getErrorTitle(this, errorType);
            snackbar = Snackbar.make(drawerContent, errorText, Snackbar.LENGTH_LONG);
            // SYNC_CANCELED builds the snackbar but returns before show, so nothing appears;
            // OPTION_REMOTE_MOBILE_OFF offers the preferences screen, and every other type offers
            // a retry that runs onRefresh.
            switch (errorType) {
                case SYNC_CANCELED:
                    return;
                case OPTION_REMOTE_MOBILE_OFF:
                    snackbar.setAction(R.string.preferences, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(getApplicationContext(),
                                    PreferencesActivity.class));
                        }
                    });
                    break;
                default:
                    snackbar.setAction(R.string.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onRefresh();
                        }
                    });
                    break;
            }
            snackbar.show();
        }
    }


    /**
     * Set the title and color of an item.
     *
     * @param item
     * @param color Color value
     * @param title
     */
    private void setMenuItemTitle(MenuItem item, int color, String title) {
        logger.logVerbose("onNotificationIntent(" + item + ", " + color + ", " + title + ")");
        SpannableString styled = new SpannableString(title);
        // The span runs from 0 to the title's length, so the whole label takes the given color.
        styled.setSpan(new ForegroundColorSpan(color), 0, styled.length(), 0);
        item.setTitle(styled);
    }
}
