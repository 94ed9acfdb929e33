/*
 * Keeps the local profiles table for the current account in line with the server's list. A SWITCH
 * sync first asks the server to activate the chosen profile. Then the full list is fetched and
 * compared with the stored hashes: an unknown objectId becomes an insert, a changed hash becomes
 * an update, and an unchanged one is skipped. Stored ids the server no longer lists become
 * deletes. All operations go into one batch for applyBatch, and cancellation returns null without
 * writing.
 */
package de.obvivex.tksuitees.profiles;

import android.content.ContentProviderOperation;
import android.content.Context;

import de.obvivex.tksuitees.es_connection.EsConnection;
import de.obvivex.tksuitees.es_connection.gson.GsonProfiles;
import de.obvivex.tksuitees.es_connection.gson.GsonStatus;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.log.AppError.ErrorType;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * SyncAdapter for profiles.
 */
class ProfilesSyncAdapter extends BaseSyncAdapter
{
	/**
	 * @param context
	 * @param autoInitialize
	 *            see {@link android.content.AbstractThreadedSyncAdapter
	 *            #AbstractThreadedSyncAdapter(android.content.Context, boolean)
	 *            AbstractThreadedSyncAdapter}
	 */
	ProfilesSyncAdapter(Context context, boolean autoInitialize)
	{
		super(context, "de.obvivex.tksuitees.providers.profiles", autoInitialize);
		logger.logDebug("ProfilesSyncAdapter(" + context + ", " + autoInitialize + ")");
	}

	@Override
	protected AppError performSync()
	{
		// A failed activation is only logged; the profile list is still fetched so the table shows
		// the server's actual state.
		if (syncReason == SyncReason.SWITCH)
		{
			String switchId = extras.getString("key_switch_id");
			GsonStatus response = connection.activateProfile(switchId);
			if (response == null)
				logger.logErrorText("Activating profile response null");
			else if (!response.statusOkay())
				logger.logErrorText("Activating profile status not okay, was " + response.status);
		}

		GsonProfiles gson = connection.getProfiles();
		if (cancelled)
			return null;

		// A login error takes precedence over the response itself, since the response is
		// meaningless without a valid login.
		if (EsConnection.getLoginError() != null)
			return EsConnection.getLoginError();
		else if (gson == null)
			return new AppError(ErrorType.RESPONSE_NULL);
		else if (!gson.statusOkay())
			return new AppError(ErrorType.STATUS_NOT_OKAY, "Status not okay, was " + gson.status);
		else
		{
			ContentProviderOperation.Builder op;
			HashMap<String, Integer> dbMap;

			// Maps each stored objectId to its hash; entries are removed as profiles are matched,
			// so what remains afterwards are the deletions.
			dbMap = queryHashes(ProfilesContentProvider.profilesUri, "objectId");
			if (dbMap == null)
			{
				return new AppError(ErrorType.DB_QUERY, "Error querying known profiles");
			}
			else
			{
				ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

				// An empty but non-null list is not an error: nothing is inserted and every stored
				// profile is deleted below.
				if (gson.data == null)
					return new AppError(ErrorType.NO_PROFILES, "No profiles");
				else
					for (GsonProfiles.Profile profile : gson.data)
					{
						if (cancelled)
							return null;

						if (profile == null)
						{
							logger.logWarning("Skipping empty profile");
							syncStats.numSkippedEntries++;
							continue;
						}

						if (dbMap.containsKey(profile.objectId))
						{
							// The stored hash comes from profile.hashCode() on an earlier sync, so
							// equal values mean nothing visible changed and the row is skipped.
							int hash = dbMap.get(profile.objectId);
							dbMap.remove(profile.objectId); // jedes Profil, das wir gesehen haben,
															// wird entfernt
							if (hash != profile.hashCode()) // vergleiche Hashes
							{
								logger.logDebug("Adding update for " + profile.objectId);
								op = ContentProviderOperation.newUpdate(ProfilesContentProvider
										.profilesUri).withSelection("objectId=? AND account_id=?",
										new String[]
										{ profile.objectId, String.valueOf(accountId) });
								syncStats.numUpdates++;
							}
							else
							{
								syncStats.numSkippedEntries++;
								continue;
							}
						}
						else
						{ // speichere einen neuen eintrag in der DB
							logger.logDebug("Adding insert for " + profile.objectId);
							op = ContentProviderOperation.newInsert(ProfilesContentProvider
									.profilesUri).withValue("objectId",
									profile.objectId).withValue("account_id",
									accountId);
							syncStats.numInserts++;
						}

						// Encode values
						op.withValue("name", profile.name);
						// These values are set for inserts and updates alike; active is stored as
						// 1 or 0.
						op.withValue("active", profile.active ? 1 : 0);
						op.withValue("hash", profile.hashCode()); // and hash

						batch.add(op.build());
					}

				// Whatever is left in dbMap was not in the server response and is removed for this
				// account.
				if (!dbMap.isEmpty())
				{ // lösche Profile, die wir nicht gesehen haben.
					Collection<String> deletes = dbMap.keySet();
					for (String objectId : deletes)
					{
						logger.logDebug("Adding delete for " + objectId);
						batch.add(ContentProviderOperation.newDelete(ProfilesContentProvider
								.profilesUri).withSelection(
								"objectId=? AND account_id=?", new String[]
								{ objectId, String.valueOf(accountId) }).build());
						syncStats.numDeletes++;
					}
				}

				if (cancelled)
					return null;

				// hasNewData is true whenever at least one insert, update or delete is queued.
				hasNewData = batch.size() > 0;
				return applyBatch(batch);
			}
		}
	}
}
