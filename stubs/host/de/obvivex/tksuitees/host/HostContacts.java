// Stand-in for the part of Android that Robolectric lacks: the contacts provider
// (authority com.android.contacts). Only what the app uses: raw_contacts (query, insert, delete,
// limited to the account named by the account_name/account_type query parameters), data (insert,
// query) and phone_lookup/<number> (display name from the StructuredName row, photo thumbnail URI,
// contact _id; a raw contact stands for its contact). In-memory SQLite, one database per install().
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
import android.telephony.PhoneNumberUtils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name, account_type,"
                + " sourceid, sync1, sync2, sync3, sync4)");
        StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " raw_contact_id INTEGER, mimetype, data_sync1, data_sync2, data_sync3, data_sync4");
        for (int i = 1; i <= 15; i++)
            data.append(", data").append(i);
        db.execSQL(data.append(")").toString());
        return true;
    }

    /** selection AND the account of the URI's account_name/account_type parameters, if given. */
    private static String where(Uri uri, String selection, List<String> args, boolean dataRows) {
        String name = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
        String type = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
        String where = selection == null || selection.isEmpty() ? "1" : "(" + selection + ")";
        if (name != null && type != null) {
            where += !dataRows ? " AND account_name=? AND account_type=?"
                    : " AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE account_name=? AND account_type=?)";
            args.add(name);
            args.add(type);
        }
        return where;
    }

    private static List<String> args(String[] selectionArgs) {
        return selectionArgs == null ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(selectionArgs));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> args = args(selectionArgs);
        switch (MATCHER.match(uri)) {
            case RAW_CONTACT:
                args.add(0, uri.getLastPathSegment());
                selection = "_id=?" + (selection == null || selection.isEmpty() ? "" : " AND (" + selection + ")");
                // fall through
            case RAW_CONTACTS:
                return db.query("raw_contacts", projection, where(uri, selection, args, false),
                        args.toArray(new String[0]), null, null, sortOrder);
            case DATA:
                return db.query("data", projection, where(uri, selection, args, true),
                        args.toArray(new String[0]), null, null, sortOrder);
            case PHONE_LOOKUP:
                return phoneLookup(uri.getLastPathSegment(), projection);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private Cursor phoneLookup(String number, String[] projection) {
        if (projection == null)
            projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, ContactsContract.PhoneLookup._ID};
        MatrixCursor result = new MatrixCursor(projection);
        Cursor phones = db.rawQuery("SELECT raw_contact_id, data1 FROM data WHERE mimetype=?",
                new String[]{Phone.CONTENT_ITEM_TYPE});
        long id = -1;
        while (id < 0 && phones.moveToNext())
            if (phones.getString(1) != null && PhoneNumberUtils.compare(number, phones.getString(1)))
                id = phones.getLong(0);
        phones.close();
        if (id < 0)
            return result;
        String name = null;
        Cursor c = db.rawQuery("SELECT data2, data3 FROM data WHERE raw_contact_id=? AND mimetype=?",
                new String[]{String.valueOf(id), StructuredName.CONTENT_ITEM_TYPE});
        if (c.moveToFirst()) {
            String given = c.isNull(0) ? "" : c.getString(0);
            String family = c.isNull(1) ? "" : c.getString(1);
            name = (given + " " + family).trim();
        }
        c.close();
        String thumb = photo(id) == null ? null
                : ContactsContract.Contacts.CONTENT_URI + "/" + id + "/" + ContactsContract.Contacts.Photo.CONTENT_DIRECTORY;
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            if (ContactsContract.PhoneLookup.DISPLAY_NAME.equals(projection[i]))
                row[i] = name;
            else if (ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI.equals(projection[i]))
                row[i] = thumb;
            else if (ContactsContract.PhoneLookup._ID.equals(projection[i]))
                row[i] = id;
        }
        result.addRow(row);
        return result;
    }

    private byte[] photo(long rawContactId) {
        Cursor c = db.rawQuery("SELECT data15 FROM data WHERE raw_contact_id=? AND mimetype=? AND data15 NOT NULL",
                new String[]{String.valueOf(rawContactId), Photo.CONTENT_ITEM_TYPE});
        byte[] bytes = c.moveToFirst() ? c.getBlob(0) : null;
        c.close();
        return bytes;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                String name = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_NAME);
                String type = uri.getQueryParameter(ContactsContract.RawContacts.ACCOUNT_TYPE);
                if (name != null && !v.containsKey(ContactsContract.RawContacts.ACCOUNT_NAME))
                    v.put(ContactsContract.RawContacts.ACCOUNT_NAME, name);
                if (type != null && !v.containsKey(ContactsContract.RawContacts.ACCOUNT_TYPE))
                    v.put(ContactsContract.RawContacts.ACCOUNT_TYPE, type);
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,
                        db.insertOrThrow("raw_contacts", null, v));
            case DATA:
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, v));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Deletes raw contacts (with their data rows) outright, as for a sync adapter caller. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != RAW_CONTACTS)
            throw new IllegalArgumentException("Unknown URI " + uri);
        List<String> args = args(selectionArgs);
        String where = where(uri, selection, args, false);
        String[] whereArgs = args.toArray(new String[0]);
        db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + where + ")", whereArgs);
        return db.delete("raw_contacts", where, whereArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new IllegalArgumentException("Not supported by this stand-in: update " + uri);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Serves contacts/<id>/photo: the photo bytes of that contact's raw contact. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        byte[] bytes = MATCHER.match(uri) == PHOTO ? photo(Long.parseLong(uri.getPathSegments().get(1))) : null;
        if (bytes == null)
            throw new FileNotFoundException(uri.toString());
        try {
            File file = File.createTempFile("photo", ".img", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }
}
