/*
 * Keeps one process-wide list of this app's Android system accounts, each wrapped in an
 * AccountStore, and tracks which one is active. The first constructor call sets the shared static
 * state and loads the list; later instances reuse it, so every method needs that first
 * construction to have happened. Adding or switching accounts turns automatic and periodic sync
 * off for the others and back on for the chosen one. disableSync saves each authority's
 * automatic-sync flag in the account's own SharedPreferences file, and enableSync reads those
 * flags and the stored sync rhythm back. requestSync sends manual, expedited syncs for the active
 * account, and removeAccountData deletes an account's database rows, unshared files and
 * preferences.
 */
package de.obvivex.tksuitees.accounts;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.content.SyncInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.database.DatabaseHelper;
import de.obvivex.tksuitees.es_connection.EsConnection;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;
import de.obvivex.tksuitees.preferences.PreferencesListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * The static context is always the application context taken in the constructor, never the Context
 * passed in.
 */
@SuppressLint("StaticFieldLeak")

public class SyncAccountManager
{
    /**
     * Stays null until the first constructor call; every method below relies on it and on log and
     * accountManager being set.
     */
    private static Context context;
    private static Logger log;
    private static AccountManager accountManager;
    /**
     * Null whenever the list is empty; otherwise it is meant to be one of the entries of accounts,
     * because switchActiveAccount compares by reference.
     */
    private static AccountStore activeAccount;
    /**
     * Guards only the one-time initialization in the constructor.
     */
    private static final Object lock = new Object();
    /**
     * getAccounts hands out this same list, so callers see every later add, remove and rename.
     */
    private static final List<AccountStore> accounts = new ArrayList<>();

    @SuppressWarnings("unused")
    public static final int[] accountKeys = new int[]{
            R.string.acc_key_active,
            R.string.acc_key_added_timestamp,
            R.string.acc_key_api_level,
            R.string.acc_key_fax_license,
            R.string.acc_key_id,
            R.string.acc_key_ip,
            R.string.acc_key_last_connections_sync,
            R.string.acc_key_last_contacts_count,
            R.string.acc_key_last_contacts_sync,
            R.string.acc_key_legacy_voice_messages,
            R.string.acc_key_loaded_legacy_voice_messages,
            R.string.acc_key_login,
            R.string.acc_key_next_contacts_offset,
            R.string.acc_key_object_id,
            R.string.acc_key_pbx_name,
            R.string.acc_key_pbx_version,
            R.string.acc_key_preference_file,
            R.string.acc_key_product_id,
            R.string.acc_key_remote_credentials_invalid,
            R.string.acc_key_remote_login,
            R.string.acc_key_remote_password,
            R.string.acc_key_sync_mobile,
            R.string.acc_key_time_limit_calls,
            R.string.acc_key_time_limit_logs,
            R.string.acc_key_uuid};

    public SyncAccountManager(Context context)
    {
        // The outer check skips locking once initialized; the inner check stops a second thread
        // that waited on the lock from initializing again.
        if (SyncAccountManager.context == null)
            synchronized (lock)
            {
                if (SyncAccountManager.context == null)
                {
                    // Holding the application context keeps a static reference from tying down any
                    // shorter-lived context.
                    SyncAccountManager.context = context.getApplicationContext();
                    log = new Logger(SyncAccountManager.context, "EsAccountManager");
                    accountManager = AccountManager.get(SyncAccountManager.context);
                    // Only the first construction loads the accounts; later constructors do not
                    // reload them.
                    updateAccounts();
                }
            }
    }

    /**
     * Periodic syncs are matched by account, authority and extras, so removePeriodicSync only
     * finds an entry added with equal extras; every add and remove here builds its bundle with
     * this method so they match.
     */
    private static Bundle periodicSyncBundle()
    {
        Bundle b = new Bundle();
        // The ordinal is stored, and requestSync maps it back with values()[...], so the enum's
        // order must stay stable.
        b.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.PERIODIC.ordinal());
        return b;
    }

    /**
     * Rebuilds the list from the system accounts whose type is the package name; active is the
     * last account whose flag is set, else the first, else null.
     */
    private void updateAccounts()
    {
        log.logVerbose("updateAccounts()");
        accounts.clear();
        activeAccount = null;
        Account[] systemAccounts = accountManager.getAccountsByType(context.getPackageName());
        AccountStore account;
        for (Account a : systemAccounts)
        {
            account = new AccountStore(context, a);
            accounts.add(account);
            if (account.isActive())
                activeAccount = account;
        }
        if (activeAccount == null && accounts.size() > 0)
            activeAccount = accounts.get(0);

        // Accounts without an id still store their data in the old user data keys, until the upgrade
        // has given them a preference file. It gives an id only where the old keys hold one.
        if (activeAccount != null && activeAccount.getId() == -1 && activeAccount.getPreferenceFile() == null)
        {
            // Runs the upgrade for every account in the list, not just the active one.
            upgradeAccountsV53();
        }
    }

    private List<Integer> collectAccountIds()
    {
        List<Integer> ids = new ArrayList<>();
        for (AccountStore acc : accounts)
        {
            ids.add(acc.getId());
        }
        return ids;
    }

    /**
     * Copies each account's values from the old user-data keys into its AccountStore, then
     * reloads. A missing number key makes Integer.valueOf(null) throw NumberFormatException, which
     * is printed, so that setter is skipped and the field keeps its value.
     */
    private void upgradeAccountsV53()
    {
        log.logInfo("onUpgradeV53()");
        AccountStore newAccount;
        Account oldAccount;
        for (AccountStore account : accounts)
        {
            newAccount = account;
            oldAccount = newAccount.getAccount();

            String temp = accountManager.getUserData(oldAccount, "key_id");
            try
            {
                // For example "7" gives id 7; null or "" throws and the id stays as it was.
                newAccount.setId(Integer.valueOf(temp));
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
            temp = accountManager.getUserData(oldAccount, "key_active");
            try
            {
                // Boolean.valueOf returns true only for "true" in any case and false for anything
                // else, null included, so a missing key sets false rather than reaching the catch.
                newAccount.setActive(Boolean.valueOf(temp));
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            newAccount.setIp(accountManager.getUserData(oldAccount, "key_ip"));
            newAccount.setLogin(accountManager.getUserData(oldAccount, "key_login"));
            newAccount.setUuid(accountManager.getUserData(oldAccount, "key_uuid"));
            newAccount.setObjectId(accountManager.getUserData(oldAccount, "key_objectid"));

            temp = accountManager.getUserData(oldAccount, "key_apilevel");
            try
            {
                newAccount.setApiLevel(Integer.valueOf(temp));
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            temp = accountManager.getUserData(oldAccount, "key_hasfaxlicense");
            try
            {
                newAccount.setFaxLicense(Boolean.valueOf(temp));
            } catch (Exception e)
            {
                e.printStackTrace();
            }
            newAccount.setProductId(accountManager.getUserData(oldAccount, "key_productid"));

            temp = accountManager.getUserData(oldAccount, "key_last_connections_sync");
            try
            {
                newAccount.setLastConnectionsSync(Integer.valueOf(temp));
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            temp = accountManager.getUserData(oldAccount, "key_last_contacts_sync");
            try
            {
                newAccount.setLastContactsSync(Integer.valueOf(temp));
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            temp = accountManager.getUserData(oldAccount, "key_last_contacts_count");
            try
            {
                newAccount.setLastContactsCount(Integer.valueOf(temp));
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            temp = accountManager.getUserData(oldAccount, "key_next_contacts_offset");
            try
            {
                newAccount.setNextContactsOffset(Integer.valueOf(temp));
            } catch (NumberFormatException e)
            {
                e.printStackTrace();
            }

            newAccount.setRemoteLogin(accountManager.getUserData(oldAccount, "key_remote_login"));
            newAccount.setRemotePassword(accountManager.getUserData(oldAccount, "key_remote_password"));

            temp = accountManager.getUserData(oldAccount, "key_remote_mobile");
            try
            {
                newAccount.setSyncMobile(Boolean.valueOf(temp));
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            // The preference file takes the account name, the same login@ip name that addAccount
            // uses for new accounts.
            newAccount.setPreferenceFile(oldAccount.name);
            // The timestamp records the time of the upgrade.
            newAccount.setAddedTimestamp(new Date().getTime());
        }
        // Rebuilds the list and picks the active account again from the system accounts.
        updateAccounts();
    }

    public int requestSync(String authority)
    {
        // One authority, with no extra sync values.
        return requestSync(new String[]{authority}, null);
    }

    /**
     * Returns how many sync requests were sent; 0 when there is no active account. The connection
     * is reset first, even when nothing is requested.
     */
    public int requestSync(String[] authoritiesArray, Bundle bundle)
    {
        log.logInfo("requestSync(" + Arrays.toString(authoritiesArray) + ", " + bundle + ")");
        EsConnection.reset();
        if (activeAccount == null)
        {
            log.logWarning("Sync request canceled, no account");
            return 0;
        }

        // The caller's bundle is copied so it is not changed; expedited and manual are then forced
        // to true over any caller values.
        Bundle syncBundle = new Bundle();
        if (bundle != null)
            syncBundle.putAll(bundle);
        syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        syncBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

        BaseSyncAdapter.SyncReason syncReason;
        // Invalid remote credentials override any reason the caller supplied. Otherwise the reason
        // is AUTOMATIC unless the bundle carries an ordinal, which must lie within
        // SyncReason.values() or the lookup throws.
        if (activeAccount.isRemoteCredentialsInvalid())
        {
            syncReason = BaseSyncAdapter.SyncReason.REMOTE_CREDENTIALS;
            syncBundle.putInt("KEY_SYNC_REASON", BaseSyncAdapter.SyncReason.REMOTE_CREDENTIALS.ordinal());
        } else
        {
            syncReason = BaseSyncAdapter.SyncReason.AUTOMATIC;
            if (syncBundle.containsKey("KEY_SYNC_REASON"))
            {
                syncReason = BaseSyncAdapter.SyncReason.values()[syncBundle.getInt("KEY_SYNC_REASON")];
            }
        }

        // A LinkedList copy is needed because the list from Arrays.asList is fixed-size and the
        // remove below would throw. The contacts authority is then dropped for INITIAL syncs or
        // when WRITE_CONTACTS is not granted.
        List<String> authorities = new LinkedList<>(Arrays.asList(authoritiesArray));

        // do not sync contacts if we dont have the permission
        if (syncReason == BaseSyncAdapter.SyncReason.INITIAL ||
                ContextCompat.checkSelfPermission(SyncAccountManager.context, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED)
            authorities.remove("com.android.contacts");

        int i = 0;
        boolean syncable, active;
        for (String authority : authorities)
        {
            // getIsSyncable returns a positive value for syncable, 0 for not syncable and a
            // negative value for unknown; only a positive value counts.
            syncable = ContentResolver.getIsSyncable(activeAccount.getAccount(), authority) > 0;
            // Only used in the debug log below.
            active = ContentResolver.isSyncActive(activeAccount.getAccount(), authority);
            // For INITIAL syncs the calling thread waits in 100 ms steps until the authority
            // becomes syncable, with no upper limit; an interrupt is printed and waiting goes on.
            while (syncReason == BaseSyncAdapter.SyncReason.INITIAL && !syncable)
            {
                log.logInfo(authority + ": NOT syncable yet!");
                try
                {
                    Thread.sleep(100);
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                syncable = ContentResolver.getIsSyncable(activeAccount.getAccount(),
                        authority) > 0;
            }
            log.logDebug("authority[" + authority + "], syncable[" + syncable + "], active[" + active + "]");
            if (syncable)
            {
                // One request per syncable authority; the returned count adds one for each.
                ContentResolver.requestSync(activeAccount.getAccount(), authority, syncBundle);
                i++;
            }
        }
        log.logInfo("Requested " + i + " syncs");
        return i;
    }

    /**
     * Takes the active account out of this list only, then makes the first remaining entry active
     * and restores its sync settings without setting its active flag; with none left,
     * activeAccount becomes null.
     */
    void removeAccount()
    {
        log.logVerbose("removeAccount()");
        accounts.remove(activeAccount);

        activeAccount = null;
        if (accounts.size() > 0)
        {
            activeAccount = accounts.get(0);
            enableSync(activeAccount);
        }
    }

    /**
     * Replaces the periodic sync of every provider authority: the old entry is removed, and a new
     * one is added only for a positive rhythm, given in seconds, so 6 hours gives 21600. Zero or
     * less leaves periodic sync off.
     */
    public void setSyncRhythm(AccountStore account, long syncRhythmHours)
    {
        log.logInfo("setSyncRhythm(" + account + ", " + syncRhythmHours + ")");

        for (String authority : BaseSyncAdapter.providerAuthorities)
        {
            ContentResolver.removePeriodicSync(account.getAccount(), authority, SyncAccountManager.periodicSyncBundle());
            if (syncRhythmHours > 0)
                ContentResolver.addPeriodicSync(account.getAccount(), authority, SyncAccountManager.periodicSyncBundle(), syncRhythmHours * 60 * 60);
        }
        // Kept in the account's preferences, where enableSync reads the rhythm to restore
        context.getSharedPreferences(account.getPreferenceFile(), 0).edit().putLong(context.getString(R.string.pref_key_sync_rhythm), syncRhythmHours).apply();
    }

    /**
     * The rename runs asynchronously through AccountManager; the callback swaps the given store
     * for one built from the renamed account and makes it active, whether or not the given account
     * was active before.
     */
    public void renameAccount(final AccountStore account, final String newName, final PreferencesListener listener)
    {
        log.logInfo("renameAccount(" + account + ", " + newName + ")");
        accountManager.renameAccount(account.getAccount(), newName, new AccountManagerCallback<Account>()
        {
            @Override
            public void run(AccountManagerFuture<Account> future)
            {
                try
                {
                    // getResult throws if the rename was cancelled or failed; the catch below
                    // reports every such case to the listener.
                    Account acc = future.getResult();
                    AccountStore newAccount = new AccountStore(SyncAccountManager.context, acc);
                    // If the store built from the result equals the old one, the rename is
                    // reported as failed and the list stays unchanged.
                    if (account.equals(newAccount))
                    {
                        log.logWarning("New and old account are equal");
                        listener.onAccountRenameFailed();
                    } else
                    {
                        accounts.remove(account);
                        activeAccount = newAccount;
                        accounts.add(activeAccount);
                        listener.onAccountRenamed(activeAccount);
                    }
                } catch (Exception e)
                {
                    log.logError("Error renaming account[" + account + "] to " + newName, e);
                    listener.onAccountRenameFailed();
                }
            }
        }, null);
    }

    void cancelSyncs(String[] authoritiesArray)
    {
        // With no active account nothing is cancelled; a null array cancels every provider
        // authority. The else pairs with the inner null check.
        log.logInfo("cancelSyncs(" + (authoritiesArray != null ? Arrays.toString(authoritiesArray) : "null") + ")");
        if (activeAccount != null)
            if (authoritiesArray != null)
                for (String authority : authoritiesArray)
                    ContentResolver.cancelSync(activeAccount.getAccount(), authority);
            else
                for (String authority : BaseSyncAdapter.providerAuthorities)
                    ContentResolver.cancelSync(activeAccount.getAccount(), authority);
    }

    /**
     * Makes the given account the active one without touching any account's flags or sync
     * settings, so that cancelSyncs(null) and removeAccount() act on it.
     */
    void registerAccount(AccountStore account)
    {
        log.logInfo("registerAccount(" + account + ")");
        // If an equal account is already listed, that listed instance becomes active rather than
        // the argument, so later reference comparisons still match list entries.
        int index = accounts.indexOf(account);
        if (index == -1)
            accounts.add(account);
        activeAccount = index == -1 ? account : accounts.get(index);
    }

    /**
     * The argument must be the same instance as a list entry; it is matched by reference. Returns
     * false only when it is already the active instance.
     */
    public boolean switchActiveAccount(AccountStore account)
    {
        log.logInfo("switchActiveAccount(" + account + ")");
        boolean switched = false;
        if (account != activeAccount)
        {
            switched = true;
            // Every other entry is marked inactive and has its sync settings saved and turned off.
            for (AccountStore a : accounts)
            {
                if (a == account)
                {
                    activeAccount = a;
                    a.setActive(true);
                    enableSync(a);
                } else
                {
                    a.setActive(false);
                    disableSync(a);
                }
            }
        }
        return switched;
    }

    public boolean addAccount(String ip, String login, String password)
    {
        log.logInfo("addAccount(" + ip + ", " + login + ", ***)");
        boolean success;
        String accountName = login + "@" + ip;
        Account acc = new Account(accountName, context.getPackageName());
        AccountStore newAccount = new AccountStore(context, acc);
        // Returns false if the system refuses the account, for example when one with this name and
        // type already exists; the password is handed to AccountManager and not to the store.
        success = accountManager.addAccountExplicitly(newAccount.getAccount(), password, null);
        if (success)
        {
            log.logInfo("Account added");

            // activeAccount still holds the previous account here, so its running syncs are
            // cancelled before its sync is disabled below.
            cancelSyncs(null);

            // Smallest id starting at 1 that is not used yet
            List<Integer> ids = collectAccountIds();
            // Counting up from 1, so ids [1, 2, 4] give 3 and an empty list gives 1.
            int id = 1;

            while (ids.contains(id))
                id++;

            newAccount.setId(id);
            newAccount.setIp(ip);
            newAccount.setLogin(login);
            newAccount.setActive(true);
            newAccount.setPreferenceFile(accountName);
            newAccount.setSyncMobile(true);
            newAccount.setAddedTimestamp(new Date().getTime());

            // Runs before the new account is added, so only the existing accounts are deactivated
            // and have their sync disabled.
            for (int i = 0; i < accounts.size(); i++)
            {
                accounts.get(i).setActive(false);
                disableSync(accounts.get(i));
            }

            activeAccount = newAccount;
            accounts.add(activeAccount);
        } else
            log.logError("addAccountExplicitly() failed; Accounts: " + Arrays.toString(accountManager.getAccounts()),
                    new AppError(AppError.ErrorType.ADD_ACCOUNT));
        return success;
    }

    public List<AccountStore> getAccounts()
    {
        // The live shared list, not a copy.
        return accounts;
    }

    /**
     * Turns automatic sync on for each authority whose saved flag is true, or that has no saved
     * flag; a saved false is left alone. A stored rhythm above 0 also re-adds the periodic sync.
     */
    public void enableSync(AccountStore account)
    {
        log.logInfo("enableSync(" + account + ")");
        SharedPreferences accountPrefs = SyncAccountManager.context.getSharedPreferences(account.getPreferenceFile(),
                0);
        long syncRhythmHours = accountPrefs.getLong(SyncAccountManager.context.getString(R.string.pref_key_sync_rhythm),
                0);
        for (String authority : BaseSyncAdapter.providerAuthorities)
        {
            // Set to previous state
            if (accountPrefs.getBoolean(authority, true))
                ContentResolver.setSyncAutomatically(account.getAccount(), authority, true);

            // Hours are converted to seconds, so 12 gives 43200.
            if (syncRhythmHours > 0)
                ContentResolver.addPeriodicSync(account.getAccount(), authority, SyncAccountManager.periodicSyncBundle(), syncRhythmHours * 60 * 60);
        }
    }

    public AccountStore getActiveAccount()
    {
        return activeAccount;
    }

    /**
     * Saves each authority's current automatic-sync flag under the authority name, then turns it
     * off and removes the periodic sync. The stored rhythm is not touched, so enableSync can
     * restore it.
     */
    public void disableSync(AccountStore account)
    {
        log.logInfo("disableSync(" + account + ")");
        SharedPreferences accountPrefs = SyncAccountManager.context.getSharedPreferences(account.getPreferenceFile(),
                0);
        SharedPreferences.Editor editor = accountPrefs.edit();
        for (String authority : BaseSyncAdapter.providerAuthorities)
        {
            // Save state
            editor.putBoolean(authority, ContentResolver.getSyncAutomatically(account.getAccount(), authority));
            ContentResolver.setSyncAutomatically(account.getAccount(), authority, false);
            ContentResolver.removePeriodicSync(account.getAccount(), authority, SyncAccountManager.periodicSyncBundle());
        }
        // apply writes the saved flags to disk asynchronously.
        editor.apply();
    }

    public int countCurrentSyncs()
    {
        // The count covers every sync ContentResolver reports as running now, not just those of
        // one account.
        List<SyncInfo> syncList = ContentResolver.getCurrentSyncs();
        StringBuilder sb = new StringBuilder();
        sb.append("current syncs[");
        for (SyncInfo s : syncList)
            sb.append(s.authority.substring(s.authority.lastIndexOf(".") + 1) + ":" + s.startTime + ", ");
        if (syncList.size() > 0)
            sb.delete(sb.lastIndexOf(","), sb.lastIndexOf(", ") + 2);
        sb.append("]");
        log.logDebug(sb.toString());
        return syncList.size();
    }

    /**
     * Only the users authority is checked and stands for the account's sync state.
     */
    public boolean isSyncEnabled(AccountStore account)
    {
        return ContentResolver.getSyncAutomatically(account.getAccount(),
                "de.obvivex.tksuitees.providers.users");
    }

    /**
     * Returns the shortest periodic sync of the users authority in whole hours, using integer
     * division, so 5400 seconds gives 1. No periodic sync, or periods of 24 hours or more, give 0.
     */
    public long getSyncRhythm(AccountStore account)
    {
        log.logInfo("getSyncRhythm(" + account + ")");
        long minPeriod = 24;
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account.getAccount(), "de.obvivex.tksuitees.providers.users");
        long period;
        for (PeriodicSync s : syncs)
        {
            period = s.period / 60 / 60;
            if (period < minPeriod)
                minPeriod = period;
        }
        return minPeriod == 24 ? 0 : minPeriod;
    }

    /**
     * Deletes the account's stored files that no other account references, then its rows in six
     * tables, then clears its preferences.
     */
    public void removeAccountData(AccountStore account)
    {
        log.logInfo("removeAccountData(" + account + ")");
        int id = account.getId();
        DatabaseHelper dbHelper = new DatabaseHelper(SyncAccountManager.context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String[] projection = {
                "account_id", "filename"
        };
        List<String> delete = new ArrayList<>();
        List<String> keep = new ArrayList<>();
        // Every connection that names a file is read, so files can be split into this account's
        // and other accounts'.
        Cursor c = db.query("connections",
                projection,
                "filename NOT NULL",
                null,
                null,
                null,
                null);

        int acc;
        String file;
        while (c.moveToNext())
        {
            acc = c.getInt(0);
            file = c.getString(1);
            if (acc == id)
                delete.add(file);
            else
                keep.add(file);
        }
        c.close();

        // Files still referenced by other accounts are kept
        for (String s : keep)
            delete.remove(s);

        String compare;
        for (String s : delete)
        {
            // The folder is chosen by the name's ending: wav goes to voicebox, jpg or jpeg to tfe,
            // all others to faxbox; for example msg.wav becomes <files dir>/voicebox/msg.wav.
            compare = context.getFilesDir().getAbsolutePath();
            if (s.endsWith("wav"))
                compare += "/voicebox/";
            else if (s.endsWith("jpg") || s.endsWith("jpeg"))
                compare += "/tfe/";
            else
                compare += "/faxbox/";
            compare += s;
            // A missing file also makes delete return false, which is only logged.
            if (new File(compare).delete())
                log.logInfo("Deleted file " + compare);
            else
                log.logWarning("Error deleting file " + compare);
        }

        log.logInfo("Removing accountId " + id + " from DB");
        // Sums the deleted rows of all six tables for the log.
        int rows = 0;
        rows += db.delete("users",
                "account_id=?",
                new String[]{String.valueOf(id)});

        rows += db.delete("connections",
                "account_id=?",
                new String[]{String.valueOf(id)});

        rows += db.delete("profiles",
                "account_id=?",
                new String[]{String.valueOf(id)});

        rows += db.delete("diversions",
                "account_id=?",
                new String[]{String.valueOf(id)});

        rows += db.delete("numberbundle",
                "account_id=?",
                new String[]{String.valueOf(id)});

        rows += db.delete("multifunctions",
                "account_id=?",
                new String[]{String.valueOf(id)});

        log.logInfo("Removed " + rows + " entries from DB");

        String prefSetting = account.getPreferenceFile();
        log.logInfo("Removing preferences " + prefSetting);
        // Removes every key in the account's preferences, including the saved sync flags and
        // rhythm.
        SyncAccountManager.context.getSharedPreferences(prefSetting, 0).edit().clear().apply();
    }
}
