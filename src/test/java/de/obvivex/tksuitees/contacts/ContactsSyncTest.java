/*
 * Checks the contacts sync that copies the PBX phone book into the phone's contacts provider under
 * the signed-in account. While the contacts permissions are missing it writes nothing and requests
 * no contacts. It asks for a further page when a page comes back full, and after the book shrinks
 * the phone holds only the remaining contacts. The first test then follows a contact into the
 * calls list, which names a nameless call after the contact, and into the call details, which open
 * that contact. rows reads the provider directly, and syncContacts requests the sync the way the
 * app does and runs it at once.
 */
package de.obvivex.tksuitees.contacts;

import static de.obvivex.tksuitees.connections.ConnectionsListTest.calls;
import static de.obvivex.tksuitees.connections.ConnectionsListTest.open;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.obvivex.tksuitees.PbxData;
import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.connection_details.ConnectionDetailActivity;
import de.obvivex.tksuitees.connections.ConnectionsListTest;
import de.obvivex.tksuitees.host.HostSyncs;
import de.obvivex.tksuitees.misc.MainActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {
    /** The phone's contacts rows of this kind: raw_contacts, or data rows of a mime type. */
    private static List<String> rows(String mimeType, String... columns) {
        // Without a mime type it reads raw_contacts unfiltered, otherwise the Data rows whose
        // MIMETYPE matches; both are sorted by _id, and each row's columns are joined with '|'.
        List<String> rows = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(mimeType == null
                        ? ContactsContract.RawContacts.CONTENT_URI : ContactsContract.Data.CONTENT_URI, columns,
                mimeType == null ? null : ContactsContract.Data.MIMETYPE + "=?",
                mimeType == null ? null : new String[]{mimeType}, "_id")) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(c.getString(0));
                for (int i = 1; i < columns.length; i++)
                    row.append('|').append(c.getString(i));
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** The contacts sync, as the app asks for it. */
    private static void syncContacts(long settleMillis) throws Exception {
        // The extras are null, so no sync reason is set; settleMillis is handed to runPending
        // unchanged.
        new SyncAccountManager(RuntimeEnvironment.getApplication()).requestSync(
                new String[]{ContactsContract.AUTHORITY}, null);
        HostSyncs.runPending(settleMillis);
    }

    @Test
    public void bookGoesIntoThePhonesContactsOnlyWithPermission() throws Exception {
        JsonObject data = calls();
        // Alice's voice message without a name from the PBX: the list takes it from her contact
        data.getAsJsonArray("connections").get(0).getAsJsonObject().addProperty("pName", "");
        int logged = PbxData.log().length();
        // The second argument is false here and true in the other tests; the contacts sync still
        // runs, as the runs list shows, but without permission it writes no raw contact and sends
        // no /contacts request.
        MainActivity list = open(data, false);
        assertTrue(HostSyncs.runs().toString().contains(ContactsContract.AUTHORITY));
        assertEquals(Arrays.asList(), rows(null, ContactsContract.RawContacts.SOURCE_ID));
        assertFalse(PbxData.log().substring(logged).contains("/contacts"));

        // Both read and write permission are granted before the sync runs again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS);
        syncContacts(0);
        // Each raw contact carries its PBX uid as source id and belongs to the account user1@<PBX
        // address> of the app's account type.
        String account = "|user1@" + PbxData.PBX_IP + "|de.obvivex.tksuitees";
        assertEquals(Arrays.asList("ct-1" + account, "ct-2" + account, "ct-3" + account),
                rows(null, ContactsContract.RawContacts.SOURCE_ID, ContactsContract.RawContacts.ACCOUNT_NAME,
                        ContactsContract.RawContacts.ACCOUNT_TYPE));
        // Five numbers for three contacts, in Data _id order.
        assertEquals(Arrays.asList("0301234501", "01701234501", "0301234502", "0301234592", "0301234503"),
                rows(Phone.CONTENT_ITEM_TYPE, Phone.NUMBER));
        try (Cursor photo = list.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{Photo.PHOTO},
                ContactsContract.Data.MIMETYPE + "=?", new String[]{Photo.CONTENT_ITEM_TYPE}, null)) {
            // Only the first photo row is checked, and its blob must equal the served photo1.jpg
            // byte for byte.
            assertTrue(photo.moveToFirst());
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/pbx/files/photo1.jpg")), photo.getBlob(0));
        }

        // the calls list names the caller after the contact, and the details offer to show the contact
        View row = ConnectionsListTest.rows(list).get(2);
        TextView label = row.findViewById(R.id.item_connectionlist_label);
        // Polls up to 100 times, 20 ms apart, because the label changes only after the contacts
        // have landed.
        for (int i = 0; i < 100 && !"Alice Example".equals(label.getText().toString()); i++)
            HostSyncs.idle(20);
        assertEquals("Alice Example", label.getText().toString());
        // Opens the details from the same row; the intent this starts is used to build the detail
        // activity.
        ConnectionsListTest.tap(list, row, 2, R.id.viewstub_button_details);
        ConnectionDetailActivity details = Robolectric.buildActivity(ConnectionDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf(details).clickMenuItem(R.id.action_contacts_show);
        Intent show = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, show.getAction());
        // The show action views a single contact's URI under Contacts.CONTENT_URI.
        assertTrue(show.getDataString().startsWith(ContactsContract.Contacts.CONTENT_URI + "/"));
    }

    @Test
    public void fullPageAsksForTheNextPage() throws Exception {
        JsonObject data = PbxData.sample();
        JsonArray book = new JsonArray();
        // 60 contacts, ct-0 to ct-59, each with only a uid and a last name.
        for (int i = 0; i < 60; i++) {
            JsonObject contact = new JsonObject();
            contact.addProperty("uid", "ct-" + i);
            contact.addProperty("lastname", "Person " + i);
            book.add(contact);
        }
        data.add("contacts", book);
        int logged = PbxData.log().length();
        open(data, true);
        HostSyncs.runPending(6000);
        assertEquals(60, rows(null, ContactsContract.RawContacts.SOURCE_ID).size());
        // A request at offset 50 that gets the last 10 of 60 shows that the first page came back
        // with 50 contacts and counted as full.
        assertTrue(PbxData.log().substring(logged).contains("10 of 60 changed since 0 at offset 50"));
    }

    @Test
    public void shrunkenBookIsWipedAndSyncedAgain() throws Exception {
        JsonObject data = PbxData.sample();
        open(data, true);
        assertEquals(Arrays.asList("ct-1", "ct-2", "ct-3"), rows(null, ContactsContract.RawContacts.SOURCE_ID));
        // Drops ct-3 and moves contactsSyncTs 60 ahead together with the removal.
        data.getAsJsonArray("contacts").remove(2);
        data.addProperty("contactsSyncTs", data.get("contactsSyncTs").getAsLong() + 60);
        PbxData.use(data);
        syncContacts(6000);
        // ct-3 is gone from the phone.
        assertEquals(Arrays.asList("ct-1", "ct-2"), rows(null, ContactsContract.RawContacts.SOURCE_ID));
    }
}
