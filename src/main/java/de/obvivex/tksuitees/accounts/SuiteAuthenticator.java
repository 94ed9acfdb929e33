/*
 * Account authenticator the system calls through AuthenticatorService. Adding an account returns
 * an intent for the login wizard instead of creating one here. Removal is approved after the
 * account's syncs are cancelled and its local data is removed through a new SyncAccountManager.
 * The remaining callbacks log an error and return null. The context passed in is kept for building
 * the intent, stores and SyncAccountManager.
 */
package de.obvivex.tksuitees.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.obvivex.tksuitees.log.Logger;
import de.obvivex.tksuitees.login_wizard.LoginWizardActivity;

import java.util.Arrays;

class SuiteAuthenticator extends AbstractAccountAuthenticator {
    private final Logger log;
    private final Context context;

    SuiteAuthenticator(Context context) {
        super(context);
        this.context = context;
        log = new Logger(context, "Authenticator");
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                             String[] requiredFeatures, Bundle options) {
        log.logInfo("addAccount(" + response + ", " + accountType + ", " + authTokenType + ", " + Arrays.toString(requiredFeatures) + ", " + options + ")");
        // The account manager launches LoginWizardActivity from the returned Bundle's KEY_INTENT
        // entry; no account is added in this method itself.
        Intent intent = new Intent(context, LoginWizardActivity.class);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) {
        log.logInfo("getAccountRemovalAllowed(" + account.name + ")");
        Bundle result = new Bundle();
        // KEY_BOOLEAN_RESULT true tells AccountManager the removal may go ahead; the cleanup below
        // runs synchronously before the Bundle is returned.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        // Removal is always allowed; the account's local data is cleaned up first
        SyncAccountManager syncAccountManager = new SyncAccountManager(context);
        AccountStore accountStore = new AccountStore(context, account);
        // Runs before the other calls because cancelSyncs and removeAccount receive no account of
        // their own, while this store is registered here.
        syncAccountManager.registerAccount(accountStore);
        syncAccountManager.cancelSyncs(null);
        syncAccountManager.removeAccountData(accountStore);
        syncAccountManager.removeAccount();
        return result;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        log.logErrorText("confirmCredentials() - not implemented");
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        log.logErrorText("editProperties() - not implemented");
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                               Bundle options) {
        log.logErrorText("getAuthToken() - not implemented");
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        log.logErrorText("getAuthTokenLabel() - not implemented");
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        log.logErrorText("hasFeatures() - not implemented");
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                    Bundle options) {
        log.logErrorText("updateCredentials() - not implemented");
        return null;
    }
}
