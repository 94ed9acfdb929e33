/*
 * Drives the account authenticator through its binder interface, as the system's AccountManager
 * does. setUp resolves the app's own service for the authenticator action, binds it and wraps the
 * returned binder as IAccountAuthenticator. The response stub stores each result Bundle in
 * answer[0] and fails the test on any error callback. One test checks that adding an account
 * answers with an intent for the login wizard. The other signs in two users against the same PBX
 * data, then asks to remove the first one. It checks that this removes the first user's rows and
 * files, while the second user keeps its data, stays active and keeps syncing automatically.
 */
package de.obvivex.tksuitees.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import com.google.gson.JsonObject;
import de.obvivex.tksuitees.AppSetup;
import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.connections.ConnectionsContentProvider;
import de.obvivex.tksuitees.login_wizard.LoginWizardActivity;
import de.obvivex.tksuitees.misc.BaseSyncAdapter.SyncReason;
import de.obvivex.tksuitees.number_bundle.NumberBundleContentProvider;
import de.obvivex.tksuitees.users.UsersContentProvider;
import de.obvivex.tksuitees.users.UsersSyncTest;
import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account authenticator as the system calls it: adding opens the wizard (J10), removing deletes the data (J38). */
@RunWith(RobolectricTestRunner.class)
public class SuiteAuthenticatorTest {
    private Application app;
    private IAccountAuthenticator authenticator;
    /**
     * This is a one-element array so the anonymous response can write into it; every call
     * overwrites it, so read it right after the call it belongs to.
     */
    private final Bundle[] answer = new Bundle[1];
    private final IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
        @Override public void onResult(Bundle value) { answer[0] = value; }
        @Override public void onRequestContinued() {}
        // Throwing turns an authenticator error into a test failure, instead of leaving answer[0]
        // unset or holding an earlier result.
        @Override public void onError(int code, String message) { throw new AssertionError(code + " " + message); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the system's account manager calls the authenticator's binder, holding ACCOUNT_MANAGER
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        // The service class is whatever the package manager resolves for the authenticator action
        // in this package, so the test follows the manifest declaration rather than a hard-coded
        // name.
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setClassName(app,
                app.getPackageManager().resolveService(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)
                        .setPackage(app.getPackageName()), 0).serviceInfo.name);
        // onBind returns the authenticator's binder; asInterface gives the same interface the
        // system calls.
        authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class, bind).create().get().onBind(bind));
    }

    @Test
    public void addingAnAccountOpensTheLoginWizard() throws Exception {
        // The package name is passed as the account type; the answer comes back through
        // response.onResult into answer[0].
        authenticator.addAccount(response, app.getPackageName(), null, null, new Bundle());
        Intent intent = answer[0].getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginWizardActivity.class.getName(), intent.getComponent().getClassName());
        // Resolving proves the wizard is declared where the system can start it, not just named in
        // the intent.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
    }

    @Test
    public void removingAnAccountDeletesItsDataAndKeepsTheOthers() throws Exception {
        JsonObject data = PbxData.sample();
        data.remove("dataprotecton"); // keep the sample's old calls
        // The second user is a copy of the first sample user with its own login and objectId, so
        // it signs in with the same password.
        JsonObject user2 = data.getAsJsonArray("users").get(0).getAsJsonObject().deepCopy();
        user2.addProperty("login", "user2");
        user2.addProperty("objectId", "/1:5");
        data.getAsJsonArray("users").add(user2);
        SyncAccountManager accounts = AppSetup.fresh(data);
        String[] authorities = {"de.obvivex.tksuitees.providers.users", "de.obvivex.tksuitees.providers.numberbundle",
                "de.obvivex.tksuitees.providers.connections"};
        assertTrue(accounts.addAccount(PbxData.PBX_IP, "user1", "secret1"));
        UsersSyncTest.sync(accounts, SyncReason.INITIAL, authorities);
        Account first = accounts.getActiveAccount().getAccount();
        int firstId = accounts.getActiveAccount().getId();
        assertTrue(accounts.addAccount(PbxData.PBX_IP, "user2", "secret1"));
        // Only users and number bundles sync for the second account, so every connection row,
        // voice file and door image belongs to the first account.
        UsersSyncTest.sync(accounts, SyncReason.INITIAL, Arrays.copyOf(authorities, 2));
        AccountStore second = accounts.getActiveAccount();
        File voice = new File(app.getFilesDir(), "voicebox/msg1.wav");
        File image = new File(app.getFilesDir(), "tfe/orig_door1.jpg");
        // Both files must exist before removal, or the later check that they are gone would prove
        // nothing.
        assertTrue(voice.exists() && image.exists());
        // Five connection rows with a uuid are stored for the first account, so the emptiness
        // check after removal is meaningful.
        assertEquals(5, UsersSyncTest.rows(app, ConnectionsContentProvider.CONTENT_URI,
                "account_id=" + firstId + " AND uuid NOT NULL", null, "uuid").size());

        // the system asks the authenticator before it removes the first, inactive account
        authenticator.getAccountRemovalAllowed(response, first);
        // The removal request returns true, and the data is already gone when the next asserts
        // run, with no further sync in between.
        assertTrue(answer[0].getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        for (android.net.Uri uri : new android.net.Uri[]{UsersContentProvider.contentUri,
                NumberBundleContentProvider.CONTENT_URI, ConnectionsContentProvider.CONTENT_URI})
            assertEquals(uri.toString(), Arrays.asList(), UsersSyncTest.rows(app, uri, "account_id=" + firstId, null, "_id"));
        assertFalse(voice.exists() || image.exists());
        // the other account keeps its rows and is the active one, with its syncs on
        assertEquals(3, UsersSyncTest.rows(app, UsersContentProvider.contentUri, "account_id=" + second.getId(), null, "_id").size());
        // This query has no account filter, so the two remaining number bundle rows are all the
        // table holds: the second account's own rows.
        assertEquals(2, UsersSyncTest.rows(app, NumberBundleContentProvider.CONTENT_URI, null, null, "_id").size());
        // A new SyncAccountManager is used so the check covers the stored active account, not only
        // the state of the instance that added the accounts.
        assertEquals(second, new SyncAccountManager(app).getActiveAccount());
        assertTrue(ContentResolver.getSyncAutomatically(second.getAccount(), "de.obvivex.tksuitees.providers.users"));
    }
}
