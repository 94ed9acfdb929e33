/*
 * Checks the call diversions screen: the signed-in user's own diversions are listed ahead of
 * another user's and a call group's, each row shows its mode, target and switch, and clicking a
 * row switches that diversion on the PBX. The test adds two diversions to the sample data, signs
 * in and opens the screen. After each click and settle it looks for the request in the PBX log and
 * compares the text that shown builds.
 */
package de.obvivex.tksuitees.diversions;

import static de.obvivex.tksuitees.profiles.ProfilesTest.open;
import static de.obvivex.tksuitees.profiles.ProfilesTest.pbxLog;
import static de.obvivex.tksuitees.profiles.ProfilesTest.settle;
import static de.obvivex.tksuitees.AppSetup.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

@RunWith(RobolectricTestRunner.class)
public class DiversionsTest {

    @Test
    public void listsOwnDiversionsFirstAndSwitchesOne() throws Exception {
        JsonObject data = PbxData.sample();
        // the administrator's permanent diversion to user1 would sort first by mode
        JsonObject other = data.getAsJsonArray("diversions").get(0).deepCopy().getAsJsonObject();
        other.addProperty("objectId", "/1:2/5:3");
        other.addProperty("mode", 0);
        other.addProperty("sourceUserUUID", "6f1c2a10-0003-4e7a-9b1d-000000000003");
        other.addProperty("targetDescription", "User One");
        data.getAsJsonArray("diversions").add(other);
        // a call group's diversion has no source user
        JsonObject group = other.deepCopy();
        group.addProperty("objectId", "/1:2/5:4");
        // Mode 2 shows as On no answer, and active 1 makes this row's switch start on.
        group.addProperty("mode", 2);
        group.addProperty("active", 1);
        group.addProperty("sourceCallGroupName", "Sales");
        group.remove("sourceUserUUID");
        group.addProperty("targetDescription", "Reception");
        data.getAsJsonArray("diversions").add(group);
        signIn(data);
        MainActivity activity = open(R.id.nav_diversion);
        // The sample's two own diversions come first, then the admin's, then the group's, which is
        // shown by its target only.
        assertEquals("On busy: Mobile off|On no answer: Administrator when busy on|Permanent: User One off|"
                + "On no answer: Reception on|", shown(activity));

        ((ViewGroup) activity.findViewById(R.id.lin_container)).getChildAt(0).performClick();
        settle();
        // Row 0 is the diversion /1:2/5:1, and its switch goes from off to on.
        assertTrue(pbxLog(), pbxLog().contains("diversion /1:2/5:1 active true"));
        assertEquals("On busy: Mobile on|On no answer: Administrator when busy on|Permanent: User One off|"
                + "On no answer: Reception on|", shown(activity));

        ((ViewGroup) activity.findViewById(R.id.lin_container)).getChildAt(3).performClick();
        settle();
        // Row 3 is the group's diversion; the click sends active false and leaves the other rows
        // as they were.
        assertTrue(pbxLog(), pbxLog().contains("diversion /1:2/5:4 active false"));
        assertEquals("On busy: Mobile on|On no answer: Administrator when busy on|Permanent: User One off|"
                + "On no answer: Reception off|", shown(activity));
    }

    /** Each row's mode and target, and its switch. */
    private static String shown(MainActivity activity) {
        // One entry per row in list order: the mode-and-target text, then on or off from the
        // switch, each entry ending in '|'.
        ViewGroup rows = activity.findViewById(R.id.lin_container);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++)
            shown.append(((TextView) rows.getChildAt(i).findViewById(R.id.item_call_diversion_mode_and_target)).getText())
                    .append(((CompoundButton) rows.getChildAt(i).findViewById(R.id.item_call_diversion_switch)).isChecked()
                            ? " on|" : " off|");
        return shown.toString();
    }
}
