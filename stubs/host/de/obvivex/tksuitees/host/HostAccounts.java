// Stand-in for the part of Android that Robolectric lacks: the account manager's rename and removal.
// Android's account manager renames accounts (password and user data move along) and asks the app's
// authenticator service (getAccountRemovalAllowed) before it removes an account; Robolectric's
// does neither. A test takes it with @Config(shadows = HostAccounts.class).
package de.obvivex.tksuitees.host;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import de.obvivex.tksuitees.accounts.AuthenticatorService;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.util.ReflectionHelpers;

@Implements(AccountManager.class)
public class HostAccounts extends ShadowAccountManager {
    @Implementation
    protected AccountManagerFuture<Account> renameAccount(Account account, String newName,
            AccountManagerCallback<Account> callback, Handler handler) {
        Account renamed = new Account(newName, account.type);
        addAccountExplicitly(renamed, getPassword(account), null);
        Map<Account, Map<String, String>> userData = ReflectionHelpers.getField(this, "userData");
        userData.put(renamed, new HashMap<>(userData.get(account)));
        removeAccountExplicitly(account);
        return done(renamed, callback, handler);
    }

    @Implementation
    protected AccountManagerFuture<Bundle> removeAccount(Account account, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        // the system, which holds ACCOUNT_MANAGER, calls the authenticator
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Process.myPid(), Process.SYSTEM_UID,
                android.Manifest.permission.ACCOUNT_MANAGER);
        ShadowBinder.CallingIdentity app = ShadowBinder.setCallingIdentityForCurrentThread(ShadowBinder.CallingIdentity.newBuilder()
                .setUid(Process.SYSTEM_UID).setPid(Process.myPid()).setUserHandle(Process.myUserHandle()).build());
        try {
            Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT);
            IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(AuthenticatorService.class, bind)
                    .create().get().onBind(bind)).getAccountRemovalAllowed(
                    new IAccountAuthenticatorResponse.Default(), account);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            ShadowBinder.setCallingIdentityForCurrentThread(app);
        }
        // The authenticator's answer goes to a default response that is never read, so the account
        // is removed whatever it says; Android's account manager removes it only when the
        // authenticator allows.
        return super.removeAccount(account, activity, callback, handler);
    }

    private static <T> AccountManagerFuture<T> done(T result, AccountManagerCallback<T> callback, Handler handler) {
        // This future is done at once, cannot be cancelled and ignores the timeout; Android's runs
        // the rename on its own and its getResult can block or throw.
        AccountManagerFuture<T> future = new AccountManagerFuture<T>() {
            public boolean cancel(boolean interrupt) { return false; }
            public boolean isCancelled() { return false; }
            public boolean isDone() { return true; }
            public T getResult() { return result; }
            public T getResult(long timeout, TimeUnit unit) { return result; }
        };
        if (callback != null)
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> callback.run(future));
        return future;
    }
}
