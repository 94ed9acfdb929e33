/*
 * Mirrors the server's number bundles into the local provider. performSync fetches the list, then
 * checks cancellation, login error, a null response and the status. It then loads a map of known
 * objectId values to hashes. Each remote bundle removes its key from that map and becomes a skip,
 * an update or an insert; the keys left over become deletes. All operations go into one batch that
 * is applied at the end, and the sync statistics are counted along the way.
 */
package de.obvivex.tksuitees.number_bundle;

import android.content.ContentProviderOperation;
import android.content.Context;

import de.obvivex.tksuitees.es_connection.EsConnection;
import de.obvivex.tksuitees.es_connection.gson.GsonNumberbundles;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

class NumberBundleSyncAdapter extends BaseSyncAdapter {

    NumberBundleSyncAdapter(Context context, boolean autoInitialize) {
        super(context, "de.obvivex.tksuitees.providers.numberbundle", autoInitialize);
        logger.logDebug("NumberBundleSyncAdapter(" + context + ", " + autoInitialize + ")");
    }

    @Override
    protected AppError performSync() {
        GsonNumberbundles numberbundles = connection.getNumberbundles();
        if (cancelled) return null;

        if (EsConnection.getLoginError() != null) return EsConnection.getLoginError();

        if (numberbundles == null)
            return new AppError(AppError.ErrorType.RESPONSE_NULL);

        if (!numberbundles.statusOkay())
            return new AppError(AppError.ErrorType.STATUS_NOT_OKAY, "Status not okay, was " + numberbundles.status);

        // Maps each local objectId to a hash that is compared with each remote bundle's
        // hashCode(); a null map means the query failed.
        final HashMap<String, Integer> localMap = queryHashes(NumberBundleContentProvider.CONTENT_URI, "objectId");

        if (localMap == null) {
            return new AppError(AppError.ErrorType.DB_QUERY, "Error querying known numberbundles");
        }

        final ArrayList<ContentProviderOperation> updates = new ArrayList<>();

        if (numberbundles.data == null)
            return new AppError(AppError.ErrorType.NO_NUMBERBUNDLES, "No numberbundles");

        for (GsonNumberbundles.Numberbundle numberbundle : numberbundles.data) {
            // Returning here drops the operations built so far, so a cancelled sync writes
            // nothing.
            if (cancelled) return null;
            if (numberbundle != null) {
                final ContentProviderOperation.Builder builder;
                if (localMap.containsKey(numberbundle.objectId)) {
                    final int localHash = localMap.get(numberbundle.objectId);
                    final int remoteHash = numberbundle.hashCode();
                    // Removing the key marks the row as still present remotely, so only rows
                    // missing from the server stay in the map for the delete pass.
                    localMap.remove(numberbundle.objectId);

                    // Example: local hashes {A=10, B=20, C=30} and remote bundles A (10), B (25)
                    // and D give a skip for A, an update for B and an insert for D, and after the
                    // loop a delete for C.
                    if (localHash == remoteHash) {
                        syncStats.numSkippedEntries++;
                        continue;
                    }

                    logger.logDebug("Adding update for " + numberbundle.objectId);

                    builder = ContentProviderOperation.newUpdate(NumberBundleContentProvider.CONTENT_URI);
                    builder.withSelection("objectId=? AND account_id=?", new String[]{numberbundle.objectId, String.valueOf(accountId)});
                    syncStats.numUpdates++;
                } else {
                    logger.logDebug("Adding insert for " + numberbundle.objectId);
                    builder = ContentProviderOperation.newInsert(NumberBundleContentProvider.CONTENT_URI);
                    builder.withValue("objectId", numberbundle.objectId);
                    builder.withValue("account_id", accountId);
                    syncStats.numInserts++;
                }
                // Inserts and updates write the same columns; numberList is stored as text from
                // Arrays.toString, in the form "[x, y]".
                builder.withValue("type", numberbundle.type);
                builder.withValue("numberList", Arrays.toString(numberbundle.numberList));
                builder.withValue("name", numberbundle.name);
                builder.withValue("hash", numberbundle.hashCode());
                updates.add(builder.build());
            } else {
                // A null entry removes no key, so it cannot keep a local row from being deleted.
                logger.logWarning("Skipping empty bundle");
                syncStats.numSkippedEntries++;
            }
        }

        // Leftover = deletes
        if (!localMap.isEmpty()) {
            for (String key : localMap.keySet()) {
                logger.logDebug("Adding delete for " + key);
                updates.add(ContentProviderOperation.newDelete(NumberBundleContentProvider.CONTENT_URI)
                        .withSelection("objectId=? AND account_id=?", new String[]{key, String.valueOf(accountId)}).build());
                syncStats.numDeletes++;
            }
        }

        if (cancelled) return null;

        // True when any insert, update or delete was queued; a run in which every bundle is
        // skipped leaves it false.
        hasNewData = updates.size() > 0;

        return applyBatch(updates);
    }
}
