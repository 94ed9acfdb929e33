/*
 * Robolectric tests of the multifunctions screen. Each test signs in against sample PBX data,
 * opens the screen through the navigation and reads the rows of its container back as a one-line
 * text summary. The first test toggles a switch and checks both the request logged at the PBX and
 * the refreshed row. It then opens the favourite editor with the floating button, stars a row and
 * closes the editor again. The second test lowers the reported suite version and expects an empty
 * list with no multifunction request at all.
 */
package de.obvivex.tksuitees.multifunctions;

import static de.obvivex.tksuitees.profiles.ProfilesTest.open;
import static de.obvivex.tksuitees.profiles.ProfilesTest.pbxLog;
import static de.obvivex.tksuitees.profiles.ProfilesTest.settle;
import static de.obvivex.tksuitees.AppSetup.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.JsonObject;

import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.misc.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultifunctionsTest {

    @Test
    public void switchesOneAndStarsAFavouriteInDeveloperMode() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so developer mode is already stored when the sign-in and
        // the screen read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_dev_mode), true).commit();
        signIn(PbxData.sample());
        MainActivity activity = open(R.id.nav_multifunctions);
        assertEquals("Door opener on|Night mode off|", shown(activity));

        // Row index 1 is "Night mode", the second entry in the summary above; clicking the row
        // flips its switch.
        rows(activity).getChildAt(1).performClick();
        // settle() runs before the PBX log is read, so the switch request has been recorded by
        // then.
        settle();
        // The whole PBX log doubles as the failure message, so a failed check shows what was
        // actually sent.
        assertTrue(pbxLog(), pbxLog().contains("multifunction /7:1 MultiAction_1_0 = 1"));
        assertEquals("Door opener on|Night mode on|", shown(activity));

        // The floating button turns the list into the favourite editor, whose rows carry other
        // view ids and are read with starred() instead of shown().
        activity.findViewById(R.id.multifunctions_fab).performClick();
        rows(activity).getChildAt(1).performClick();
        // Starring Night mode moves it ahead of Door opener within the editor.
        assertEquals("Night mode *|Door opener|", starred(activity)); // the editor stays
        activity.findViewById(R.id.multifunctions_fab).performClick();
        // A second click leaves the editor; the starred row now comes first and shows its star.
        assertEquals("Night mode on *|Door opener on|", shown(activity));
    }

    @Test
    public void belowApiLevelSixThereAreNone() throws Exception {
        JsonObject data = PbxData.sample();
        // A suite version of "5" is below the level at which multifunctions are offered.
        data.getAsJsonObject("versionInfo").addProperty("suite", "5");
        signIn(data);
        MainActivity activity = open(R.id.nav_multifunctions);
        assertEquals("", shown(activity));
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
        // No request path containing "/multifunctions" may appear in the PBX log.
        assertTrue(pbxLog(), !pbxLog().contains("/multifunctions"));
    }

    private static ViewGroup rows(MainActivity activity) {
        // The switch list and the favourite editor both put their rows into this same container.
        return activity.findViewById(R.id.lin_container);
    }

    /** The favourite editor: each row's name and whether its star is on. */
    private static String starred(MainActivity activity) {
        StringBuilder starred = new StringBuilder();
        for (int i = 0; i < rows(activity).getChildCount(); i++) {
            View row = rows(activity).getChildAt(i);
            // The star state is a Boolean tag on the image; the cast unboxes it and throws if the
            // tag was never set.
            starred.append(((TextView) row.findViewById(R.id.item_favorite_name)).getText())
                    .append((boolean) row.findViewById(R.id.item_favorite_image).getTag(R.id.id_multifunction_favorite_tag) ? " *|" : "|");
        }
        return starred.toString();
    }

    /** Each row's name, switch and favourite star. */
    private static String shown(MainActivity activity) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows(activity).getChildCount(); i++) {
            View row = rows(activity).getChildAt(i);
            // A row reads as its name, " on" or " off", then " *|" when the favourite marker is
            // visible or "|" otherwise; an empty list gives "".
            shown.append(((TextView) row.findViewById(R.id.item_multifunction_name)).getText())
                    .append(((CompoundButton) row.findViewById(R.id.item_multifunction_switch)).isChecked() ? " on" : " off")
                    .append(row.findViewById(R.id.item_multifunction_favorite).getVisibility() == View.VISIBLE ? " *|" : "|");
        }
        return shown.toString();
    }
}
