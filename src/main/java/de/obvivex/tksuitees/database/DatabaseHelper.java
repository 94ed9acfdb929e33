package de.obvivex.tksuitees.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local database that the providers, the account manager and the database screen share.
 * Every table keeps rows of all accounts apart by account_id and stores the server object's hash.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "data.db";
    private static final int DATABASE_VERSION = 1;

    private static final String[] TABLES = {
            "users", "numberbundle", "connections", "profiles", "diversions", "multifunctions", "voiceboxes"
    };

    // Each instance opens its own connection to the same file
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS users (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, hash INTEGER, "
                + "objectId TEXT, fullName TEXT, extension INTEGER, uuid TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS numberbundle (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, hash INTEGER, "
                + "objectId TEXT, type TEXT, numberList TEXT, name TEXT)");
        // Fax and legacy voice rows are inserted without show, so the default keeps them in the
        // calls list; grouping sets 0 on the rows it folds into a group.
        db.execSQL("CREATE TABLE IF NOT EXISTS connections (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, hash INTEGER, "
                + "uuid TEXT, voiceid TEXT, start INTEGER, callDirection INTEGER, duration INTEGER, extension TEXT, "
                + "filename TEXT, lineId TEXT, lineNo TEXT, mailbox TEXT, peerNo TEXT, pName TEXT, pickupNumber TEXT, "
                + "pickupName TEXT, show INTEGER DEFAULT 1, seen INTEGER DEFAULT 0, groupLabel TEXT, groupedCalls TEXT, "
                + "groupedCallsIds TEXT, caller TEXT, callerid TEXT, date TEXT, faxbox TEXT, faxid TEXT, line TEXT, "
                + "pages INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, hash INTEGER, "
                + "objectId TEXT, name TEXT, active INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS diversions (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, hash INTEGER, "
                + "objectId TEXT, active INTEGER, mode INTEGER, source TEXT, sourceCallGroupName TEXT, "
                + "sourceExtension INTEGER, sourceUserUUID TEXT, target TEXT, targetCallGroupName TEXT, "
                + "targetExtension INTEGER, targetType INTEGER, targetUserUUID TEXT, targetDescription TEXT, "
                + "targetContactId TEXT, targetContactName TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS multifunctions (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, hash INTEGER, "
                + "id TEXT, name TEXT, state INTEGER, favorite INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS voiceboxes (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER, hash INTEGER, "
                + "id TEXT, description TEXT, fillLevel INTEGER, limitcount INTEGER, limitperrecord INTEGER, "
                + "limitsize INTEGER, vb_index INTEGER)");
    }

    // All tables only mirror the PBX, so they are dropped and filled again by the next syncs
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
