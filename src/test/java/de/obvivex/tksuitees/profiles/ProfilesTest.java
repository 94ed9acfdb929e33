package de.obvivex.tksuitees.profiles;

import static de.obvivex.tksuitees.AppSetup.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;


import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.accounts.AccountStore;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.misc.MainActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

    /** Starts the main screen, picks the drawer item and runs the syncs each screen asks for. */
    public static MainActivity open(int drawerItem) throws Exception {
        return screen(drawerItem).get();
    }

    /** As open(drawerItem), for a test that steps the screen's life itself. */
    public static ActivityController<MainActivity> screen(int drawerItem) throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        settle();
        ((NavigationView) screen.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
        settle();
        return screen;
    }

    /** The screen is left, the phone's settings remove this account while it is away, and the screen comes back. */
    public static void removedWhileAway(ActivityController<MainActivity> screen, AccountStore account) {
        screen.pause().stop();
        AccountManager.get(RuntimeEnvironment.getApplication()).removeAccount(account.getAccount(), null, null, null);
        screen.restart().resume();
    }

    /** Runs the requested syncs and lets the screen take their broadcasts. */
    public static void settle() throws Exception {
        HostSyncs.runPending();
        HostSyncs.idle(300);
    }

    /** The stand-in's requests since it last loaded its data. */
    public static String pbxLog() {
        String log = PbxData.log();
        return log.substring(log.lastIndexOf("loaded "));
    }

    @Test
    public void listsProfilesAndActivatesAnother() throws Exception {
        signIn(PbxData.sample());
        MainActivity activity = open(R.id.nav_callprofile);
        assertEquals("Office", checked(activity));

        ViewGroup names = activity.findViewById(R.id.item_callprofile_textlayout);
        names.getChildAt(1).performClick();
        settle();
        assertTrue(pbxLog(), pbxLog().contains("activate profile /1:2/3:2"));
        assertEquals("Home office", checked(activity));
    }

    /** The name beside the checked radio button; the user's profiles are listed by name. */
    private static String checked(MainActivity activity) {
        ViewGroup names = activity.findViewById(R.id.item_callprofile_textlayout);
        // the group's id becomes the user's number, so it is found by place
        ViewGroup buttons = (ViewGroup) ((ViewGroup) names.getParent()).getChildAt(0);
        StringBuilder shown = new StringBuilder();
        String checked = null;
        for (int i = 0; i < names.getChildCount(); i++) {
            shown.append(((TextView) names.getChildAt(i)).getText()).append(',');
            if (((RadioButton) buttons.getChildAt(i)).isChecked())
                checked = ((TextView) names.getChildAt(i)).getText().toString();
        }
        assertEquals("Absent,Home office,Office,", shown.toString());
        return checked;
    }
}
