/*
 * Imports one page of contacts from a remote server into the Android contacts store as raw
 * contacts of this app's account. performSync checks the API level and contacts permissions, then
 * builds the raw-contact and data URIs that every later helper relies on. It reads the stored sync
 * sum and offset, fetches a page, and after error and count checks passes the contacts to
 * handleContacts. handleContacts uses loadKnownContacts to map server uids to stored row ids and
 * SYNC1 values, then deletes changed contacts and reinserts them through getBatchForContact and
 * its number and address helpers. Afterwards performSync either advances the offset and asks for a
 * reschedule, or stores the new sync sum and count.
 */
package de.obvivex.tksuitees.contacts;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.es_connection.EsConnection;
import de.obvivex.tksuitees.es_connection.gson.GsonContacts;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Package-private and built by ContactsSyncService; the fields logger, accountHelper, connection,
 * providerClient, resources, cancelled, rescheduleSync and hasNewData are inherited from
 * BaseSyncAdapter.
 */
class ContactsSyncAdapter extends BaseSyncAdapter {

    /**
     * Both URIs stay null until performSync builds them. Every helper below that builds or
     * queries operations must only run after that point.
     */
    private Uri rawContactsUri;
    /**
     * Targets ContactsContract.Data rows; every detail insert (name, phone, address, photo and so
     * on) goes through this URI.
     */
    private Uri dataUri;

    /**
     * Registers for ContactsContract.AUTHORITY, so the system hands this adapter syncs of the
     * contacts provider.
     */
    ContactsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, ContactsContract.AUTHORITY, autoInitialize);

        logger.logDebug("ContactsSyncAdapter(" + context + ", " + autoInitialize + ")");
    }

    /**
     * Handles a ES returned array of contacts: We create a list of operations for each number,
     * address and other contact information in a for loop
     */
    private int handleContacts(GsonContacts.Contact[] contacts) {
        // Returns how many contacts passed the uid and name checks, and performSync turns a
        // positive count into hasNewData. A contact skipped as unchanged is counted too, because
        // the counter is raised before that check.
        logger.logInfo("handleContacts(" + contacts.length + ")");

        // Loaded once per call, so a contact inserted during this loop is not in the map; a
        // duplicate uid later in the same page would therefore be inserted again rather than
        // matched.
        HashMap<String, Pair<Integer, Integer>> knownContacts = loadKnownContacts();

        int goodContactCount = 0;

        for (GsonContacts.Contact importedContact : contacts) {

            // Check if we should stop already
            logger.logVerbose("Reading contact");
            // Checked at the top of each iteration, so a cancel stops before the next contact and
            // the count so far is returned; contacts already applied stay written.
            if (cancelled)
                return goodContactCount;

            // Discard useless contact
            if (importedContact.uid.isEmpty()) {
                // The uid becomes SOURCE_ID and the key of the known-contacts map, so a contact
                // without one could never be matched on a later run.
                logger.logWarning("Skipping contact whitout uid");
                continue;
            }
            // A contact needs a first name, a last name or a company. When only the company is
            // set, getBatchForContact uses it as the name.
            if ((importedContact.firstname.isEmpty() &&
                    importedContact.lastname.isEmpty()) &&
                    importedContact.company.isEmpty()) {
                logger.logInfo("Skipping contact whitout (company)name");
                continue;
            }

            // Counted here, before the unchanged check below, so the result is the number of
            // usable contacts and not the number written.
            goodContactCount++;

            // Check if we already know this contact and what we can do about it
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            // The map value is (raw contact _ID, stored SYNC1). SYNC1 holds the contact's
            // hashCode() from the last insert, so an equal value means the contact is skipped
            // without any write.
            if (knownContacts.containsKey(importedContact.uid)) {
                Pair<Integer, Integer> knownContactData = knownContacts.get(importedContact.uid);
                if (knownContactData != null) {
                    // Both sides are compared as ints after unboxing. Example: SYNC1 stored as
                    // 12345 and importedContact.hashCode() also 12345 means skip; any other value
                    // falls through to the delete and reinsert.
                    if (knownContactData.second != null &&
                            knownContactData.second == importedContact.hashCode()) {
                        logger.logInfo("Skipping unchanged contact");
                        continue;
                    } else if (knownContactData.first != null) {
                        // Build delete contact operation
                        ops.add(getDeleteContactOperation(knownContactData.first));
                        // Logged just before the delete runs; the insert below then recreates the
                        // contact with fresh data rows and a new SYNC1 value.
                        logger.logInfo("Adding contact delete for contactId[" + knownContactData.first + "]");
                        applyBatch(ops);
                    }
                }
            }

            // Finally, create operations to insert
            ops.addAll(getBatchForContact(importedContact));
            // The insert batch for one contact is applied right away, so each contact is written
            // on its own and one failing contact does not roll back earlier ones.
            applyBatch(ops);

        }

        return goodContactCount;
    }

    /**
     * Deletes a single raw contact by its _ID. Going through rawContactsUri keeps the
     * caller_is_syncadapter flag and the account parameters on the request.
     */
    private ContentProviderOperation getDeleteContactOperation(int contactId) {
        logger.logInfo("getOperationForDeleteContact(" + contactId + ")");

        // The id is passed as a selection argument rather than joined into the selection string.
        return ContentProviderOperation
                .newDelete(rawContactsUri)
                .withSelection(ContactsContract.RawContacts._ID + "=?",
                        new String[]{String.valueOf(contactId)})
                .build();
    }

    /**
     * Builds the insert list for one contact. Index 0 is always the raw contact row, and each
     * later data row links to it with a back-reference to operation 0, so the list must be applied
     * as one batch and in this order.
     */
    private ArrayList<ContentProviderOperation> getBatchForContact(GsonContacts.Contact c) {
        logger.logInfo("getBatchForContact(" + c.uid + ")");

        // An empty list is returned only when cancellation is seen after the photo download;
        // otherwise the list holds at least the raw contact and the name row.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Stored in SYNC1 so that handleContacts can recognise this contact as unchanged on the
        // next run.
        int contactHashCode = c.hashCode();

        // Basics
        ops.add(ContentProviderOperation
                .newInsert(rawContactsUri)
                .withValue(ContactsContract.RawContacts.SOURCE_ID, c.uid)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME,
                        accountHelper.getAccountName())
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, context.getPackageName())
                .withValue(ContactsContract.RawContacts.SYNC1, contactHashCode)
                .build());

        // Person (Name)

        String name;
        // True only when both first and last name are empty; handleContacts has already dropped
        // contacts where the company is empty too.
        Boolean companyOnly = c.firstname.isEmpty() && c.lastname.isEmpty();

        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newInsert(dataUri);
        // Back-reference 0 fills RAW_CONTACT_ID with the id produced by the first operation of the
        // applied batch, which here is the raw contact insert.
        builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                0);
        builder.withValue(ContactsContract.Data.MIMETYPE,
                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);

        // A company-only contact stores the company as the family name, so the address book has a
        // display name to show.
        if (companyOnly) {
            name = c.company;

            builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                    name);
        } else {
            // Only non-empty name parts are written. Example: first "Anna" and last "" gives a row
            // with GIVEN_NAME only.
            if (!c.firstname.isEmpty()) {
                name = c.firstname;

                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
                        name);
            }

            // name is overwritten here but is only read as the value just set; the two name parts
            // go to separate columns of the same row.
            if (!c.lastname.isEmpty()) {
                name = c.lastname;

                builder.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
                        name);
            }
        }

        ops.add(builder.build());


        // Organization (Position)
        if (!c.position.isEmpty()) {
            // Position, title, department and company each get a separate Organization data row
            // rather than one combined row. Example: a contact with title and company set gets two
            // Organization rows.
            builder = ContentProviderOperation.newInsert(dataUri);
            builder.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
                    0);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

            builder.withValue(ContactsContract.CommonDataKinds.Organization.JOB_DESCRIPTION,
                    c.position);

            ops.add(builder.build());
        }

        // Birthday
        if (!c.birthday.isEmpty()) {
            // The birthday string is stored unchanged as the event START_DATE, with the event type
            // fixed to birthday.
            builder = ContentProviderOperation.newInsert(dataUri);
            builder.withValueBackReference(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
                    0);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);

            // No parsing or format check happens here; the text as received is what the contacts
            // store keeps.
            builder.withValue(ContactsContract.CommonDataKinds.Event.START_DATE,
                    c.birthday);
            builder.withValue(ContactsContract.CommonDataKinds.Event.TYPE,
                    ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);

            ops.add(builder.build());
        }

        // Organization (Title)
        if (!c.title.isEmpty()) {
            // Title goes into its own Organization row, separate from the position row above.
            builder = ContentProviderOperation.newInsert(dataUri);
            builder.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
                    0);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

            builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE, c.title);

            ops.add(builder.build());
        }

        // Nickname
        if (!c.nickname.isEmpty()) {
            // Stored as a Nickname row with no type, so the contacts store uses its default for
            // that column.
            builder = ContentProviderOperation.newInsert(dataUri);
            builder.withValueBackReference(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID,
                    0);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, c.nickname);

            ops.add(builder.build());
        }

        // Department
        if (!c.department.isEmpty()) {
            // Department is written on its own Organization row, not merged with the company row
            // below.
            builder = ContentProviderOperation.newInsert(dataUri);
            builder.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
                    0);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Organization.DEPARTMENT, c.department);

            ops.add(builder.build());
        }

        // Company
        if (!c.company.isEmpty()) {
            // Also written for company-only contacts, so the company then shows both as the family
            // name and as an Organization row.
            builder = ContentProviderOperation.newInsert(dataUri);
            builder.withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID,
                    0);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, c.company);

            ops.add(builder.build());
        }

        // Download picture
        if (!c.photo.isEmpty()) {
            // This download is a blocking network call, so cancellation is checked right after it.
            // On cancel an empty list is returned, so nothing of this contact is written and the
            // next run, which fetches the same page again, inserts it in full.
            byte[] picture = connection.downloadContactFile(c.photo);
            if (cancelled)
                return new ArrayList<>();

            // Photo
            builder = ContentProviderOperation.newInsert(dataUri);
            builder.withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,
                    0);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, picture);
            // SYNC1 of the photo row holds the photo reference passed to downloadContactFile,
            // which keeps that reference stored next to the image bytes.
            builder.withValue(ContactsContract.Data.SYNC1, c.photo);

            ops.add(builder.build());
        }


        // Note
        if (!c.note.isEmpty()) {
            // The contact-level note; notes from the number list (type 7) become further Note
            // rows.
            builder = ContentProviderOperation.newInsert(dataUri);
            builder.withValueBackReference(ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID,
                    0);
            builder.withValue(ContactsContract.Data.MIMETYPE,
                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, c.note);

            ops.add(builder.build());
        }


        // Number relations
        if (c.numbers.length > 0)
            ops.addAll(getBatchForNumbers(c.numbers));

        // Address relations
        if (c.addresses.length > 0)
            ops.addAll(getBatchForAddresses(c.addresses));

        // Numbers are added before addresses; the order does not matter to the store because each
        // row back-references operation 0.
        return ops;
    }

    /**
     * Builds one StructuredPostal insert per address. Each links to the raw contact through
     * back-reference 0, so the result must be appended to a list whose first operation is the raw
     * contact insert.
     */
    private ArrayList<ContentProviderOperation> getBatchForAddresses(GsonContacts.Address[] addresses) {
        logger.logInfo("getBatchForAddresses(" + addresses.length + ")");

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // An empty array gives an empty list, though getBatchForContact only calls this when at
        // least one address exists.
        for (GsonContacts.Address a : addresses) {
            logger.logVerbose("Reading address");

            // SYNC1 keeps the address uid from the server on the data row.
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(dataUri)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.Data.SYNC1, a.uid);

            // All six fields and the label are written on every address, empty or not.
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
                    a.zip);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL,
                    a.description);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET,
                    a.street);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION,
                    a.province);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
                    a.country);
            builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
                    a.city);

            // A description makes the type custom, with the description already set as LABEL
            // above.
            if (!a.description.isEmpty()) {
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                        ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
            } else {
                // With no description, kind 1 maps to work and every other kind to home. Example:
                // kind 0 gives TYPE_HOME, kind 1 gives TYPE_WORK.
                builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
                        a.kind == 1
                                ? ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK
                                : ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
            }


            ops.add(builder.build());
        }

        return ops;
    }

    /**
     * Builds one data insert per entry; the type field selects the data kind (phone, SIP, e-mail,
     * website or note) and kind 1 selects the business variants. Each row back-references
     * operation 0 like the others.
     */
    private ArrayList<ContentProviderOperation> getBatchForNumbers(GsonContacts.Number[] numbers) {
        logger.logInfo("getBatchForNumbers(" + numbers.length + ")");

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        for (GsonContacts.Number n : numbers) {
            logger.logVerbose("Reading number");
            // SYNC1 stores the entry uid and SYNC2 the pbindex value. MIMETYPE is the
            // ContactsContract.Data column, so using it through the Phone class works for every
            // data kind below.
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(dataUri)
                    .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.SYNC1, n.uid)
                    .withValue(ContactsContract.Data.SYNC2, n.pbindex);

            // Any kind other than 1 goes down the private branch; the two switches use the same
            // type codes and differ only in home versus work types.
            if (n.kind != 1) {
                // Private number
                switch (n.type) {
                    // Pattern used by every case below: an empty or null description gives the
                    // default type, while a non-empty one gives TYPE_CUSTOM and is stored as
                    // LABEL.
                    case 1: // Phone
                        builder
                                .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, n.number);
                        // Example: type 1 with description "" gives TYPE_HOME and no label; with
                        // description "Office" it gives TYPE_CUSTOM and LABEL "Office".
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                n.description == null || n.description.isEmpty()
                                        ? ContactsContract.CommonDataKinds.Phone.TYPE_HOME
                                        : ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                        // The label is written only for the custom case, so a null description
                        // never reaches the builder.
                        if (n.description != null && !n.description.isEmpty())
                            builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, n.description);
                        break;
                    case 2: // Mobilephone
                        builder
                                .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, n.number);
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                n.description == null || n.description.isEmpty()
                                        ? ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                                        : ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                        if (n.description != null && !n.description.isEmpty())
                            builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, n.description);
                        break;
                    // SIP entries are stored as a SipAddress row, with the number text as the SIP
                    // address.
                    case 3: // SIP
                        builder
                                .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                        ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, n.number);
                        builder.withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE,
                                n.description == null || n.description.isEmpty()
                                        ? ContactsContract.CommonDataKinds.SipAddress.TYPE_HOME
                                        : ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM);
                        if (n.description != null && !n.description.isEmpty())
                            builder.withValue(ContactsContract.CommonDataKinds.SipAddress.LABEL,
                                    n.description);
                        break;
                    // A private fax maps to TYPE_FAX_HOME when there is no description.
                    case 4: // Fax
                        builder
                                .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, n.number);
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                n.description == null || n.description.isEmpty()
                                        ? ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME
                                        : ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                        if (n.description != null && !n.description.isEmpty())
                            builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, n.description);
                        break;
                    // E-mail entries keep their address in the number field and are written to
                    // Email.DATA.
                    case 5: // E-Mail
                        builder
                                .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Email.DATA, n.number);
                        builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                n.description == null || n.description.isEmpty()
                                        ? ContactsContract.CommonDataKinds.Email.TYPE_HOME
                                        : ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
                        if (n.description != null && !n.description.isEmpty())
                            builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL, n.description);
                        break;
                    // Website entries keep their URL in the number field.
                    case 6: // Website
                        builder
                                .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Website.URL, n.number);
                        builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,
                                n.description == null || n.description.isEmpty()
                                        ? ContactsContract.CommonDataKinds.Website.TYPE_HOME
                                        : ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM);
                        if (n.description != null && !n.description.isEmpty())
                            builder.withValue(ContactsContract.CommonDataKinds.Website.LABEL, n.description);
                        break;
                    // A note entry stores the number text as the note body and sets no type or
                    // label.
                    case 7: // Note
                        builder
                                .withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Note.NOTE, n.number);
                        break;
                }

            } else {
                // Business variants: same data kinds as above, with work types as the defaults.
                switch (n.type) {
                    // Example: type 1 with no description becomes a Phone row of TYPE_WORK.
                    case 1: // Business-Phone
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,  n.number);
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                n.description == null ||
                                        n.description.isEmpty()
                                        ? ContactsContract.CommonDataKinds.Phone.TYPE_WORK
                                        : ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                        if (n.description != null && !n.description.isEmpty())
                            builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
                                    n.description);
                        break;
                    case 2: // Business-Mobile-Phone
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,  n.number);
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                n.description == null ||
                                        n.description.isEmpty()
                                        ? ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE
                                        : ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                        if (n.description != null && !n.description.isEmpty())
                            builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
                                    n.description);
                        break;
                    case 3: // Business-SIP
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS,  n.number);
                        builder.withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE,
                                n.description == null ||
                                        n.description.isEmpty()
                                        ? ContactsContract.CommonDataKinds.SipAddress.TYPE_WORK
                                        : ContactsContract.CommonDataKinds.SipAddress.TYPE_CUSTOM);
                        if (n.description != null && !n.description.isEmpty())
                            builder.withValue(ContactsContract.CommonDataKinds.SipAddress.LABEL,
                                    n.description);
                        break;
                    case 4: // BusinessFax
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,  n.number);
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                                n.description == null ||
                                        n.description.isEmpty()
                                        ? ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK
                                        : ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM);
                        if (n.description != null && !n.description.isEmpty())
                            builder.withValue(ContactsContract.CommonDataKinds.Phone.LABEL,
                                    n.description);
                        break;
                    case 5: // Business-E-Mail
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Email.DATA,  n.number);
                        builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
                                n.description == null ||
                                        n.description.isEmpty()
                                        ? ContactsContract.CommonDataKinds.Email.TYPE_WORK
                                        : ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
                        if (n.description != null && !n.description.isEmpty())
                            builder.withValue(ContactsContract.CommonDataKinds.Email.LABEL,
                                    n.description);
                        break;
                    case 6: // Business-Website
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Website.URL,  n.number);
                        builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,
                                n.description == null ||
                                        n.description.isEmpty()
                                        ? ContactsContract.CommonDataKinds.Website.TYPE_WORK
                                        : ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM);
                        if (n.description != null && !n.description.isEmpty())
                            builder.withValue(ContactsContract.CommonDataKinds.Website.LABEL,
                                    n.description);
                        break;
                    case 7: // Note
                        builder.withValue(ContactsContract.CommonDataKinds.Phone.MIMETYPE,
                                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Note.NOTE,  n.number);
                        break;
                }
            }

            // Each entry gets exactly one insert, and the order of the input array is kept.
            ops.add(builder.build());
        }

        return ops;

    }


    /**
     * Reads every raw contact visible through rawContactsUri, so only this account's rows, and
     * maps SOURCE_ID to (_ID, SYNC1). On a query failure or a null cursor the map is empty, and
     * handleContacts then treats every contact as new.
     */
    private HashMap<String, Pair<Integer, Integer>> loadKnownContacts() {
        logger.logVerbose("getKnownContacts()");

        HashMap<String, Pair<Integer, Integer>> map = new HashMap<>();
        // The column order here fixes the cursor indexes used below: 0 is the source id, 1 the row
        // id, 2 the SYNC1 hash.
        String[] projection = {
                ContactsContract.RawContacts.SOURCE_ID,
                ContactsContract.RawContacts._ID,
                ContactsContract.RawContacts.SYNC1
        };

        Cursor cur;
        try {
            // The selection _ID<>0 has no arguments.
            cur = providerClient.query(rawContactsUri, projection, ContactsContract.RawContacts._ID + "<>0", null, null);
        } catch (RemoteException e) {
            // The error is only logged; the caller gets an empty map and carries on.
            logger.logException(new AppError(AppError.ErrorType.DB_QUERY, authority, "Error querying known contacts", e));
            return map;
        }

        // A null cursor is handled the same way as a failed query.
        if (cur == null) {
            logger.logException(new AppError(AppError.ErrorType.DB_QUERY, "Error querying known contacts, cursor was NULL"));
            return map;
        }

        // moveToNext starts before the first row, so an empty result leaves the loop at once with
        // an empty map.
        while (cur.moveToNext()) {
            String uid = cur.getString(0);
            int id = cur.getInt(1);
            // SYNC1 was written as an int hash in getBatchForContact, so it is read back as an int
            // to compare with hashCode().
            int hashCode = cur.getInt(2);

            // When two rows share a uid, the first one read is kept and later ones are only
            // logged, so only the kept row is matched or deleted by handleContacts.
            if (map.containsKey(uid)) {
                logger.logErrorText("UID already known (ContactId: " + id + ")");
                continue;
            }
            map.put(uid, new Pair<>(id, hashCode));

        }
        // Closed after the loop; both early returns above happen before a cursor exists.
        cur.close();

        logger.logInfo("knownContacts[" + map.size() + "]");

        return map;
    }

    private ArrayList<ContentProviderOperation> getBatchForDeleteAllContacts() {
        // Builds one delete per raw contact found in the known map. performSync applies the whole
        // list as a single batch.
        logger.logInfo("getBatchForDeleteAllContacts()");

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        // Works from the same known map, so a query failure leads to an empty list and nothing is
        // deleted.
        HashMap<String, Pair<Integer, Integer>> knownContacts = loadKnownContacts();

        for (Pair<Integer, Integer> knownContact : knownContacts.values()) {
            // Duplicate uids were dropped by loadKnownContacts, so only one raw contact per uid
            // gets a delete here.
            if (knownContact.first != null)
                ops.add(getDeleteContactOperation(knownContact.first));
        }

        return ops;
    }

    /**
     * Returns null both on success and on a deliberate skip; only real failures give an AppError.
     * A skip on API level below 5 or on missing permissions returns before any field is set or any
     * network call is made.
     */
    @Override
    protected AppError performSync() {

        // Requires API level 5
        if (accountHelper.getApiLevel() < 5) {
            logger.logWarning("Sync stopped, API Level < 5");
            return null;
        }

        // WRITE_CONTACTS is checked only from Android M on, while READ_CONTACTS is required on
        // every version.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) != android.content.pm.PackageManager.PERMISSION_GRANTED) ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            logger.logInfo("Skipping sync, no permission; readContacts[" + (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == android.content.pm.PackageManager.PERMISSION_GRANTED) + "], writeContacts[" + (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CONTACTS) == android.content.pm.PackageManager.PERMISSION_GRANTED) + "]");
            return null;
        }

        // Put together the base URLs
        rawContactsUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME,
                        accountHelper.getAccountName())
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE,
                        context.getPackageName())
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();

        // Both URIs carry the account name, the account type (the package name) and
        // caller_is_syncadapter=true, so queries and deletes stay within this account.
        dataUri = ContactsContract.Data.CONTENT_URI.buildUpon()
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME,
                        accountHelper.getAccountName())
                .appendQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE,
                        context.getPackageName())
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();

        // Get simple vars
        int cachedSyncSum = accountHelper.getLastContactsSync();
        // The sync sum and offset from the last run select the page to fetch; an offset of 0 means
        // a fresh pass for that sum.
        int cachedOffset = accountHelper.getNextContactsOffset();

        // Get all new contacts offset-wise
        GsonContacts contacts = connection.getContacts(cachedSyncSum,
                cachedOffset);
        // Checked right after the blocking fetch so a cancel does not process a page that has
        // already arrived.
        if (cancelled) return null;

        // Handle login errors
        if (EsConnection.getLoginError() != null) {
            // A login error is checked before the response itself, so it takes priority over a
            // null or failed response.
            return EsConnection.getLoginError();
        }

        // Make sure the syncTs wasn't too old and we got potentially new contacts
        if (contacts == null) {
            // The checks run in order, and only the first match returns: null response, bad
            // status, no contact array, then an empty page with an unchanged sum.
            return new AppError(AppError.ErrorType.RESPONSE_NULL);
        } else if (!contacts.statusOkay()) {
            return new AppError(AppError.ErrorType.STATUS_NOT_OKAY,
                    "Status not okay, was " + contacts.status);
        } else if (contacts.contacts == null) {
            // A null array is not an error; the sync ends with no state changed.
            logger.logInfo("No contacts");
            return null;
        } else if (contacts.contacts.length == 0 && contacts.syncTs == cachedSyncSum) {
            // An empty page with the same sum means the server has nothing new, so nothing is
            // stored and nothing is rescheduled.
            logger.logInfo("No new contacts");
            return null;
        } else // Delete and restart if the sums don't match
            if (cachedSyncSum > 0 && contacts.gbCtSize < accountHelper.getLastContactsCount()) {
                // Reached only after an earlier sync (sum above 0) and when the server count is
                // below the stored count. Example: stored count 120, server reports 118, so every
                // contact is deleted.
                logger.logInfo("Contact count mismatch, deleting and reloading all");
                // Restart sync with deleting everything
                accountHelper.setLastContactsSync(0);
                // Sum, offset and count all go back to 0, so the next run fetches from the start
                // and skips this mismatch check, since it needs a sum above 0.
                accountHelper.setNextContactsOffset(0);
                accountHelper.setLastContactsCount(0);
                // The next run reloads everything; this run only applies the deletes and returns
                // their result.
                rescheduleSync = true;
                return applyBatch(getBatchForDeleteAllContacts());
            }

        // No errors so far, handle contacts inserting/updating
        hasNewData = handleContacts(contacts.contacts) > 0;
        // A cancel during handleContacts returns before the offset or sum is saved, so the next
        // run fetches the same page again.
        if (cancelled) return null;

        // Reschedule or save values
        if (contacts.contacts.length == resources.getInteger(R.integer.contacts_request_size)) {
            // A page of exactly the configured size counts as possibly not the last. Example: with
            // a size of 50 and offset 100, a full page sets the next offset to 150 and asks for a
            // reschedule.
            logger.logInfo("More contacts to get");
            accountHelper.setNextContactsOffset(cachedOffset + contacts.contacts.length);
            rescheduleSync = true;
        } else if (contacts.syncTs != cachedSyncSum) {
            // The stored count is what the mismatch check above compares against on the next run.
            accountHelper.setLastContactsSync(contacts.syncTs);
            accountHelper.setNextContactsOffset(0);
            accountHelper.setLastContactsCount(contacts.gbCtSize);
        }

        // The result of handleContacts' batches is not returned; failures there do not turn this
        // sync into an error.
        return null;
    }

}
