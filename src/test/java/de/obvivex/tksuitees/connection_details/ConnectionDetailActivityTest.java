/*
 * Tests the call detail screen, opened from the calls list the way a user does it. details() taps
 * a list row's details button, builds the detail activity from the intent the list started, and
 * idles the main looper so posted work finishes before any assert. Positions are rows of
 * ConnectionsListTest.calls() with date headers counted: 1 is the grouped call, 2 the voice
 * message, 4 the fax, 6 the door intercom. The tests cover calling back from a grouped call and
 * playing a voice message. They also cover showing the door picture, a voice message without a
 * mailbox, and adding the caller as a contact, after which the saved name shows.
 */
package de.obvivex.tksuitees.connection_details;

import static de.obvivex.tksuitees.connections.ConnectionsListTest.calls;
import static de.obvivex.tksuitees.connections.ConnectionsListTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.connections.ConnectionsListTest;
import de.obvivex.tksuitees.misc.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ConnectionDetailActivityTest {
    /** Opens the details of the calls list's row at this position, as its details button does. */
    static ActivityController<ConnectionDetailActivity> details(MainActivity list, int position) {
        // A fresh row view is made by the adapter, since tap needs a view to click and to find the
        // button in.
        View row = ConnectionsListTest.rows(list).get(position);
        ConnectionsListTest.tap(list, row, position, R.id.viewstub_button_details);
        // getNextStartedActivity consumes the intent, so each details() call gets the one started
        // by its own tap.
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityController<ConnectionDetailActivity> details =
                Robolectric.buildActivity(ConnectionDetailActivity.class, intent).setup();
        // Idling runs tasks the screen posted while starting, so the labels and views checked
        // below are filled in.
        shadowOf(Looper.getMainLooper()).idle();
        return details;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void groupedCallsAndCallBack() throws Exception {
        ConnectionDetailActivity details = details(open(calls(), false), 1).get();
        // The adapter holds two entries, one per call folded into the grouped row, which showed
        // two call icons in the list.
        assertEquals(2, ((ListView) details.findViewById(android.R.id.list)).getAdapter().getCount());
        assertEquals("Carol Service", text(details, R.id.connection_detail_contact_label));
        assertEquals("0301234503", text(details, R.id.connection_detail_contact_number));
        // This call has no voice file, so the play button is not shown.
        assertFalse(details.findViewById(R.id.connection_detail_play_voicebox_fab).isShown());
        // The list button dials the caller's number; the intent's data is a tel: URI of the shown
        // number.
        details.findViewById(R.id.connection_detail_list_fab).performClick();
        Intent dial = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0301234503", dial.getDataString());
    }

    @Test
    public void voiceMessagePlaysAndDoorImageShows() throws Exception {
        MainActivity list = open(calls(), false);
        ConnectionDetailActivity voice = details(list, 2).get();
        // A content URI of the app's files provider for the voice file stored by the sync.
        String file = "content://de.obvivex.tksuitees.providers.files/voicebox/msg1.wav";
        // Without a registered player, nothing resolves the view intent, so a player is added for
        // this URI and the wav MIME type first.
        ConnectionsListTest.player(voice, file);
        voice.findViewById(R.id.connection_detail_play_voicebox_fab).performClick();
        assertEquals(file, shadowOf(voice).getNextStartedActivity().getDataString());

        // the door intercom's picture replaces the caller's header and both buttons
        ConnectionDetailActivity door = details(list, 6).get();
        ImageView image = door.findViewById(R.id.connection_detail_tfe_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        assertEquals(View.GONE, door.findViewById(R.id.connection_detail_frame_layout).getVisibility());
        assertFalse(door.findViewById(R.id.connection_detail_list_fab).isShown());
    }

    @Test
    public void voiceMessageWithoutMailboxShows() throws Exception {
        JsonObject data = calls();
        // connections[0] is the voice message shown at position 2; its mailbox field is taken out
        // before the sync stores it.
        data.getAsJsonArray("connections").get(0).getAsJsonObject().remove("mailbox");
        ConnectionDetailActivity voice = details(open(data, false), 2).get();
        ListView list = voice.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        // The missing mailbox ends up as an empty pickup label in the first detail row.
        assertEquals("", ((TextView) row.findViewById(R.id.item_calldetail_connection_list_pickup_label)).getText().toString());
    }

    @Test
    public void addContactInsertsTheNumberAndShowsTheSavedName() throws Exception {
        JsonObject data = calls();
        // With an empty contacts list on the PBX, the fax caller at position 4 matches no known
        // contact.
        data.add("contacts", new JsonArray());
        // The contacts permission is granted here, so the screen can offer to add a contact; the
        // controller is kept to drive the lifecycle later.
        ActivityController<ConnectionDetailActivity> controller = details(open(data, true), 4);
        ConnectionDetailActivity details = controller.get();
        Menu menu = shadowOf(details).getOptionsMenu();
        // Adding is offered and showing is not, because no contact matches the number.
        assertTrue(menu.findItem(R.id.action_contacts_add).isVisible());
        assertFalse(menu.findItem(R.id.action_contacts_show).isVisible());
        shadowOf(details).clickMenuItem(R.id.action_contacts_add);
        Intent insert = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals("0301234502", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // This extra asks the contacts app to come back once the contact is saved.
        assertTrue(insert.getBooleanExtra("finishActivityOnSaveCompleted", false));

        // the contacts app saves the contact under another name and returns
        controller.pause().stop();
        ContentResolver resolver = details.getContentResolver();
        ContentValues local = new ContentValues();
        // A null ACCOUNT_NAME makes a local raw contact, not one tied to a sync account.
        local.putNull(ContactsContract.RawContacts.ACCOUNT_NAME);
        // The new raw contact's id is parsed from the returned URI, so the name and phone rows can
        // point to it.
        long id = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, local));
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.GIVEN_NAME, "Robert");
        name.put(StructuredName.FAMILY_NAME, "Sample");
        resolver.insert(ContactsContract.Data.CONTENT_URI, name);
        ContentValues phone = new ContentValues();
        phone.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        phone.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        phone.put(Phone.NUMBER, "0301234502");
        resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
        // Delivers the insert intent's result as the contacts app would after saving.
        shadowOf(details).receiveResult(insert, Activity.RESULT_OK, null);
        // Restarting and resuming brings the screen back to the front, as after returning from the
        // contacts app.
        controller.restart().resume();
        // Runs the work posted on resume, so the label shows the name saved in the contacts
        // provider.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Robert Sample", text(details, R.id.connection_detail_contact_label));
        details.onBackPressed();
        // Leaving with back after a contact was added finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
    }
}
