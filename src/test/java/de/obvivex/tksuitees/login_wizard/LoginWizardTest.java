/*
 * Drives the login wizard under Robolectric against the PBX data that AppSetup installs before
 * each test. It covers launch without an account, discovery of one or two PBXs, manual address
 * entry, user login, the sync page that adds the account, and the Wi-Fi-off dialog. Helpers look
 * up views in the current wizard instance, read the ViewPager page, and poll conditions with
 * waitFor while HostSyncs idles. Each launch first waits until the discovery ports can be bound,
 * and so does the teardown after every test, so that a new search does not meet sockets still held
 * by an old one.
 */
package de.obvivex.tksuitees.login_wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.obvivex.tksuitees.NoExit;
import de.obvivex.tksuitees.AppSetup;
import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.host.HostWifi;
import de.obvivex.tksuitees.misc.EsDiscovery;
import de.obvivex.tksuitees.misc.MainActivity;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginWizardTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * controller and wizard are set by launchWizard and replaced by turn; every view helper reads
     * from wizard, so it must point at the live instance after a recreate.
     */
    private ActivityController<LoginWizardActivity> controller;
    private LoginWizardActivity wizard;

    @Before
    public void setUp() throws Exception {
        // The tests rely on starting with no account: startWithoutAccountOpensWizard expects
        // MainActivity to finish, and the sync test expects exactly one account after adding one.
        AppSetup.fresh(PbxData.sample());
    }

    /**
     * Runs after every test and also from launchWizard. Each port counts as free once a socket can
     * bind to it; try-with-resources closes that socket again at once. Each port gets up to 8 s,
     * above the 5 s receive timeout, before the test fails with "timed out".
     */
    @After
    public void discoveryPortsFree() throws Exception {
        // a stopped search keeps its sockets until their 5 s receive timeout
        for (int port : new int[]{12185, 12186, 12188})
            waitFor(() -> {
                try (DatagramSocket socket = new DatagramSocket(port)) {
                    return true;
                } catch (Exception e) {
                    // Binding fails while a search socket still holds the port, so polling goes
                    // on.
                    return false;
                }
            }, 8000);
    }

    /**
     * Checks done first and only then the deadline, so a condition that already holds returns at
     * once, even with millis 0. Otherwise it idles HostSyncs 20 ms between checks and fails with
     * "timed out" once millis have passed.
     */
    private static void waitFor(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            HostSyncs.idle(20);
        }
    }

    private void launchWizard() throws Exception {
        discoveryPortsFree();
        // setup() runs the activity through create, start and resume; the ports are freed just
        // before, so no search from an earlier wizard in the same test still holds them.
        controller = Robolectric.buildActivity(LoginWizardActivity.class).setup();
        wizard = controller.get();
    }

    /** The phone is turned: the wizard is made anew from its saved state. */
    private void turn() {
        // recreate() destroys the current wizard and builds a new one from its saved state; wizard
        // is reassigned because the old instance no longer holds the live views.
        wizard = controller.recreate().get();
    }

    private <T extends View> T view(int id) {
        return wizard.findViewById(id);
    }

    private int page() {
        // The tests treat page 0 as discovery, 1 as manual address, 2 as user login and 3 as the
        // sync page.
        return ((ViewPager) view(R.id.loginwizard_viewpager)).getCurrentItem();
    }

    private String error(int id) {
        CharSequence error = ((EditText) view(id)).getError();
        // Null when no error is set, so callers can write expected.equals(error(id)) safely.
        return error == null ? null : error.toString();
    }

    private void type(int id, String text) throws Exception {
        ((EditText) view(id)).setText(text);
        // Gives the wizard 20 ms to react to the change, for example by enabling or disabling
        // Next, before the caller asserts.
        HostSyncs.idle(20);
    }

    /** Discovery page: waits for the stand-in in the list and picks it. */
    private void pickDiscoveredPbx() throws Exception {
        launchWizard();
        pickFirstPbx();
    }

    private void pickFirstPbx() throws Exception {
        ListView list = view(R.id.loginwizard_discovery_listview);
        // Waits up to 8 s for discovery to list at least one PBX, then taps row 0, which moves to
        // the user page.
        waitFor(() -> list.getCount() > 0, 8000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        HostSyncs.idle(20);
    }

    private String shownIp(View row) {
        // Discovery rows and the picked-PBX frame on the user page share these item ids, so this
        // works on both.
        return ((TextView) row.findViewById(R.id.item_loginwizard_ip)).getText().toString();
    }

    /** A second PBX on the LAN answers the app's search, framed and byte-substituted as EsDiscovery reads it. */
    private static void secondPbxAnswers(String lanIp) throws Exception {
        // EsDiscovery's private static decodeTable is read by reflection and used as the
        // substitution table for the reply body.
        Field table = EsDiscovery.class.getDeclaredField("decodeTable");
        table.setAccessible(true);
        byte[] encode = (byte[]) table.get(null);
        // Key=value lines, each ending in a newline; only LAN_IP_ADDRESS changes between calls.
        byte[] plain = ("HWID=00:0A:6F:47:11:02\nDNSS_HOST_NAME=pbx-branch\nLAN_IP_ADDRESS=" + lanIp + "\n")
                .getBytes(StandardCharsets.UTF_8);
        // Layout: a fixed 6-byte header, the payload length in bytes 6 and 7 (high byte first),
        // bytes 8 to 17 left zero, and the payload from byte 18 on. A 300-byte payload gives
        // reply[6] = 1 and reply[7] = 44, because 300 = 256 + 44 and the byte cast keeps only the
        // low 8 bits.
        byte[] reply = new byte[18 + plain.length];
        System.arraycopy(new byte[]{0x00, 0x0A, 0x6F, (byte) 0xE0, 0x00, (byte) 0x81}, 0, reply, 0, 6);
        reply[6] = (byte) (plain.length >> 8);
        reply[7] = (byte) plain.length;
        for (int i = 0; i < plain.length; i++)
            reply[18 + i] = encode[plain[i] & 0xFF];
        // An unbound socket sends to port 12185 on the app's address, one of the ports the
        // teardown waits on.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(reply, reply.length, InetAddress.getByName(PbxData.APP_IP), 12185));
        }
    }

    /**
     * Asserts that Next is enabled once both fields are filled, then taps it; callers wait for the
     * outcome themselves.
     */
    private void login(String user, String password) throws Exception {
        type(R.id.loginwizard_user_user_edittext, user);
        type(R.id.loginwizard_user_password_edittext, password);
        assertTrue(view(R.id.loginwizard_user_next).isEnabled());
        view(R.id.loginwizard_user_next).performClick();
    }

    @Test
    public void startWithoutAccountOpensWizard() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Launched through the launcher intent without an account, MainActivity finishes at once
        // and starts the wizard in its place.
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher).create().get();
        assertTrue(main.isFinishing());
        assertEquals(LoginWizardActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void discoveryFindsPbxAndPickingItOpensUserPage() throws Exception {
        pickDiscoveredPbx();
        assertEquals(2, page());
        // The user page's frame shows the picked PBX's IP and host name.
        View pbxFrame = view(R.id.loginwizard_user_pbx_frame);
        assertEquals(PbxData.PBX_IP, ((TextView) pbxFrame.findViewById(R.id.item_loginwizard_ip)).getText().toString());
        assertEquals("pbx-office", ((TextView) pbxFrame.findViewById(R.id.item_loginwizard_name)).getText().toString());
        view(R.id.loginwizard_user_back).performClick();
        // Back from a PBX picked in discovery returns to page 0.
        assertEquals(0, page());
    }

    @Test
    @Config(qualifiers = "h800dp") // room for both rows
    public void twoPbxsAreListedInOrderAndTheTappedOneIsPicked() throws Exception {
        launchWizard();
        ListView list = view(R.id.loginwizard_discovery_listview);
        waitFor(() -> list.getCount() > 0, 8000);
        // The first PBX is already listed before the second one answers, so the order asserted
        // below comes from sorting, not from arrival.
        String other = "10.77." + PbxData.NET + ".10"; // answers after the stand-in, sorts before it
        secondPbxAnswers(other);
        // The label switching to select_device marks the end of the search; this wait allows up to
        // 12 s.
        waitFor(() -> app.getString(R.string.select_device)
                .equals(((TextView) view(R.id.loginwizard_discovery_label)).getText().toString()), 12000);
        assertEquals(2, list.getCount());
        assertEquals(other, shownIp(list.getChildAt(0)));
        assertEquals(PbxData.PBX_IP, shownIp(list.getChildAt(1)));
        // Tapping row 1 rather than row 0 shows that the tapped PBX is picked, not simply the
        // first one.
        list.performItemClick(list.getChildAt(1), 1, 1);
        HostSyncs.idle(20);
        assertEquals(PbxData.PBX_IP, shownIp(view(R.id.loginwizard_user_pbx_frame)));
    }

    @Test
    public void turningThePhoneKeepsThePickedPbxAndTheRunningLogin() throws Exception {
        pickDiscoveredPbx();
        view(R.id.loginwizard_user_back).performClick();
        // The recreated wizard searches again, so the ports are freed before the turn and
        // pickFirstPbx then finds the PBX anew.
        discoveryPortsFree();
        turn();
        pickFirstPbx();
        assertEquals(2, page());
        assertEquals(PbxData.PBX_IP, shownIp(view(R.id.loginwizard_user_pbx_frame)));

        login("user1", "secret1");
        // The login is still running when the phone turns; the new instance must still reach page
        // 3 and leave exactly one account.
        turn();
        waitFor(() -> page() == 3, 20000);
        assertEquals(1, AccountManager.get(app).getAccountsByType(app.getPackageName()).length);
    }

    @Test
    public void wifiOffGivesWifiDialog() throws Exception {
        // With Wi-Fi reported off, the wizard shows the Wi-Fi question dialog as soon as it
        // launches.
        HostWifi.off();
        launchWizard();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.question_open_wifi_or_die),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(wizard).getNextStartedActivity().getAction());
        // Cancel ends the app
        assertTrue(NoExit.run(() -> {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }));
    }

    @Test
    public void manualAddress() throws Exception {
        launchWizard();
        // the user waits for the search to end, then enters the address by hand
        waitFor(() -> app.getString(R.string.select_device)
                .equals(((TextView) view(R.id.loginwizard_discovery_label)).getText().toString()), 8000);
        // The discovery button leads to page 1, where Next starts disabled while the address field
        // is empty.
        view(R.id.loginwizard_discovery_button).performClick();
        HostSyncs.idle(20);
        assertEquals(1, page());
        View next = view(R.id.loginwizard_manually_ip_next);
        assertFalse(next.isEnabled());

        // 999 is outside the 0 to 255 octet range, so the address is rejected with no_valid_ip.
        type(R.id.loginwizard_manually_ip_edittext, "999.1.1.1");
        next.performClick();
        waitFor(() -> app.getString(R.string.no_valid_ip).equals(error(R.id.loginwizard_manually_ip_edittext)), 3000);

        // an unused address in this network: no answer
        type(R.id.loginwizard_manually_ip_edittext, "10.77." + PbxData.NET + ".3");
        next.performClick();
        // No PBX answers at this address; after up to 12 s the field shows ip_test_failed and the
        // wizard stays on page 1.
        waitFor(() -> app.getString(R.string.ip_test_failed).equals(error(R.id.loginwizard_manually_ip_edittext)), 12000);
        assertEquals(1, page());

        type(R.id.loginwizard_manually_ip_edittext, PbxData.PBX_IP);
        // The PBX's own address passes the test and leads on to the user page.
        next.performClick();
        waitFor(() -> page() == 2, 8000);
        assertEquals(PbxData.PBX_IP, ((TextView) view(R.id.loginwizard_user_pbx_frame)
                .findViewById(R.id.item_loginwizard_ip)).getText().toString());
        // back leads the way it came
        view(R.id.loginwizard_user_back).performClick();
        assertEquals(1, page());
        view(R.id.loginwizard_manually_ip_back).performClick();
        assertEquals(0, page());
    }

    @Test
    public void userLogin() throws Exception {
        pickDiscoveredPbx();
        View next = view(R.id.loginwizard_user_next);
        // Next stays disabled with a password but no user name; the field is cleared again
        // afterwards so that login() starts from empty fields.
        assertFalse(next.isEnabled());
        type(R.id.loginwizard_user_password_edittext, "secret1");
        assertFalse(next.isEnabled());
        type(R.id.loginwizard_user_password_edittext, "");

        // The length of PbxData.log() is the baseline for checking that the admin attempt sends no
        // request.
        int requests = PbxData.log().length();
        login("admin", "admin1");
        // admin is refused without contacting the PBX: the log length is unchanged after 200 ms,
        // the user field shows error_admin_forbidden and Next is disabled again.
        HostSyncs.idle(200);
        assertEquals("no request for admin", requests, PbxData.log().length());
        assertEquals(app.getString(R.string.error_admin_forbidden), error(R.id.loginwizard_user_user_edittext));
        assertFalse(next.isEnabled());

        // A wrong password does reach the PBX; the wizard stays on page 2 with the error on the
        // password field.
        login("user1", "wrong");
        waitFor(() -> app.getString(R.string.credentials_test_failed)
                .equals(error(R.id.loginwizard_user_password_edittext)), 20000);
        assertEquals(2, page());

        // the right password first, then the user name again: Next logs in
        type(R.id.loginwizard_user_password_edittext, "secret1");
        type(R.id.loginwizard_user_user_edittext, "user1");
        next.performClick();
        waitFor(() -> page() == 3, 20000);
    }

    @Test
    public void syncPageAddsAccountRunsInitialSyncsAndOpensMain() throws Exception {
        pickDiscoveredPbx();
        login("user1", "secret1");
        waitFor(() -> page() == 3, 20000);
        // the system asks for the contacts permissions; the user allows them
        assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(wizard).getLastRequestedPermission().requestedPermissions[1]);
        String[] permissions = {Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        shadowOf(app).grantPermissions(permissions);
        wizard.onRequestPermissionsResult(1, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        Account[] accounts = AccountManager.get(app).getAccountsByType(app.getPackageName());
        assertEquals(1, accounts.length);
        // The account is named user@PBX IP.
        assertEquals("user1@" + PbxData.PBX_IP, accounts[0].name);

        // Runs the syncs the wizard requested; each authority in SyncFragment.AUTHORITIES needs at
        // least one run without error.
        HostSyncs.runPending();
        for (String authority : SyncFragment.AUTHORITIES)
            assertTrue(authority, HostSyncs.runs().stream().anyMatch(run -> run.authority.equals(authority)
                    && !run.result.hasError()));
        // All seven sync status images on page 3 are visible once the syncs are done.
        for (int id : new int[]{R.id.loginwizard_sync_image_users, R.id.loginwizard_sync_image_number_bundle,
                R.id.loginwizard_sync_image_profiles, R.id.loginwizard_sync_image_diversions,
                R.id.loginwizard_sync_image_connections, R.id.loginwizard_sync_image_voiceboxes,
                R.id.loginwizard_sync_image_multifunctions})
            assertEquals(View.VISIBLE, view(id).getVisibility());
        assertTrue(wizard.isFinishing());
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // With the account in place, MainActivity now stays open, unlike in
        // startWithoutAccountOpensWizard.
        assertFalse(Robolectric.buildActivity(MainActivity.class, next).create().get().isFinishing());

        // the same account again: error dialog, OK leads to the main screen
        pickDiscoveredPbx();
        login("user1", "secret1");
        waitFor(() -> page() == 3, 20000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_add_account),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // OK is the neutral button; the account count stays at 1 because the duplicate is not
        // added.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wizard.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, AccountManager.get(app).getAccountsByType(app.getPackageName()).length);
    }
}
