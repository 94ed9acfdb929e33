/*
 * Backs generic content providers with one SQLite database from DatabaseHelper, using the Uri's
 * last path segment as the table name for query, insert, update and delete. onCreate opens a
 * readable handle. The first write replaces it with a writable one, which later calls keep using.
 * Subclasses only supply the log tag.
 */
package de.obvivex.tksuitees.misc;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;

import java.util.Arrays;

import de.obvivex.tksuitees.database.DatabaseHelper;
import de.obvivex.tksuitees.log.Logger;
import io.fabric.sdk.android.Fabric;

public abstract class DatabaseProvider extends ContentProvider {

    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    private Logger logger;

    public abstract String getLogTag();

    @Override
    public boolean onCreate() {
        Context context = getContext();
        Fabric.with(context, new Crashlytics());
        Fabric.with(context, new Answers());
        logger = new Logger(context, getLogTag());
        logger.logDebug("onCreate()");
        dbHelper = new DatabaseHelper(context);
        // Starts with the readable handle; each write method swaps in the writable one when
        // isReadOnly says so.
        database = dbHelper.getReadableDatabase();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Reports no MIME type for any Uri.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        logger.logQuery(uri, projection, selection, selectionArgs, sortOrder);
        return database.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        logger.logDebug("insert(" + uri + ", " + values + ")");
        if (database.isReadOnly()) {
            database = dbHelper.getWritableDatabase();
        }
        long id = database.insert(uri.getLastPathSegment(), null, values);
        // Appends the new row id, so .../users with id 5 becomes .../users/5.
        // SQLiteDatabase.insert returns -1 on failure, and that then becomes the last segment.
        return uri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        logger.logDebug("delete(" + uri + ", " + selection + ", " + (selectionArgs != null ? Arrays.toString(selectionArgs) : "null") + ")");
        if (database.isReadOnly()) {
            database = dbHelper.getWritableDatabase();
        }
        return database.delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        logger.logDebug("update(" + uri + ", " + values + ", " + selection + ", " + (selectionArgs != null ? Arrays.toString(selectionArgs) : "null") + ")");
        if (database.isReadOnly()) {
            database = dbHelper.getWritableDatabase();
        }
        return database.update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }
}
