/*
 * Runs syncs tied to one account. onPerformSync holds a lock so this adapter runs one sync at a
 * time. It then resets the per-sync fields, broadcasts a start status and calls the subclass's
 * performSync. Afterwards it maps the returned AppError onto the SyncResult and a finished or
 * error broadcast. Subclasses read the fields it sets (provider client, account id, selection
 * args, connection), use queryHashes and applyBatch as helpers, and can set dataCounter,
 * hasNewData or rescheduleSync to change the final broadcast or queue a follow-up sync five
 * seconds later.
 */
package de.obvivex.tksuitees.misc;

import android.accounts.Account;
import android.annotation.SuppressLint;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStats;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;

import de.obvivex.tksuitees.accounts.AccountStore;
import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.es_connection.EsConnection;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.log.Logger;
import io.fabric.sdk.android.Fabric;

public abstract class BaseSyncAdapter extends AbstractThreadedSyncAdapter {

    /**
     * Authorities served by the app's sync adapters: the app's own providers plus the system
     * contacts authority.
     */
    public static final String[] providerAuthorities = {
            "de.obvivex.tksuitees.providers.users", "de.obvivex.tksuitees.providers.numberbundle",
            "de.obvivex.tksuitees.providers.connections", "de.obvivex.tksuitees.providers.profiles",
            "de.obvivex.tksuitees.providers.diversions", "com.android.contacts",
            "de.obvivex.tksuitees.providers.remotecredentials", "de.obvivex.tksuitees.providers.multifunctions",
            "de.obvivex.tksuitees.providers.voiceboxes", "de.obvivex.tksuitees.providers.pushregistration"
    };

    protected final Logger logger;

    protected final Context context;
    protected final Resources resources;

    /**
     * Private monitor for onPerformSync, so a second sync call on this instance waits until the
     * running one has finished.
     */
    private final Object lock = new Object();

    @SuppressLint("StaticFieldLeak")
    protected AccountStore accountHelper;
    protected EsConnection connection;
    /**
     * Set by onSyncCanceled and cleared at the start of each sync; onPerformSync turns it into
     * SYNC_CANCELED only when performSync returned no error.
     */
    protected boolean cancelled;

    // Objects gets reset with every onPerformSync
    protected ContentProviderClient providerClient;
    protected SyncStats syncStats;
    protected String authority;
    protected int accountId;
    protected SyncReason syncReason;
    protected String[] selectionArgs;

    /**
     * Both are reset at the start of each sync and read only at its end: the finished broadcast
     * reports new data when dataCounter is above 0 or hasNewData is true.
     */
    protected int dataCounter;
    protected boolean hasNewData;

    protected Bundle extras;
    /**
     * Kept in a field so onPerformSync can close a cursor that queryHashes or a subclass left
     * open.
     */
    protected Cursor cursor;
    /**
     * When true after a sync without error, a DelayedSyncTask requests this authority again.
     */
    protected boolean rescheduleSync = false;

    protected static final Gson gson = new Gson();

    protected BaseSyncAdapter(Context context, String tag, boolean autoInitialize) {
        super(context, autoInitialize);
        Fabric.with(context, new Crashlytics());
        Fabric.with(context, new Answers());
        // The tag must contain a dot, since the logger name is the part from the last dot on, dot
        // included: "a.b.UserSync" gives ".UserSync". With no dot, lastIndexOf returns -1 and
        // substring throws.
        this.logger = new Logger(context, tag.substring(tag.lastIndexOf(".")));
        // Keeps the application context, which lives as long as the process, rather than the
        // context passed in.
        this.context = context.getApplicationContext();
        this.resources = this.context.getResources();
    }

    /**
     * Maps each row's id column to its hash column for the current account, using the
     * selectionArgs set by onPerformSync, so it only works during a sync. If an id appears twice
     * the later row wins. A null cursor gives an empty map, but a RemoteException gives null, so
     * callers must tell the two apart.
     */
    protected HashMap<String, Integer> queryHashes(Uri uri, String idColumn) {
        HashMap<String, Integer> hashMap = new HashMap<>();
        try {
            cursor = providerClient.query(uri, new String[] {idColumn, "hash"},
                    "account_id=?", selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    hashMap.put(cursor.getString(0), cursor.getInt(1));
                }
                cursor.close();
            }
        } catch (RemoteException e) {
            logger.logError("Error querying " + uri.getLastPathSegment(), e);
            hashMap = null;
        }
        return hashMap;
    }

    @Override
    public void onSyncCanceled(Thread thread) {
        logger.logWarning("onSyncCanceled(" + authority + ", " + thread + ")");
        cancelled = true;
        super.onSyncCanceled(thread);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // Synchronized, so only one sync is running at a time
        synchronized (lock) {
            final AccountStore store = new AccountStore(context, account);
            logger.logInfo("onPerformSync(" + store + ", " + extras + ", " + authority + ", " + provider + ", " + syncResult + ")");
            // Looper.prepare throws if the thread already has a Looper, so it is called only when
            // this sync thread has none.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            Intent intent = new Intent("KEY_SYNC_STATUS");
            intent.putExtra("KEY_AUTHORITY", authority);
            intent.putExtra("KEY_STATUS", "KEY_START");
            logger.logDebug("Sending broadcast: " + intent);
            context.sendBroadcast(intent);

            // The reason arrives as an int index into SyncReason.values(), e.g. 1 means INITIAL,
            // and a value outside 0 to 11 would throw. Without this extra the sync counts as
            // AUTOMATIC.
            syncReason = extras.containsKey("KEY_SYNC_REASON") ? SyncReason.values()[extras.getInt("KEY_SYNC_REASON")] : SyncReason.AUTOMATIC;

            // Initialize member variables
            this.extras = extras;
            cancelled = false;
            accountHelper = store;
            accountId = accountHelper.getId();
            selectionArgs = new String[] {String.valueOf(accountId)};
            // Initial and remote-credential syncs ask EsConnection for a local connection.
            boolean useLocal = syncReason == SyncReason.INITIAL || syncReason == SyncReason.REMOTE_CREDENTIALS;
            connection = EsConnection.getInstance(accountHelper, useLocal);
            providerClient = provider;
            syncStats = syncResult.stats;
            // clear() resets the counters of the same stats object fetched just above, so
            // syncStats stays the live object.
            syncResult.clear();
            dataCounter = 0;
            hasNewData = false;
            rescheduleSync = false;
            this.authority = authority;

            logger.logVerbose("performSync()");
            AppError error;

            // Authority should check remote credentials, if remote credentials were updated
            if (syncReason == SyncReason.REMOTE_CREDENTIALS && !authority.equals("de.obvivex.tksuitees.providers.remotecredentials")) {
                error = new AppError(AppError.ErrorType.REMOTE_CREDENTIALS_INVALID);
            } else {
                error = performSync();
            }

            // Closes anything left in the shared cursor field, whatever performSync did with it.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            // Sync was canceled
            if (cancelled && error == null) {
                error = new AppError(AppError.ErrorType.SYNC_CANCELED, this.authority);
            }

            intent = new Intent("KEY_SYNC_STATUS");
            intent.putExtra("KEY_AUTHORITY", this.authority);
            if (error == null) {
                intent.putExtra("KEY_STATUS", "KEY_FINISHED");
                // Report whether new data was synced
                intent.putExtra("KEY_NEW_DATA", dataCounter > 0 || hasNewData);
                intent.putExtra("KEY_DATA_COUNTER", dataCounter);

                logger.logInfo("amRescheduleSync[" + rescheduleSync + "]");
                if (rescheduleSync) {
                    // Request another sync of this authority after a delay
                    new DelayedSyncTask().execute(context, this.authority);
                }
            } else {
                // Hard errors set databaseError, while the default case sets numIoExceptions to 1,
                // which the sync framework treats as a soft error it may retry with backoff; a
                // cancel sets neither. The broadcast carries the AppError in every error case.
                switch (error.errorType) {
                    case SYNC_CANCELED:
                        break;

                    case PBX_REMOTE_SWITCH_OFF:
                    case PBX_REMOTE_TUNNEL_INACTIVE:
                    case AUTHENTICATION_REMOTE:
                    case AUTHENTICATION:
                    case REMOTE_CREDENTIALS_INVALID:
                    case REMOTE_UNKNOWN:
                        syncResult.databaseError = true;
                        logger.logWarning(error.errorType.name() + ": Hard error");
                        break;

                    default:
                        syncStats.numIoExceptions = 1;
                        logger.logWarning(error.errorType.name() + ": Soft error");
                        break;
                }
                intent.putExtra("KEY_STATUS", "KEY_ERROR");
                intent.putExtra("KEY_ERROR", error);
            }
            if (error == null) {
                logger.logInfo("onPerformSync(" + authority + ") - FINISHED");
            } else {
                logger.logInfo("onPerformSync(" + authority + ") - FINISHED with error[" + error + "]");
            }
            logger.logDebug("Sending broadcast: " + intent.getExtras());
            context.sendBroadcast(intent);
        }
    }

    /**
     * Sends the operations through the provider client: in one call when there are 100 or fewer,
     * otherwise in chunks of 100. Trace for 250: sections = 250/100+1 = 3, covering 0-100, 100-200
     * and 200-250. Chunks run one after another, so if one fails the earlier chunks stay applied.
     * On success the list is cleared for reuse; on failure it is kept and a DB_INSERT AppError
     * marked as notified is returned. A null or empty batch only logs and returns null.
     */
    protected AppError applyBatch(ArrayList<ContentProviderOperation> batch) {
        if (batch != null && !batch.isEmpty()) {
            logger.logDebug("applyBatch(" + batch.size() + ")");
            ContentProviderResult[] contentProviderResultArr;
            ArrayList<ArrayList<ContentProviderOperation>> listBatch = null;
            if (batch.size() > 100) {
                int batchSections = (batch.size() / 100) + 1;
                listBatch = new ArrayList<>();
                for (int section = 0; section < batchSections; section++) {
                    int startIndex = section * 100;
                    int endIndex = startIndex + 100;
                    if (endIndex > batch.size()) {
                        endIndex = batch.size();
                    }
                    listBatch.add(new ArrayList<>(batch.subList(startIndex, endIndex)));
                }
            }
            try {

                if (listBatch == null) {
                    contentProviderResultArr = providerClient.applyBatch(batch);
                    logger.logDebug("Results: " + contentProviderResultArr.length);

                } else {
                    for (ArrayList<ContentProviderOperation> part : listBatch) {
                        contentProviderResultArr = providerClient.applyBatch(part);
                        logger.logDebug("Results: " + contentProviderResultArr.length);
                    }
                }
            } catch(Exception e) {
                AppError error = new AppError(AppError.ErrorType.DB_INSERT, authority, "Error applaying batch/list[" + (listBatch != null ? listBatch.size() : "null") + ", " + batch.size()+"]", e);
                error.setNotified(true);
                logger.logException(error);
                return error;
            }
            batch.clear();
        } else {
            logger.logWarning("applyBatch(), batch was empty");
        }
        return null; // no error
    }

    /**
     * Subclass sync body, run inside the lock with all per-sync fields set; returns null on
     * success or the AppError to report.
     */
    protected abstract AppError performSync();

    /**
     * Order matters: onPerformSync reads the reason by index into values(), so adding or
     * reordering constants changes what the senders' ints mean.
     */
    public enum SyncReason {
        AUTOMATIC,
        INITIAL,
        MANUAL,
        PERIODIC,
        PREFERENCES,
        RESUME,
        SWITCH,
        TEST,
        VOICEBOX,
        UPGRADE,
        PUSH,
        REMOTE_CREDENTIALS
    }

    @SuppressLint("StaticFieldLeak")
    private class DelayedSyncTask extends AsyncTask {
        @Override
        protected Void doInBackground(Object[] params) {
            Context context = (Context) params[0];
            String authority = (String) params[1];
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                new SyncAccountManager(context).requestSync(new String[] {authority}, null);
            }
            return null;
        }
    }
}
