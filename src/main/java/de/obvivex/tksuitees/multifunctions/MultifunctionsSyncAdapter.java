package de.obvivex.tksuitees.multifunctions;

import android.content.ContentProviderOperation;
import android.content.Context;

import de.obvivex.tksuitees.es_connection.EsConnection;
import de.obvivex.tksuitees.es_connection.gson.GsonMultifunctions;
import de.obvivex.tksuitees.es_connection.gson.GsonStatus;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mirrors the server's multifunctions for the current account: new ids are inserted, changed ones
 * updated, and ids missing from the response deleted.
 */
class MultifunctionsSyncAdapter extends BaseSyncAdapter {
    MultifunctionsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, "de.obvivex.tksuitees.providers.multifunctions", autoInitialize);
        logger.logDebug("MultifunctionsSyncAdapter(" + context + ", " + autoInitialize + ")");
    }

    @Override
    protected AppError performSync() {

        // Returns null, the same as a cancelled sync, rather than an AppError.
        if(accountHelper.getApiLevel() < 6) {
            logger.logWarning("Sync stopped, API Level < 6");
            return null;
        }

        // If sync reason is switch, then switch the multifunction before requesting new ones
        if(syncReason == SyncReason.SWITCH) {
            final String id = extras.getString("key_switch_id");
            // getBoolean gives false when the key is absent, so a missing extra requests switching
            // off.
            final boolean active = extras.getBoolean("key_switch_active");
            final GsonStatus switchResult = connection.switchMultifunction(id, active);
            // Switch failures are only logged, and the list is fetched anyway so stored rows
            // follow the server.
            if(switchResult != null) {
                if(!switchResult.statusOkay()) {
                    logger.logErrorText("Switching multifunction status not okay, was " + switchResult.status);
                }
            } else {
                logger.logErrorText("Switching multifunction response null");
            }
        }

        // Request new multifunctions
        final GsonMultifunctions result = connection.getMultifunctions();

        // Has someone requested to stop?
        if (this.cancelled) {
            // Nothing has been written yet, so cancelling here leaves the table unchanged.
            return null;
        }

        // Login error?
        if (EsConnection.getLoginError() != null) {
            return EsConnection.getLoginError();
        }

        // Response is null?
        if (result == null) {
            return new AppError(AppError.ErrorType.RESPONSE_NULL);
        } else if (!result.statusOkay()) {
            return new AppError(AppError.ErrorType.STATUS_NOT_OKAY, "Status not okay, was " + result.status);
        }

        // Load previously saved multifunctions data
        HashMap<String, Integer> dbValues = queryHashes(MultifunctionsContentProvider.contentUri, "id");
        // Maps stored id to hash. Ids still left after the loop are the ones deleted.
        if (dbValues == null) {
            return new AppError(AppError.ErrorType.DB_QUERY, "Error querying known multifunctions");
        }

        // Build operations list to apply them later together
        final ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ContentProviderOperation.Builder builder;

        // A null list counts as empty, so every stored row of this account is deleted below.
        if (result.data == null) {
            logger.logInfo("No multifunctions");
        } else {
            String id;
            // For every multifunction...
            for (final GsonMultifunctions.Multifunction multifunction : result.data) {
                // Has someone requested to stop?
                if (this.cancelled) {
                    return null;
                }

                if (multifunction == null) {
                    logger.logWarning("Skipping empty multifunction");
                    continue;
                }

                id = multifunction.id;
                if (dbValues.containsKey(id)) {
                    // Entry exists, remove from known map to only delete left over items later
                    int hash = dbValues.get(id);
                    dbValues.remove(id);

                    // Check if entry has changed
                    if (hash == multifunction.hashCode()) {
                        // Nothing changed, skipping entry
                        syncStats.numSkippedEntries++;
                        continue;
                    }

                    logger.logDebug("Adding update for " + id);
                    builder = ContentProviderOperation.newUpdate(MultifunctionsContentProvider.contentUri);
                    // Selection includes account_id so rows with the same id under other accounts
                    // stay untouched.
                    builder.withSelection("id=? AND account_id=?", new String[]{id, String.valueOf(accountId)});
                    syncStats.numUpdates++;
                } else {
                    // New entry, add to db
                    logger.logDebug("Adding insert for " + id);
                    builder = ContentProviderOperation.newInsert(MultifunctionsContentProvider.contentUri);
                    builder.withValue("id", id);
                    builder.withValue("account_id", accountId);
                    syncStats.numInserts++;
                }

                // Create new/update entry
                builder.withValue("name", multifunction.element.name);
                builder.withValue("state", multifunction.element.state);
                // Must use the same hashCode as the comparison above, or every row would be
                // updated on each sync.
                builder.withValue("hash", multifunction.hashCode());
                ops.add(builder.build());
            }
        }


        // Finally delete all leftover entries that were not in the response
        if (!dbValues.isEmpty()) {
            for (String id : dbValues.keySet()) {
                logger.logDebug("Adding delete for " + id);
                ops.add(ContentProviderOperation.newDelete(MultifunctionsContentProvider.contentUri).withSelection("id=? AND account_id=?", new String[]{id, String.valueOf(accountId)}).build());
                syncStats.numDeletes++;
            }
        }

        // Has someone requested to stop?
        if (this.cancelled) {
            return null;
        }

        // If we found any changes, then we need to refresh the data
        hasNewData = ops.size() > 0;

        // All changes are applied in one batch, and a cancel seen before this point writes
        // nothing.
        return applyBatch(ops);
    }
}
