/*
 * Brings one account's local diversions in line with the server. When a switch triggered the sync,
 * it first sends the new state; it then always fetches the full list and compares each entry's
 * hashCode with the hash stored for its objectId. Unchanged entries are skipped, changed ones
 * updated, new ones inserted, and local ones the server no longer lists deleted, all gathered into
 * one batch that is applied at the end.
 */
package de.obvivex.tksuitees.diversions;

import android.content.ContentProviderOperation;
import android.content.Context;

import de.obvivex.tksuitees.es_connection.EsConnection;
import de.obvivex.tksuitees.es_connection.gson.GsonDiversions;
import de.obvivex.tksuitees.es_connection.gson.GsonStatus;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;
import de.obvivex.tksuitees.misc.BaseSyncAdapter.SyncReason;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sync adapter for diversions.
 * @see DiversionsSyncService
 */
class DiversionsSyncAdapter extends BaseSyncAdapter {

    DiversionsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, "de.obvivex.tksuitees.providers.diversions", autoInitialize);
        logger.logDebug("DiversionsSyncAdapter(" + context + ", " + autoInitialize + ")");
    }

    @Override
    protected AppError performSync() {
        // A failed switch is only logged; the sync goes on, so the refetched list shows the state
        // the server actually has.
        if (syncReason == SyncReason.SWITCH) {
            String objectId = extras.getString("key_switch_id");
            boolean newState = extras.getBoolean("key_switch_active");
            GsonStatus response = connection.switchDiversion(objectId, newState);
            if (response == null) {
                logger.logErrorText("Switching diversion response null");
            } else if (!response.statusOkay()) {
                logger.logErrorText("Switching diversion status not okay, was " + response.status);
            }
        }

        GsonDiversions gsonDiversions = connection.getDiversions();
        // Cancellation is checked after the network call and returns null without writing
        // anything.
        if (cancelled) {
            return null;
        } else if (EsConnection.getLoginError() != null) {
            return EsConnection.getLoginError();
        } else if (gsonDiversions == null) {
            return new AppError(AppError.ErrorType.RESPONSE_NULL);
        } else if (!gsonDiversions.statusOkay()) {
            return new AppError(AppError.ErrorType.STATUS_NOT_OKAY, "Status not okay, was " + gsonDiversions.status);
        }

        // Maps each stored objectId to its stored hash; matched entries are removed below, so
        // whatever is left at the end are the rows to delete.
        HashMap<String, Integer> localDiversions = queryHashes(DiversionsContentProvider.CONTENT_URI, "objectId");
        if (localDiversions == null) {
            return new AppError(AppError.ErrorType.DB_QUERY, "Error querying known diversions");
        }

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        if (gsonDiversions.data == null) {
            logger.logInfo("No diversions");
        } else {
            for (GsonDiversions.Diversion diversion : gsonDiversions.data) {
                if (cancelled) {
                    return null;
                }

                if (diversion == null) {
                    logger.logWarning("Skipping empty diversion");
                    continue;
                }

                ContentProviderOperation.Builder builder;

                if (localDiversions.containsKey(diversion.objectId)) {
                    int hash = localDiversions.get(diversion.objectId);
                    localDiversions.remove(diversion.objectId);

                    // Equal hashes mean no change: a stored 123 against a server entry that hashes
                    // to 123 counts as skipped and writes nothing.
                    if (hash == diversion.hashCode()) {
                        syncStats.numSkippedEntries++;
                        continue;
                    }

                    logger.logDebug("Adding update for " + diversion.objectId);
                    builder = ContentProviderOperation.newUpdate(DiversionsContentProvider.CONTENT_URI);
                    // account_id is part of the selection, so a row with the same objectId under
                    // another account stays untouched.
                    builder.withSelection("objectId=? AND account_id=?", new String[]{diversion.objectId, String.valueOf(accountId)});
                    syncStats.numUpdates++;
                } else {
                    logger.logDebug("Adding insert for " + diversion.objectId);
                    builder = ContentProviderOperation.newInsert(DiversionsContentProvider.CONTENT_URI);
                    // objectId and account_id are written only on insert; updates keep the values
                    // already stored.
                    builder.withValue("objectId", diversion.objectId);
                    builder.withValue("account_id", accountId);
                    syncStats.numInserts++;
                }

                builder.withValue("active", diversion.active);
                builder.withValue("mode", diversion.mode);
                builder.withValue("source", diversion.source);
                builder.withValue("sourceCallGroupName", diversion.sourceCallGroupName);
                builder.withValue("sourceExtension", diversion.sourceExtension);
                builder.withValue("sourceUserUUID", diversion.sourceUserUUID);
                builder.withValue("target", diversion.target);
                builder.withValue("targetCallGroupName", diversion.targetCallGroupName);
                builder.withValue("targetExtension", diversion.targetExtension);
                builder.withValue("targetType", diversion.targetType);
                builder.withValue("targetUserUUID", diversion.targetUserUUID);
                builder.withValue("targetDescription", diversion.targetDescription);
                builder.withValue("targetContactId", diversion.targetContactId);
                builder.withValue("targetContactName", diversion.targetContactName);
                // The stored hash is what the next sync compares against to skip unchanged
                // entries.
                builder.withValue("hash", diversion.hashCode());

                batch.add(builder.build());
            }
        }

        if (!localDiversions.isEmpty()) {
            // local diversions not returned by the server get deleted
            for (String objectId : localDiversions.keySet()) {
                logger.logDebug("Adding delete for " + objectId);
                ContentProviderOperation builder = ContentProviderOperation.newDelete(DiversionsContentProvider.CONTENT_URI)
                        .withSelection("objectId=? AND account_id=?", new String[]{objectId, String.valueOf(accountId)})
                        .build();
                batch.add(builder);
                syncStats.numDeletes++;
            }
        }

        if (cancelled) {
            return null;
        }

        // hasNewData is true only when at least one insert, update or delete is queued.
        hasNewData = batch.size() > 0;
        return applyBatch(batch);
    }
}
