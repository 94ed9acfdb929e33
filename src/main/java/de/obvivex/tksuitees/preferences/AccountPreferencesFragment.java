/*
 * Builds the settings screen for the active account from an XML resource and wires each preference
 * to a handler that works through SyncAccountManager or the platform AccountManager. onCreate must
 * run first: it resolves the active account into the shared account field, which every handler
 * reads, and it closes the activity when there is none; onResume repeats that check. Renames
 * report back through the PreferencesListener callbacks. Account removal reports through an
 * AccountManager callback that ends the activity. A password change runs a background login test
 * with the new password before storing it. When a dev-mode key exists in the default shared
 * preferences, extra categories list raw preference and account-data values, and the account-data
 * values can be edited in a dialog.
 */
package de.obvivex.tksuitees.preferences;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.accounts.AccountStore;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.es_connection.EsConnection;
import de.obvivex.tksuitees.es_connection.gson.GsonLoginTksuite;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.login_wizard.LoginWizardActivity;

import java.util.List;
import java.util.Map;

/**
 * This fragment shows the preferences for one account.
 */
public class AccountPreferencesFragment extends PreferenceFragment implements PreferencesListener {
    private Logger                logger;
    /**
     * Application context taken from the host activity in onCreate, used for toasts, preference
     * files, logging and the background task.
     */
    private Context                   context;
    private PreferencesActivity       activity;
    private SyncAccountManager        syncAccountManager;
    /**
     * The account every handler acts on; onCreate sets it to the active account, and
     * onAccountRenamed and onAccountRemoved replace it.
     */
    private AccountStore              account;
    private Preference                activeAccountPreference;
    private ListPreference            syncRhythmPreference;
    /**
     * Assigned only in populateDebugPreferences; editAccountDataItem depends on it, and its
     * dialogs can only be opened from rows that method creates.
     */
    private AccountManager         accountManager;


    /**
     * Offers a single-choice dialog of all account names when more than one account exists; with
     * zero or one account only a toast appears.
     */
    private void chooseActiveAccount(Preference preference) {
        logger.logInfo("onChooseActiveAccount(" + preference + ")");
        final List<AccountStore> accounts = syncAccountManager.getAccounts();

        CharSequence[] entries = new CharSequence[accounts.size()];
        int selectedIndex = -1;
        for (int i = 0; i < entries.length; i++) {
            entries[i] = accounts.get(i).getAccountName();
            // Only the first active account is preselected, because the index is no longer -1 once
            // set; for accounts [A inactive, B active, C active] it ends at 1. If none is active
            // it stays -1 and no item is checked.
            if (selectedIndex == -1 && accounts.get(i).isActive()) {
                selectedIndex = i;
            }
        }

        if (accounts.size() > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.pref_choose_account);
            builder.setSingleChoiceItems(entries, selectedIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    logger.logInfo("onClick(" + dialog + ", " + which + ")");
                    // Only a successful switch updates the summary, closes the dialog and
                    // restarts; on failure the dialog stays open for another choice.
                    if (syncAccountManager.switchActiveAccount(accounts.get(which))) {
                        preference.setSummary(syncAccountManager.getActiveAccount().getAccountName());
                        dialog.dismiss();
                        // A restart is needed because every listener built in onCreate still
                        // targets the old account field.
                        activity.restart();
                    }
                }
            });
            builder.create().show();
        }
        else {
            Toast.makeText(context, R.string.only_this_account, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * This fragment is passed as the listener, so the outcome comes back through
     * onAccountRenameFailed or onAccountRenamed.
     */
    private void renameAccount(String newName) {
        logger
                .logInfo("onRenameAccount(" + newName + ")");
        // Passes the current account field; onAccountRenamed later replaces it with the store it
        // receives.
        syncAccountManager
                .renameAccount(account, newName, this);
    }


    /**
     * Adds three debug categories: default shared preferences, the account's own preference file,
     * and account-manager data. Only the account-data rows react to clicks.
     */
    private void populateDebugPreferences() {
        // Must be inflated before the findPreference calls below, which look up categories defined
        // in this resource.
        addPreferencesFromResource(R.xml.preferences_debug_categories);
        PreferenceCategory sharedPreferences = (PreferenceCategory) findPreference(getString(R.string.pref_key_category_debug_shared_pref));
        Map<String, ?> preferences = PreferenceManager
                .getDefaultSharedPreferences(context).getAll();
        // One read-only row per stored key, with the value's toString as summary; for example a
        // stored boolean true shows "true".
        for (String key : preferences.keySet()) {
            Preference preference = new Preference(context);
            preference.setTitle(key);
            preference.setSummary(preferences.get(key).toString());
            sharedPreferences.addPreference(preference);
        }

        PreferenceCategory accountPreferences =
                (PreferenceCategory) findPreference(getString(R.string.pref_key_category_debug_account_pref));
        // The per-account file is named by the account, so each account shows its own set of keys.
        SharedPreferences accountSharedPreferences =
                context.getSharedPreferences(account.getPreferenceFile(), Context.MODE_PRIVATE);
        Map<String, ?> accountPrefs = accountSharedPreferences
                .getAll();
        for (String key : accountPrefs.keySet()) {
            Preference preference = new Preference(context);
            preference.setTitle(key);
            preference.setSummary(accountPrefs.get(key).toString());
            accountPreferences.addPreference(preference);
        }

        PreferenceCategory accountData = (PreferenceCategory)
                findPreference(getString(R.string.pref_key_category_debug_account_data));
        // Stores the manager in the field so editAccountDataItem can write user data later.
        accountManager = AccountManager.get(context);
        Preference preference = new Preference(context);
        // The password row gets no click listener, so only the user-data rows below can be edited.
        preference.setTitle(AccountManager.KEY_PASSWORD);
        preference.setSummary(accountManager.getPassword(account.getAccount()));
        accountData.addPreference(preference);
        // accountKeys holds string resource ids: setTitle(int) turns each into its text, and
        // getString(key) yields that same text as the user-data key, so a row's title equals its
        // key.
        for (int key : SyncAccountManager.accountKeys) {
            preference = new Preference(context);
            preference.setTitle(key);
            preference.setSummary(accountManager.getUserData(account.getAccount(), getString(key)));
            preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    editAccountDataItem(preference);
                    return true;
                }
            });
            accountData.addPreference(preference);
        }
    }


    /**
     * Reads the key back from the row title, which holds the same text as the user-data key. The
     * EditText starts empty, so confirming without typing stores an empty string.
     */
    private void editAccountDataItem(final Preference preference) {
        final String key = preference.getTitle().toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final EditText editText = new EditText(activity);
        builder.setTitle(key);
        builder.setView(editText);
        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = editText.getText().toString();
                // Writes to the platform account first, then mirrors the value into the row
                // summary so the screen matches without a rebuild.
                accountManager.setUserData(account.getAccount(), key, value);
                preference.setSummary(value);
            }
        });
        // A null listener means Cancel only dismisses the dialog, leaving the stored data
        // unchanged.
        builder.setNegativeButton(getString(android.R.string.cancel), null);
        builder.show();
    }


    /**
     * Prepares the result dialog with only a title and an OK button; the task adds a message and
     * shows it once the login test ends.
     */
    private void changePassword(final String newPassword) {
        logger
                .logInfo("onChangePassword()");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.edit_account_password);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        // Host address and login come from the current account, so the new password is tested
        // against the same server entry.
        new PasswordChangeTask(context, account.getIp(), account.getLogin(), newPassword, account, builder).execute();
    }


    /**
     * Asks for confirmation and, only on OK, removes the account's data; this screen stays open
     * afterwards.
     */
    private void deleteAccountData() {
        logger
                .logInfo("onDeleteAccountData()");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.delete_account_data);
        builder.setMessage(R.string.question_delete_account_data);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logger
                        .logInfo("onClick(" + dialog + ", " + which + ")");
                syncAccountManager
                        .removeAccountData(account);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }


    /**
     * Asks for confirmation and then removes the platform account; success goes to
     * onAccountRemoved, while a false result or an exception is only logged and the screen stays.
     */
    private void deleteAccount() {
        logger
                .logInfo("onDeleteAccount()");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.delete_account);
        builder.setMessage(R.string.question_delete_account);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                logger
                        .logInfo("onClick(" + dialog + ", " + which + ")");
                AccountManager accountManager = AccountManager.get(context);

                // Below API 22 the removeAccount overload that yields a Boolean is used; from 22
                // on, the overload with an Activity argument (null here) yields a Bundle instead.
                if (Build.VERSION.SDK_INT < 22) {
                    accountManager.removeAccount(account.getAccount(),
                            new AccountManagerCallback<Boolean>() {
                                public void run(AccountManagerFuture<Boolean> future) {
                                    try {
                                        // Exceptions from getResult, such as cancellation or
                                        // authenticator errors, fall into the catch below and are
                                        // logged.
                                        if (future.getResult()) {
                                            onAccountRemoved();
                                        }
                                        else {
                                            logger
                                                    .logErrorText("Error getting result after account remove - " +
                                                            "SHOULD NEVER HAPPEN");
                                        }
                                    }
                                    catch (Exception exception) {
                                        logger
                                                .logError("Error removing account", exception);
                                    }
                                }
                            },
                            null);
                } else {
                    accountManager.removeAccount(account.getAccount(),
                            null, new AccountManagerCallback<Bundle>() {
                                public void run(AccountManagerFuture<Bundle> future) {
                                    try {
                                        // In this form success is the KEY_BOOLEAN_RESULT entry of
                                        // the returned Bundle.
                                        if (future.getResult().getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                                            onAccountRemoved();
                                        }
                                        else {
                                            logger
                                                    .logErrorText("Error getting result after account remove - " +
                                                            "SHOULD NEVER HAPPEN");
                                        }
                                    }
                                    catch (Exception exception) {
                                        logger
                                                .logError("Error removing account", exception);
                                    }
                                }
                            }, null);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }


    /**
     * Reads whichever account SyncAccountManager now reports as active; the toast names it only
     * when one exists, and the activity closes in either case.
     */
    private void onAccountRemoved() {
        logger
                .logInfo("onAccountRemoved()");
        account = syncAccountManager.getActiveAccount();
        if (account != null) {
            Toast.makeText(context,
                    context.getString(R.string.account_deleted_new_active_account) + account.getAccountName(),
                    Toast.LENGTH_LONG).show();
        }
        activity.finish();
    }


    /**
     * Only informs the user; the label preference already accepted the new value when its change
     * listener returned true.
     */
    @Override
    public void onAccountRenameFailed() {
        logger
                .logWarning("onAccountRenameFailed()");
        Toast.makeText(context, getString(R.string.error_rename_account), Toast.LENGTH_LONG).show();
    }


    /**
     * Swaps in the returned store so later handlers act on the renamed account, and shows its new
     * name on the active-account row.
     */
    @Override
    public void onAccountRenamed(AccountStore account) {
        logger
                .logInfo("onAccountRenameSuccess(" + account + ")");
        this.account = account;
        activeAccountPreference.setSummary(account.getAccountName());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The host must be a PreferencesActivity, because restart() and finish() are called on
        // this field.
        activity = ( PreferencesActivity ) getActivity();
        context = activity.getApplicationContext();
        logger = new Logger(context, "PreferencesFragment");
        logger
                .logDebug("onCreate(" + savedInstanceState + ")");
        // The logger is built before super.onCreate so the entry call can already be logged.
        super.onCreate(savedInstanceState);
        syncAccountManager = new SyncAccountManager(context);
        // Without an active account the method returns before inflating the XML, so no preference
        // lookup runs with a null account.
        if (syncAccountManager.getActiveAccount() == null) {
            activity.finish();
            return;
        }
        else {
            account = syncAccountManager.getActiveAccount();
        }

        addPreferencesFromResource(R.xml.preferences);

        activeAccountPreference =
                findPreference(getString(R.string.pref_key_choose_active_account));
        activeAccountPreference.setSummary(account.getAccountName());
        activeAccountPreference.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        chooseActiveAccount(preference);
                        return true;
                    }
                });

        // Adding an account launches the login wizard; this screen does not wait for any result
        // from it.
        Preference preference = findPreference(getString(R.string.pref_key_add_account));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                logger
                        .logInfo("onPreferenceClick(" + preference + ")");
                startActivity(new Intent(context, LoginWizardActivity.class));
                return true;
            }
        });

        preference = findPreference(getString(R.string.pref_key_account_label));
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The preference keeps the new label at once. The rename result arrives later
                // through onAccountRenamed or onAccountRenameFailed.
                renameAccount(( String ) newValue);
                return true;
            }
        });

        // Returning true stores the new value at once; whether the server accepts it is shown
        // later by the task's dialog.
        preference = findPreference(getString(R.string.pref_key_account_password));
        preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                changePassword(( String ) newValue);
                return true;
            }
        });

        preference = findPreference(getString(R.string.pref_key_account_delete_data));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                deleteAccountData();
                return true;
            }
        });

        preference = findPreference(getString(R.string.pref_key_account_delete));
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                deleteAccount();
                return true;
            }
        });

        // The switch's checked state comes from SyncAccountManager rather than from the stored
        // preference, so it reflects the account's real sync setting.
        SwitchPreference myPref = ( SwitchPreference ) findPreference(getString(R.string.pref_key_sync_enabled));
        myPref.setChecked(syncAccountManager.isSyncEnabled(account));
        myPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                logger
                        .logInfo("onPreferenceChange(" + p + ", " + newValue + ")");
                // The value is the switch's requested state: true enables sync for the account,
                // false disables it.
                if (( Boolean ) newValue) {
                    syncAccountManager
                            .enableSync(account);
                }
                else {
                    syncAccountManager
                            .disableSync(account);
                }
                return true;
            }
        });

        syncRhythmPreference = ( ListPreference ) findPreference(getString(R.string.pref_key_sync_rhythm));
        long syncInterval = syncAccountManager.getSyncRhythm(account);
        // The list preselects the entry whose value string equals the stored interval; for example
        // a rhythm of 24 matches the entry value "24".
        int syncEntryIndex = syncRhythmPreference.findIndexOfValue(Long.toString(syncInterval));
        syncRhythmPreference.setValueIndex(syncEntryIndex);
        syncRhythmPreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference p, Object newValue) {
                        logger
                                .logInfo("onPreferenceChange(" + p + ", " + newValue + ")");
                        // List values are strings of hours; "6" becomes 6 and produces a summary
                        // built from "6" plus the hours text. The summary is set only on change,
                        // not when the screen opens.
                        long syncInterval = Long.parseLong(( String ) newValue);
                        syncAccountManager.setSyncRhythm(account, syncInterval);
                        // an interval of 0 means automatic sync
                        if (syncInterval == 0L) {
                            syncRhythmPreference
                                    .setSummary(getString(R.string.pref_summary_sync, getString(R.string.automatic)));
                        }
                        else {
                            syncRhythmPreference
                                    .setSummary(getString(R.string.pref_summary_sync,
                                            syncInterval + " " + getString(R.string.hours)));
                        }
                        return true;
                    }
                });

        // The mobile-data switch reads and writes the flag on the account object directly instead
        // of going through SyncAccountManager.
        final SwitchPreference mobilePreference = ( SwitchPreference ) findPreference(getString(R.string.pref_key_sync_mobile));
        mobilePreference.setChecked(account.isSyncMobile());
        mobilePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                logger
                        .logInfo("onPreferenceChange(" + p + ", " + newValue + ")");
                account.setSyncMobile(( Boolean ) newValue);
                return true;
            }
        });

        // Toggles whether the logger also writes to a file, taking effect straight away.
        findPreference(getString(R.string.pref_key_write_log))
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        logger
                                .logInfo("onPreferenceChange(" + preference + ", " + newValue + ")");
                        logger
                                .setWriteToFile(( Boolean ) newValue);
                        return true;
                    }
                });
        // The log is sent before the file is deleted, so each send starts a fresh log afterwards.
        findPreference(getString(R.string.pref_key_send_log))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    public boolean onPreferenceClick(Preference preference) {
                        logger
                                .logInfo("onPreferenceClick(" + preference + ")");
                        logger
                                .sendLog();
                        logger
                                .deleteLogFile();
                        return true;
                    }
                });

        // Only the presence of the dev-mode key counts, not its value; any stored value enables
        // the debug categories.
        if (PreferenceManager.getDefaultSharedPreferences(context)
                .contains(getString(R.string.pref_key_dev_mode))) {
            populateDebugPreferences();
        }
    }


    /**
     * Repeats the onCreate check because the active account can disappear while this screen is in
     * the background.
     */
    @Override
    public void onResume() {
        super.onResume();
        logger
                .logVerbose("onResume()");
        if (syncAccountManager.getActiveAccount() == null) {
            activity.finish();
        }
    }


    /**
     * Static, so it holds no hidden reference to the fragment; everything it needs comes through
     * the constructor.
     */
    @SuppressLint("StaticFieldLeak")
    static class PasswordChangeTask extends AsyncTask<Void, Void, GsonLoginTksuite> {
        private Context   context;
        private String    ip;
        private String    login;
        private String    newPassword;
        private AccountStore account;
        private AlertDialog.Builder       dialogBuilder;


        PasswordChangeTask(
                Context context,
                String ip,
                String login,
                String newPassword,
                AccountStore account,
                AlertDialog.Builder dialogBuilder) {
            // Keeps only the application context for the background login call.
            this.context = context.getApplicationContext();
            this.ip = ip;
            this.login = login;
            this.newPassword = newPassword;
            this.account = account;
            this.dialogBuilder = dialogBuilder;
        }


        /**
         * Runs on the background thread through doInBackground and tests a login with the new
         * password rather than the stored one.
         */
        protected GsonLoginTksuite login(Void... params) {
            return EsConnection.testLogin(context, ip, login, newPassword);
        }


        /**
         * Runs on the main thread through onPostExecute. The password is saved only when a result
         * exists and reports a good login; a null result counts as failure, and the dialog is
         * shown in both cases.
         */
        protected void showResult(GsonLoginTksuite result) {
            super.onPostExecute(result);
            if (result != null && result.loginOkay()) {
                account.setPassword(newPassword);
                dialogBuilder.setMessage(R.string.password_change_okay);
                }
            else {
                dialogBuilder.setMessage(R.string.password_change_failed);
                }
            dialogBuilder.create().show();
        }


        /**
         * Delegates to login so the network test stays off the main thread.
         */
        @Override
        protected GsonLoginTksuite doInBackground(Void[] params) {
            return login(params);
        }


        /**
         * Delegates to showResult, which needs the main thread to build and show the dialog.
         */
        @Override
        protected void onPostExecute(GsonLoginTksuite result) {
            showResult(result);
        }

        }
}
