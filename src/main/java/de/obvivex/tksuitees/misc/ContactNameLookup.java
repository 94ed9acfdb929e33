/*
 * Resolves a phone number to the display name of a matching contact through the Android phone
 * lookup provider. The constructor stores the content resolver and the READ_CONTACTS grant, and
 * lookupDisplayName uses both to query the provider.
 */
package de.obvivex.tksuitees.misc;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import de.obvivex.tksuitees.log.Logger;

public final class ContactNameLookup {
    static String[] contactPermissions = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};

    private final Logger logger;
    private ContentResolver contentResolver;
    private Context context;
    private boolean hasContactPermission;

    public ContactNameLookup(Context context) {
        this.logger = new Logger(context, "PhonebookOps");
        this.logger.logDebug("PhonebookOps(" + context + ")");
        this.context = context;
        this.contentResolver = this.context.getContentResolver();
        // The grant is read once here, and lookupDisplayName relies on this stored flag without
        // checking it again.
        this.hasContactPermission = (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED);
    }

    public String lookupDisplayName(String phonenumber) {
        this.logger.logVerbose("getContactBitmapFromURI(" + phonenumber + ")");

        if (phonenumber == null || phonenumber.isEmpty())
            return null;
        Cursor cursor = null;
        String result = null;

        if (this.hasContactPermission) {
            try {
                Uri uri = Uri.withAppendedPath(
                        ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(phonenumber.replace("+", "").replace("i", ""))
                );
                cursor = this.contentResolver.query(uri, new String[]{
                        ContactsContract.PhoneLookup.DISPLAY_NAME
                }, null, null, null);
            } catch (SecurityException e) {
                this.logger.logError("Error accessing phonebook", e);
            }
        }

        // The cursor is null when permission is missing, when the query threw SecurityException,
        // or when the provider returned null.
        if (cursor == null){
            return null;
        }

        // Only the first row's DISPLAY_NAME, column 0 of the projection, is returned; with no
        // match the result stays null.
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        cursor.close();

        return result;
    }
}
