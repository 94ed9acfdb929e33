/*
 * Starts the main activity on the sample data, opens the database screen and checks that its text
 * rows name the users and connections tables and show one sample value from each.
 */
package de.obvivex.tksuitees.database;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.misc.MainActivity;
import de.obvivex.tksuitees.misc.MainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseFragmentTest {

    @Test
    public void listsTheTablesWithTheRowsASyncWrote() throws Exception {
        MainActivity activity = MainActivityTest.start(PbxData.sample(), true).get();
        // The screen's root view holds one container, and all of that container's children are
        // expected to be TextViews.
        ViewGroup tables = (ViewGroup) ((ViewGroup) MainActivityTest.open(activity, R.id.nav_database).getView()).getChildAt(0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < tables.getChildCount(); i++)
            shown.append(((TextView) tables.getChildAt(i)).getText()).append('\n');
        // The table name must end one row's text, and the sample value must appear after the start
        // of the whole text.
        assertTrue(shown.toString(), shown.indexOf("users\n") >= 0 && shown.indexOf("User One") > 0);
        assertTrue(shown.toString(), shown.indexOf("connections\n") >= 0 && shown.indexOf("Carol Service") > 0);
    }
}
