/*
 * Syncs the account's voiceboxes in three nested levels of requests: the global voicebox list, the
 * voiceboxes in each entry, and the messages of each voicebox. Any message whose file is not yet
 * in the app's voicebox folder is serialized into a bundle keyed by message id. Each voicebox row
 * is skipped, updated or inserted by comparing hashes, and every stored id left unclaimed is
 * deleted. When new messages were found and the sync was not the initial one, a connections sync
 * is requested with that bundle. Only then is the batch applied. Any failed request or
 * cancellation returns before the batch, so a run writes either everything it built or nothing.
 */
package de.obvivex.tksuitees.voiceboxes;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.os.Bundle;

import de.obvivex.tksuitees.accounts.SyncAccountManager;
import de.obvivex.tksuitees.es_connection.EsConnection;
import de.obvivex.tksuitees.es_connection.gson.GsonVoiceboxGlobal;
import de.obvivex.tksuitees.es_connection.gson.GsonVoiceboxList;
import de.obvivex.tksuitees.es_connection.gson.GsonVoiceboxMessages;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;
import de.obvivex.tksuitees.misc.BaseSyncAdapter.SyncReason;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the system to do the actual syncing of data
 */
class VoiceboxesSyncAdapter extends BaseSyncAdapter {
	VoiceboxesSyncAdapter(Context context, boolean autoInitialize) {
		super(context, "de.obvivex.tksuitees.providers.voiceboxes", autoInitialize);
		logger.logDebug("VoiceboxesSyncAdapter(" + context + ", " + autoInitialize + ")");
	}

	/**
	 * Performs sync, synchronous method
	 *
	 * @return ErrorType or null
	 */
	@Override
	protected AppError performSync() {
		GsonVoiceboxGlobal vbGlobal = connection.getVoiceboxGlobal();
		if (cancelled) return null;
		if (EsConnection.getLoginError() != null) return EsConnection.getLoginError();

		if (vbGlobal == null) {
			return new AppError(AppError.ErrorType.RESPONSE_NULL);
		} else if (!vbGlobal.statusOkay())
			return new AppError(AppError.ErrorType.STATUS_NOT_OKAY, "Status not okay, was " + vbGlobal.status);

		// delete local values that are not in the remote voicebox
		HashMap<String, Integer> locals = queryHashes(VoiceboxesContentProvider.contentUri, "id");
		// The map holds voicebox id to stored hash for this provider; null means the local query
		// failed.
		if (locals == null) return new AppError(AppError.ErrorType.DB_QUERY, "Error querying known voiceboxes");

		// get all voicebox files on device
		List<String> msgFiles = new ArrayList<>();
		// The names of the files in the app-private voicebox folder are later compared with
		// message filenames, so messages already on the device are not queued again.
		File voiceboxDir = new File(context.getFilesDir().getAbsolutePath() + "/voicebox/");
		if (voiceboxDir.exists()) {
			for (File file : voiceboxDir.listFiles()) {
				msgFiles.add(file.getName());
			}
		}

		// The bundle maps message id to the serialized message element and becomes the extras of
		// the connections sync request.
		Bundle newMessagesBundle = new Bundle();

		ArrayList<ContentProviderOperation> opList = new ArrayList<>();
		// Unlike users, a missing global list is not an error: no rows are built, and every local
		// voicebox is then deleted.
		if (vbGlobal.data == null) {
			logger.logInfo("No voiceboxes");
		} else {
			for (GsonVoiceboxGlobal.Voicebox gsonVoicebox : vbGlobal.data) {
				// One request is made per global entry and one per voicebox. Example: 2 global
				// entries holding 3 voiceboxes each make 1 + 2 + 6 = 9 requests.
				GsonVoiceboxList vbList = connection.getVoiceboxList(gsonVoicebox.id);
				if (cancelled) return null;
				// Returning here, mid-loop, also skips the batch, so nothing from this run is
				// written.
				if (EsConnection.getLoginError() != null) return EsConnection.getLoginError();

				if (vbList == null) {
					return new AppError(AppError.ErrorType.RESPONSE_NULL);
				} else if (!vbList.statusOkay())
					return new AppError(AppError.ErrorType.STATUS_NOT_OKAY, "Status not okay, was " + vbGlobal.status);

				if (vbList.data == null) {
					logger.logInfo("No voicebox in list " + gsonVoicebox.id);
				} else {
					// numEntries counts every listed voicebox, including ones later skipped as
					// unchanged.
					syncStats.numEntries += vbList.data.length;
					for (GsonVoiceboxList.Voicebox vb : vbList.data) {
						GsonVoiceboxMessages vbMessages = connection.getVoiceboxMessages(vb.id);
						if (cancelled) return null;
						if (EsConnection.getLoginError() != null) return EsConnection.getLoginError();

						if (vbMessages == null) {
							return new AppError(AppError.ErrorType.RESPONSE_NULL);
						} else if (!vbMessages.statusOkay()) {
							return new AppError(AppError.ErrorType.STATUS_NOT_OKAY, "Status not okay, was " + vbGlobal.status);
						}

						// With no message data, no row operation is built and the id stays in
						// locals, so an existing row for this voicebox is deleted further down.
						if (vbMessages.data == null) {
							logger.logInfo("No messages in voicebox " + vb.id);
						} else {
							// If the same message id appears twice, the later putString replaces
							// the earlier value.
							for (GsonVoiceboxMessages.Message m : vbMessages.data) {
								// do not try download of message file already exists
								if (!msgFiles.contains(m.element.filename)) {
									// insert new messages downloadable files in this bundle and request sync of connections
									newMessagesBundle.putString(m.id, MessageSerializer.serialize(m.element));
								}
							}
							logger.logDebug("newMessagesBundle[" + newMessagesBundle + "]");

							ContentProviderOperation.Builder builder;
							if (locals.containsKey(vb.id)) {
								int remoteHash = vb.hashCode();
								// a voicebox already exists in the db
								if (remoteHash == locals.get(vb.id)) {
									logger.logDebug("Skipping unchanged voicebox " + vb.id);
									locals.remove(vb.id);
									syncStats.numSkippedEntries++;
									continue;
								}
								logger.logDebug("Adding update for " + vb.id);
								builder = ContentProviderOperation.newUpdate(VoiceboxesContentProvider.contentUri);
								builder.withSelection(
										"id=? AND account_id=?",
										new String[]{vb.id, String.valueOf(accountId)});
								// Matched ids leave locals here, just as skipped ones do, so that
								// only unclaimed ids reach the delete step.
								locals.remove(vb.id);
								syncStats.numUpdates++;
							} else {
								logger.logDebug("Adding insert for " + vb.id);
								// item not found in db, insert
								builder = ContentProviderOperation.newInsert(VoiceboxesContentProvider.contentUri);
								builder.withValue("id", vb.id);
								builder.withValue("account_id", accountId);
								syncStats.numInserts++;
							}
							builder.withValue("description", vb.element.description);
							builder.withValue("fillLevel", vb.element.fillLevel);
							builder.withValue("limitcount", vb.element.limitcount);
							builder.withValue("limitperrecord", vb.element.limitperrecord);
							builder.withValue("limitsize", vb.element.limitsize);
							builder.withValue("vb_index", vb.element.index);
							// The stored hash is what the next sync compares against to decide
							// whether to skip the voicebox.
							builder.withValue("hash", vb.hashCode());
							opList.add(builder.build());
						}
					}
				}
			}
		}

		// Each id left here had no matching remote voicebox with message data, so its row for this
		// account is deleted.
		if (locals.size() > 0) {
			for (String id : locals.keySet()) {
				logger.logDebug("Adding delete for " + id);
				// These entries were not synced and can be removed
				opList.add(ContentProviderOperation.newDelete(VoiceboxesContentProvider.contentUri)
						.withSelection(
								"id=? AND account_id=?",
								new String[]{id, String.valueOf(accountId)})
						.build());
				syncStats.numDeletes++;
			}
		}

		// Initial syncs never request a connections sync. The request is also made before
		// applyBatch, so it goes out even if the batch later fails.
		if (newMessagesBundle.size() > 0 && syncReason != SyncReason.INITIAL) {
			// request connections sync
			newMessagesBundle.putInt("KEY_SYNC_REASON", SyncReason.VOICEBOX.ordinal());
			logger.logInfo("Requesting connections sync, newMessagesBundle[" + newMessagesBundle + "]");
			new SyncAccountManager(context)
					.requestSync(new String[]{"de.obvivex.tksuitees.providers.connections"}, newMessagesBundle);
		}

		// The result of applying the batch becomes the sync result: an AppError, or null on
		// success.
		return applyBatch(opList);
	}
}
