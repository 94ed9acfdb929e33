package de.obvivex.tksuitees.preferences;

import de.obvivex.tksuitees.accounts.AccountStore;

/**
 * Callbacks for choosing an account and for a reset.
 */
public interface PreferencesListener {

    void onAccountSelected(AccountStore account);

    void onReset();
}
