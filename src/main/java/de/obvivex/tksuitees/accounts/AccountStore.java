/*
 * Wraps one Android Account and keeps its settings as AccountManager user data, each value under a
 * key read from a string resource. Setters turn ints and booleans into text with String.valueOf
 * and write strings unchanged, while getters read the text back on every call, so no value is
 * cached in the object. Numeric and boolean getters fall back to a fixed default when the value is
 * missing or unparsable. The application context and AccountManager are static and shared by every
 * instance, set by the first constructor call, so a store must be constructed before any accessor
 * runs. The password goes into AccountManager's own password slot instead of user data.
 */
package de.obvivex.tksuitees.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import de.obvivex.tksuitees.R;

public class AccountStore {
    /**
     * Shared by all instances; it holds the application context rather than the caller's context,
     * so an Activity passed to the constructor is not kept alive by this static field.
     */
    private static Context appContext;
    private static AccountManager accountManager;
    /**
     * Guards the one-time setup of appContext and accountManager so that two threads constructing
     * stores at once do not both initialise them.
     */
    private static final Object lock = new Object();
    private final Account account;

    public AccountStore(Context context, Account account) {
        this.account = account;
        // Only the first construction sets the shared fields; later constructors ignore their
        // context argument entirely.
        synchronized (lock) {
            if (appContext == null) {
                appContext = context.getApplicationContext();
                accountManager = AccountManager.get(appContext);
            }
        }
    }

    /**
     * Returns the stored added timestamp, or -1 when it is missing or not a long: a null value
     * makes Long.parseLong throw, and the catch turns that into -1. Being private, it is used only
     * by equals and hashCode.
     */
    private long getAddedTimestamp() {
        String string = accountManager.getUserData(account, appContext.getString(R.string.acc_key_added_timestamp));
        try {
            return Long.parseLong(string);
        } catch (Exception e) {
            return -1;
        }
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Stored as decimal text that getApiLevel parses back, e.g. setApiLevel(21) writes "21" and
     * getApiLevel then returns 21.
     */
    public void setApiLevel(int value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_api_level), String.valueOf(value));
    }

    /**
     * Package-private, so only code in this package can set the timestamp that equals and hashCode
     * depend on.
     */
    void setAddedTimestamp(long value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_added_timestamp), String.valueOf(value));
    }

    public void setIp(String value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_ip), value);
    }

    public void setFaxLicense(boolean value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_fax_license), String.valueOf(value));
    }

    public String getAccountName() {
        return account.name;
    }

    public void setId(int value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_id), String.valueOf(value));
    }

    public void setLogin(String value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_login), value);
    }

    public void setActive(boolean value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_active), String.valueOf(value));
    }

    /**
     * Returns the shared application context, which comes from whichever store was constructed
     * first rather than from this instance's constructor argument.
     */
    public Context getContext() {
        return appContext;
    }

    public void setLastConnectionsSync(int value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_last_connections_sync), String.valueOf(value));
    }

    /**
     * Written to AccountManager's password storage rather than user data, so it can only be read
     * back through getPassword.
     */
    public void setPassword(String value) {
        accountManager.setPassword(account, value);
    }

    public void setSyncMobile(boolean value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_sync_mobile), String.valueOf(value));
    }

    public String getIp() {
        return accountManager.getUserData(account, appContext.getString(R.string.acc_key_ip));
    }

    public void setLastContactsSync(int value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_last_contacts_sync), String.valueOf(value));
    }

    public void setUuid(String value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_uuid), value);
    }

    /**
     * Like the other booleans, this is written as "true" or "false" and read back by
     * isRemoteCredentialsInvalid.
     */
    public void setRemoteCredentialsInvalid(boolean value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_remote_credentials_invalid), String.valueOf(value));
    }

    public String getLogin() {
        return accountManager.getUserData(account, appContext.getString(R.string.acc_key_login));
    }

    public void setLastContactsCount(int value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_last_contacts_count), String.valueOf(value));
    }

    public void setObjectId(String value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_object_id), value);
    }

    // Two stores are equal when account name and added timestamp match
    @Override
    public boolean equals(Object o) {
        // The timestamps are read from AccountManager on every call, so equality reflects the
        // stored data at call time.
        return o instanceof AccountStore && getAccountName().equals(((AccountStore) o).getAccountName())
                && getAddedTimestamp() == ((AccountStore) o).getAddedTimestamp();
    }

    public String getPassword() {
        return accountManager.getPassword(account);
    }

    public void setNextContactsOffset(int value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_next_contacts_offset), String.valueOf(value));
    }

    public void setProductId(String value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_product_id), value);
    }

    public String getUuid() {
        return accountManager.getUserData(account, appContext.getString(R.string.acc_key_uuid));
    }

    public void setTimeLimitCalls(int value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_time_limit_calls), String.valueOf(value));
    }

    public void setRemoteLogin(String value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_remote_login), value);
    }

    public String getObjectId() {
        return accountManager.getUserData(account, appContext.getString(R.string.acc_key_object_id));
    }

    public void setTimeLimitLogs(int value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_time_limit_logs), String.valueOf(value));
    }

    public void setRemotePassword(String value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_remote_password), value);
    }

    @Override
    public int hashCode() {
        // Built from the same name and timestamp as equals, joined as text: for name "user1" and
        // timestamp 1700 the hashed string is "user11700", and with no stored timestamp it is
        // "user1-1". Because the timestamp is re-read on each call, changing it after a store is
        // put into a HashSet or HashMap changes its hash.
        return getAccountName().concat(String.valueOf(getAddedTimestamp())).hashCode();
    }

    /**
     * A missing or non-numeric value gives 0; with no stored entry Integer.parseInt(null) throws
     * and the catch returns 0.
     */
    public int getApiLevel() {
        String string = accountManager.getUserData(account, appContext.getString(R.string.acc_key_api_level));
        try {
            return Integer.parseInt(string);
        } catch (Exception e) {
            return 0;
        }
    }

    void setPreferenceFile(String value) {
        accountManager.setUserData(account, appContext.getString(R.string.acc_key_preference_file), value);
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case and returns false for
     * null or any other text without throwing, so missing data reads as false.
     */
    public boolean isFaxLicense() {
        String string = accountManager.getUserData(account, appContext.getString(R.string.acc_key_fax_license));
        try {
            return Boolean.parseBoolean(string);
        } catch (Exception e) {
            return false;
        }
    }

    public String getProductId() {
        return accountManager.getUserData(account, appContext.getString(R.string.acc_key_product_id));
    }

    public boolean isActive() {
        String string = accountManager.getUserData(account, appContext.getString(R.string.acc_key_active));
        try {
            return Boolean.parseBoolean(string);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Defaults to -1, unlike the sync, count and offset getters, which default to 0; a stored "42"
     * gives 42 and an absent entry gives -1.
     */
    public int getId() {
        String string = accountManager.getUserData(account, appContext.getString(R.string.acc_key_id));
        try {
            return Integer.parseInt(string);
        } catch (Exception e) {
            return -1;
        }
    }

    public int getLastConnectionsSync() {
        String string = accountManager.getUserData(account, appContext.getString(R.string.acc_key_last_connections_sync));
        try {
            return Integer.parseInt(string);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getLastContactsSync() {
        String string = accountManager.getUserData(account, appContext.getString(R.string.acc_key_last_contacts_sync));
        try {
            return Integer.parseInt(string);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getLastContactsCount() {
        String string = accountManager.getUserData(account, appContext.getString(R.string.acc_key_last_contacts_count));
        try {
            return Integer.parseInt(string);
        } catch (Exception e) {
            return 0;
        }
    }

    public int getNextContactsOffset() {
        String string = accountManager.getUserData(account, appContext.getString(R.string.acc_key_next_contacts_offset));
        try {
            return Integer.parseInt(string);
        } catch (Exception e) {
            return 0;
        }
    }

    public String getRemoteLogin() {
        return accountManager.getUserData(account, appContext.getString(R.string.acc_key_remote_login));
    }

    public String getRemotePassword() {
        return accountManager.getUserData(account, appContext.getString(R.string.acc_key_remote_password));
    }

    public boolean isSyncMobile() {
        String string = accountManager.getUserData(account, appContext.getString(R.string.acc_key_sync_mobile));
        try {
            return Boolean.parseBoolean(string);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String toString() {
        // The text includes hashCode() in hex, so building it also reads the added timestamp from
        // AccountManager.
        return "EsAccount{" +
                account.name +
                ", " + Integer.toHexString(hashCode()) +
                '}';
    }

    public String getPreferenceFile() {
        return accountManager.getUserData(account, appContext.getString(R.string.acc_key_preference_file));
    }

    /**
     * Same -1 default as getId; a stored "30" returns 30.
     */
    public int getTimeLimitCalls() {
        String string = accountManager.getUserData(account, appContext.getString(R.string.acc_key_time_limit_calls));
        try {
            return Integer.parseInt(string);
        } catch (Exception e) {
            return -1;
        }
    }

    public boolean isRemoteCredentialsInvalid() {
        String string = accountManager.getUserData(account, appContext.getString(R.string.acc_key_remote_credentials_invalid));
        try {
            return Boolean.parseBoolean(string);
        } catch (Exception e) {
            return false;
        }
    }
}
