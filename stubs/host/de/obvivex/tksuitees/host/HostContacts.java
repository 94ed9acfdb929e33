// Stand-in for the part of Android that Robolectric lacks: the contacts provider (authority
// com.android.contacts), only as the app uses it: raw_contacts (query, insert, delete, within the
// account of the account_name/account_type query parameters; a delete removes the data rows too,
// as for a sync adapter), data (insert, query) and phone_lookup/<number> (DISPLAY_NAME from the
// StructuredName row, PHOTO_THUMBNAIL_URI served by openFile, _ID; a raw contact is its own
// contact). In-memory SQLite, a fresh one per install().
package de.obvivex.tksuitees.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;

public class HostContacts extends ContentProvider {
    private static final int RAW_CONTACTS = 1, RAW_CONTACT = 2, DATA = 3, PHONE_LOOKUP = 4, PHOTO = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", PHOTO);
    }

    private SQLiteDatabase db;

    /** Registers a fresh, empty contacts provider for com.android.contacts and returns it. */
    public static HostContacts install() {
        return Robolectric.buildContentProvider(HostContacts.class).create(ContactsContract.AUTHORITY).get();
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        // Only these columns exist, so a projection or selection that names another raw contact
        // column, such as deleted or dirty, fails here; Android's provider has them.
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name, account_type,"
                + " sourceid, sync1, sync2, sync3, sync4)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype,"
                + " data1, data2, data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13,"
                + " data14, data15, data_sync1, data_sync2, data_sync3, data_sync4)");
        return true;
    }

    /** selection AND the account of the URI's account_name/account_type parameters, if given. */
    private static String where(Uri uri, String selection, List<String> args, boolean dataRows) {
        String name = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
        String type = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
        String where = selection == null || selection.isEmpty() ? "1" : "(" + selection + ")";
        if (name == null || type == null)
            return where;
        args.add(name);
        args.add(type);
        return where + (dataRows ? " AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE" : " AND (")
                + " account_name=? AND account_type=?)";
    }

    private static List<String> list(String[] args) {
        return args == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(args));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = list(selectionArgs);
        int match = MATCHER.match(uri);
        if (match == RAW_CONTACT) {
            selection = "_id=" + ContentUris.parseId(uri) + (selection == null ? "" : " AND (" + selection + ")");
            match = RAW_CONTACTS;
        }
        if (match == RAW_CONTACTS || match == DATA) {
            String where = where(uri, selection, args, match == DATA);
            return db.query(match == DATA ? "data" : "raw_contacts", projection, where, args.toArray(new String[0]),
                    null, null, sortOrder);
        }
        if (match != PHONE_LOOKUP)
            throw new IllegalArgumentException("Unknown URI " + uri);
        if (projection == null)
            projection = new String[]{PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_THUMBNAIL_URI, PhoneLookup._ID};
        MatrixCursor result = new MatrixCursor(projection);
        long id = -1;
        try (Cursor phones = db.rawQuery("SELECT raw_contact_id, data1 FROM data WHERE mimetype=? AND data1 NOT NULL",
                new String[]{Phone.CONTENT_ITEM_TYPE})) {
            // The loop stops at the first number that matches, so at most one row comes back;
            // Android's provider returns a row for each matching contact.
            while (id < 0 && phones.moveToNext())
                if (PhoneNumberUtils.compare(uri.getLastPathSegment(), phones.getString(1)))
                    id = phones.getLong(0);
        }
        if (id < 0)
            return result;
        String name = null;
        // The name joins only the given name (data2) and the family name (data3), so 'Ana' and
        // null give 'Ana'; Android's provider builds it from the whole structured name.
        try (Cursor c = db.rawQuery("SELECT trim(ifnull(data2, '') || ' ' || ifnull(data3, '')) FROM data"
                + " WHERE raw_contact_id=? AND mimetype=?", new String[]{String.valueOf(id), StructuredName.CONTENT_ITEM_TYPE})) {
            if (c.moveToFirst())
                name = c.getString(0);
        }
        String thumb = photo(id) == null ? null : ContactsContract.Contacts.CONTENT_URI + "/" + id + "/photo";
        List<Object> row = new ArrayList<>();
        for (String column : projection)
            row.add(PhoneLookup.DISPLAY_NAME.equals(column) ? name : PhoneLookup.PHOTO_THUMBNAIL_URI.equals(column)
                    ? thumb : PhoneLookup._ID.equals(column) ? (Object) id : null);
        result.addRow(row);
        return result;
    }

    private byte[] photo(long rawContactId) {
        try (Cursor c = db.rawQuery("SELECT data15 FROM data WHERE raw_contact_id=? AND mimetype=? AND data15 NOT NULL",
                new String[]{String.valueOf(rawContactId), Photo.CONTENT_ITEM_TYPE})) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int match = MATCHER.match(uri);
        if (match == RAW_CONTACTS) {
            for (String key : new String[]{ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE})
                if (!row.containsKey(key) && uri.getQueryParameter(key) != null)
                    row.put(key, uri.getQueryParameter(key));
            return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, row));
        }
        if (match == DATA)
            return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, row));
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != RAW_CONTACTS)
            throw new IllegalArgumentException("Unknown URI " + uri);
        List<String> args = list(selectionArgs);
        String where = where(uri, selection, args, false);
        String[] whereArgs = args.toArray(new String[0]);
        // Rows are always removed outright; Android's provider only marks raw contacts as deleted
        // unless the URI carries caller_is_syncadapter=true.
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where + ")", whereArgs);
        return db.delete("raw_contacts", where, whereArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Not in this stand-in: update " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // There is no MIME type for any URI, unlike Android's provider.
        return null;
    }

    /** contacts/<id>/photo: the photo bytes of that contact. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] bytes = MATCHER.match(uri) == PHOTO ? photo(Long.parseLong(uri.getPathSegments().get(1))) : null;
        if (bytes == null)
            throw new FileNotFoundException(uri.toString());
        try {
            File file = File.createTempFile("photo", null, getContext().getCacheDir());
            Files.write(file.toPath(), bytes);
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }
}
