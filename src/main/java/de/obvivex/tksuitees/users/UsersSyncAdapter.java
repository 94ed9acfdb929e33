/*
 * Mirrors the server's user list into the users provider for the current account, as one sync pass
 * run by the inherited sync machinery. performSync fetches the remote users and then loads the
 * stored hash of each local row, keyed by objectId. Each remote user either matches an unchanged
 * hash and is skipped, or becomes an update or an insert. Every objectId that no remote user
 * claimed becomes a delete. All of these operations go to the provider in one batch, and the batch
 * is built only after every early-exit check has passed.
 */
package de.obvivex.tksuitees.users;

import android.content.ContentProviderOperation;
import android.content.Context;

import de.obvivex.tksuitees.es_connection.EsConnection;
import de.obvivex.tksuitees.es_connection.gson.GsonUsers;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the system to do the actual syncing of data
 */
class UsersSyncAdapter extends BaseSyncAdapter {
	UsersSyncAdapter(Context context, boolean autoInitialize) {
		super(context, "de.obvivex.tksuitees.providers.users", autoInitialize);
		logger.logDebug("UsersSyncAdapter(" + context + ", " + autoInitialize + ")");
	}

	/**
	 * Performs sync, synchronous method
	 *
	 * @return ErrorType occured during sync or null
	 */
	@Override
	protected AppError performSync() {
		// Cancellation returns null, so a cancelled run reports no error and writes nothing; a
		// login error from the connection takes priority over any problem with the response.
		GsonUsers users = connection.getUsers();
		if (cancelled) return null;
		if (EsConnection.getLoginError() != null) return EsConnection.getLoginError();

		if (users == null) {
			return new AppError(AppError.ErrorType.RESPONSE_NULL);
		} else if (!users.statusOkay())
			return new AppError(AppError.ErrorType.STATUS_NOT_OKAY, "Status not okay, was " + users.status);

		// delete local values that are not in the remote user list
		HashMap<String, Integer> locals = queryHashes(UsersContentProvider.contentUri, "objectId");
		// The map holds objectId to stored hash for the local rows; null means the query failed,
		// and the method stops before building any operations.
		if (locals == null) return new AppError(AppError.ErrorType.DB_QUERY, "Error querying known users");

		ArrayList<ContentProviderOperation> opList = new ArrayList<>();
		// A missing data array aborts with NO_USERS before the delete step runs, so the local
		// users are kept rather than wiped.
		if (users.data == null) {
			return new AppError(AppError.ErrorType.NO_USERS, "No users");
		} else {
			for (GsonUsers.User user : users.data) {
				if (cancelled) return null;

				// update info and insert or update
				ContentProviderOperation.Builder builder;
				if (user != null) {
					if (locals.containsKey(user.objectId)) {
						int localHash = locals.get(user.objectId);
						// Removing each matched id leaves only ids that the server no longer
						// lists. Example: local {a,b,c} and remote {a,d} gives a compared, d
						// inserted, and b and c deleted.
						locals.remove(user.objectId);
						// a user already exists in the db
						if (localHash == user.hashCode()) {
							logger.logVerbose("skipping unchanged user " + user.objectId);
							// skip unchanged users
							syncStats.numSkippedEntries++;
							continue;
						}
						logger.logDebug("Adding update for " + user.objectId);
						builder = ContentProviderOperation.newUpdate(UsersContentProvider.contentUri);
						// The account id in the selection limits the update to this account's row,
						// even when another account holds the same objectId.
						builder.withSelection("objectId=? AND account_id=?",
								new String[]{user.objectId, String.valueOf(accountId)});
						syncStats.numUpdates++;
					} else {
						logger.logDebug("Adding insert for " + user.objectId);
						builder = ContentProviderOperation.newInsert(UsersContentProvider.contentUri);
						builder.withValue("objectId", user.objectId);
						builder.withValue("account_id", accountId);
						syncStats.numInserts++;
					}
					builder.withValue("fullName", user.fullName);
					builder.withValue("extension", user.extension);
					builder.withValue("uuid", user.uuid);
					// This hash is what the next sync compares against to decide whether to skip
					// the user.
					builder.withValue("hash", user.hashCode());
					opList.add(builder.build());
				} else {
					// A null entry matches no local id, so it neither queues an operation nor
					// protects a row from deletion.
					logger.logWarning("Skipping empty user");
					syncStats.numSkippedEntries++;
				}
			}
		}
		if (!locals.isEmpty()) {
			for (String id : locals.keySet()) {
				// Remove users that no longer exist in the server
				logger.logDebug("Adding delete for " + id);
				opList.add(ContentProviderOperation.newDelete(UsersContentProvider.contentUri)
						.withSelection("objectId=? AND account_id=?",
								new String[]{id, String.valueOf(accountId)})
						.build());
				syncStats.numDeletes++;
			}
		}

		// This last cancellation check comes before anything is written, so a cancelled run never
		// applies a partial batch.
		if (cancelled) return null;

		// hasNewData is true whenever at least one insert, update or delete was queued; skipped
		// users do not count.
		hasNewData = opList.size() > 0;
		return applyBatch(opList);
	}

}
