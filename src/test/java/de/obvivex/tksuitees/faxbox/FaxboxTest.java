package de.obvivex.tksuitees.faxbox;

import static de.obvivex.tksuitees.profiles.ProfilesTest.open;
import static de.obvivex.tksuitees.profiles.ProfilesTest.pbxLog;
import static de.obvivex.tksuitees.AppSetup.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.misc.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FaxboxTest {

    @Test
    public void listsOpensExportsAndDeletesFaxes() throws Exception {
        JsonObject data = PbxData.sample();
        // the sample's calls are older than its call history limit
        data.remove("dataprotecton");
        data.getAsJsonArray("faxes").get(1).getAsJsonObject().addProperty("pages", 3);
        signIn(data);
        // then the second fax comes in
        JsonObject fax = data.getAsJsonArray("connections").get(2).deepCopy().getAsJsonObject();
        fax.addProperty("uuid", "c-0006");
        fax.addProperty("faxFilename", "fax2.pdf");
        data.getAsJsonArray("connections").add(fax);
        PbxData.use(data);
        MainActivity activity = open(R.id.nav_faxbox);
        assertTrue(shown(activity), shown(activity).startsWith("0301234502 1 page|0301234503 3 pages|"));

        ListView list = activity.findViewById(android.R.id.list);
        View row = list.getChildAt(0);
        row.findViewById(R.id.item_faxbox_view_image).performClick();
        assertEquals(activity.getString(R.string.no_pdf_viewer), ShadowToast.getTextOfLatestToast());
        ComponentName viewer = new ComponentName("org.example.pdf", "org.example.pdf.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer,
                new IntentFilter(Intent.ACTION_VIEW, "application/pdf"));
        row.findViewById(R.id.item_faxbox_view_image).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://de.obvivex.tksuitees.providers.files/faxbox/fax1.pdf application/pdf",
                view.getData() + " " + view.getType());

        row.findViewById(R.id.item_faxbox_detail_save_button).performClick();
        Intent export = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, export.getAction());
        assertEquals(view.getData(), export.getParcelableExtra(Intent.EXTRA_STREAM));

        list.performItemClick(row, 0, list.getItemIdAtPosition(0));
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_faxbox_details_layout).getVisibility());
        row.findViewById(R.id.item_faxbox_detail_delete_button).performClick();
        for (int i = 0; i < 100 && shown(activity).startsWith("0301234502"); i++)
            HostSyncs.idle(20);
        assertTrue(shown(activity), shown(activity).startsWith("0301234503 3 pages|"));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "faxbox/fax1.pdf").exists());
    }

    @Test
    public void withoutFaxLicenceTheDrawerOpensTheInfo() throws Exception {
        JsonObject data = PbxData.sample();
        data.add("licenses", new JsonArray());
        signIn(data);
        MainActivity activity = open(R.id.nav_faxbox);
        assertEquals(activity.getString(R.string.faxbox_info), ((TextView) activity.findViewById(R.id.info_text)).getText());
        assertFalse(pbxLog(), pbxLog().contains("/file/fax/"));
    }

    /** Each row's caller (its number while the phone book knows no name) and pages, - for a blank row. */
    private static String shown(MainActivity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // a row whose file is gone shows as a blank view
            shown.append(row.getTag() == null ? "-" : ((TextView) row.findViewById(R.id.item_faxbox_label)).getText()
                    + " " + ((TextView) row.findViewById(R.id.item_faxbox_pages_label)).getText()).append('|');
        }
        return shown.toString();
    }
}
