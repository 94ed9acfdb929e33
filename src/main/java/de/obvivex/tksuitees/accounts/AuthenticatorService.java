/*
 * Bound service that hands the system the binder of a SuiteAuthenticator, which onCreate builds
 * before any onBind call returns it.
 */
package de.obvivex.tksuitees.accounts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    private SuiteAuthenticator authenticator;

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        authenticator = new SuiteAuthenticator(this);
    }
}
