package de.obvivex.tksuitees.preferences;

import de.obvivex.tksuitees.accounts.AccountStore;

/**
 * Callbacks for the outcome of an account rename.
 */
public interface PreferencesListener {

    void onAccountRenamed(AccountStore account);

    void onAccountRenameFailed();
}
