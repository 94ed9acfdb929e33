/*
 * Syncs the call list of one account from the server into the connections content provider, and
 * downloads the voice, image and fax files that calls carry. performSync clears the per-run state
 * and fetches connections newer than the stored start. It loads the account's known rows into maps
 * and turns each connection into an insert, an update or a skip, downloading any attached file on
 * the way. It then queues deletes for rows beyond the count cap or the time limit and applies four
 * batches in order: connections, faxes, date header rows and call grouping. The VOICEBOX sync
 * reason takes a separate path that builds rows from the extras bundle.
 */
package de.obvivex.tksuitees.connections;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.util.Pair;

import de.obvivex.tksuitees.R;
import de.obvivex.tksuitees.es_connection.EsConnection;
import de.obvivex.tksuitees.es_connection.gson.AbstractEsGson;
import de.obvivex.tksuitees.es_connection.gson.GsonConnections;
import de.obvivex.tksuitees.es_connection.gson.GsonFaxes;
import de.obvivex.tksuitees.es_connection.gson.GsonVoiceboxMessages;
import de.obvivex.tksuitees.log.AppError;
import de.obvivex.tksuitees.misc.BaseSyncAdapter;
import de.obvivex.tksuitees.misc.Helpers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Query list of known entries
 * Fetch connections
 *
 * Store latest connection start
 */
@SuppressWarnings({"unused", "unchecked", "WeakerAccess", "FieldCanBeLocal"})
public class ConnectionsSyncAdapter extends BaseSyncAdapter {
    // Cursor reads in performSync use these positions, so the order must stay as is.
    private static final String[] knownColumns = new String[]{"uuid", "start", "hash", "peerNo", "pName"};

    // Resolved once from resources and written as groupLabel text of the header rows that
    // getBatchForLabels inserts.
    private final String todayLabel;
    private final String yesterdayLabel;
    private final String olderLabel;

    // Connection inserts and updates of this run, plus the cap and time-limit deletes, applied
    // together as the first batch.
    private final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    // Filled by downloadFaxFile on the first fax actually downloaded in a run, and applied right
    // after pendingOperations.
    private final ArrayList<ContentProviderOperation> pendingFaxOperations = new ArrayList<>();
    // Peer number to a stored non-empty name, used to fill pName when the server sends none or an
    // empty one.
    private final HashMap<String, String> peerNames = new HashMap<>();

    // Each path ends with a separator and is joined directly with a file name; the constructor
    // sets it to null when the directory isn't writable.
    private String tfeDir;
    private String faxboxDir;
    private String voiceboxDir;

    // Cleared by buildConnectionOperation when an ongoing call is seen; from then on latestStart
    // stops moving and is not stored at the end of the run.
    private boolean trackLatestStart;
    // Largest start, in seconds, among connections built while tracking was on; 0 at the start of
    // each run.
    private int latestStart;

    // Keyed by uuid, holding the start in seconds and the stored hash. It decides between insert,
    // update and skip, and is also read by the cap delete, the time-limit delete and the header
    // rows.
    private final HashMap<String, Pair<Integer, Integer>> knownConnections = new HashMap<>();

    // File names that decide between insert and update in buildFaxOperation, rebuilt from the
    // faxbox directory listing before the fax list is processed.
    private final ArrayList<String> knownFaxFiles = new ArrayList<>();
    // Keeps the fax list fetch to at most one per run, however many fax files are downloaded.
    private boolean faxDownloaded;

    // Resolves the labels and the three storage directories under the app files directory, and
    // passes the provider authority to the base class.
    ConnectionsSyncAdapter(Context context, boolean autoInitialize) {
        super(context, "de.obvivex.tksuitees.providers.connections", autoInitialize);
        logger.logDebug("ConnectionsSyncAdapter(" + context + ", " + autoInitialize + ")");
        todayLabel = context.getString(R.string.today);
        yesterdayLabel = context.getString(R.string.yesterday);
        olderLabel = context.getString(R.string.older);

        String filesDir = this.context.getFilesDir().getAbsolutePath();

        tfeDir = filesDir + "/tfe/";
        if (!Helpers.isDirWritable(this.context, tfeDir)) tfeDir = null;
        voiceboxDir = filesDir + "/voicebox/";
        if (!Helpers.isDirWritable(this.context, voiceboxDir)) voiceboxDir = null;
        faxboxDir = filesDir + "/faxbox/";
        if (!Helpers.isDirWritable(this.context, faxboxDir)) faxboxDir = null;
    }

    // Returns null when the uuid is known and its stored hash equals this connection's hashCode,
    // so unchanged rows cost no write. An attached file is downloaded first, whatever the outcome;
    // a failed download is only logged, and the row still gets the file name.
    private ContentProviderOperation buildConnectionOperation(GsonConnections.Connection connection) {
        logger.logVerbose("getOperationForConnection(" + AbstractEsGson.shortenToString(connection) + ")");

        ContentProviderOperation.Builder opBuilder;

        String file = null;
        int direction = 1;

        // Direction codes: 0 for "inbound", 1 for any other value, and 2 (set just below,
        // overriding both) for a call that is ongoing or whose non-null transto is empty.
        if (!connection.callDirection.isEmpty() && connection.callDirection.equals("inbound")) direction = 0;
        // For such a call the stored start is not advanced this run, so the next run asks again
        // from the same lastStart and receives the call once more.
        if ((connection.callState != null && connection.callState.equals("ongoing"))
                || (connection.transto != null && connection.transto.isEmpty())) {
            trackLatestStart = false;
            direction = 2;
        }

        // Only the first non-empty field in the order filename, imageRef, file, faxFilename is
        // used, and each kind goes to its own directory.
        if (connection.filename != null && !connection.filename.isEmpty()) {
            file = connection.filename;
            AppError singleVoiceFileDownloadError = downloadVoiceFile(connection.uuid, file);
            logger.logInfo("Downloading voicefile... error[" + singleVoiceFileDownloadError + "]");
        } else if (connection.imageRef != null && !connection.imageRef.isEmpty()) {
            // The image is fetched and stored under the "orig_" prefixed name, and the same name
            // goes into the filename column.
            file = "orig_" + connection.imageRef;
            AppError singleImageFileDownloadError = downloadImageFile(file);
            logger.logInfo("Downloading imagefile... error[" + singleImageFileDownloadError + "]");
        } else if (connection.file != null && !connection.file.isEmpty()) {
            file = connection.file;
            AppError singleFaxFileDownloadError = downloadFaxFile(file);
            logger.logInfo("Downloading faxfile... error[" + singleFaxFileDownloadError + "]");
        } else if (connection.faxFilename != null && !connection.faxFilename.isEmpty()) {
            file = connection.faxFilename;
            AppError singleFaxFileDownloadError = downloadFaxFile(file);
            logger.logInfo("Downloading faxfile... error[" + singleFaxFileDownloadError + "]");
        }

        // On an update the map keeps its old start and hash; only new uuids are added to it.
        if (knownConnections.containsKey(connection.uuid)) {
            int latestHash = knownConnections.get(connection.uuid).second;
            if (latestHash == connection.hashCode()) {
                syncStats.numSkippedEntries++;
                return null;
            }
            logger.logDebug("Adding update for " + connection.uuid);
            opBuilder = ContentProviderOperation.newUpdate(ConnectionsContentProvider.CONTENT_URI);
            opBuilder.withSelection("uuid=? AND account_id=?", new String[]{connection.uuid, String.valueOf(accountId)});
            syncStats.numUpdates++;
        } else {
            logger.logDebug("Adding insert for " + connection.uuid);
            // Registering the new uuid means the cap, time-limit and header steps count it, and a
            // repeated uuid later in the same response becomes an update.
            knownConnections.put(connection.uuid, new Pair<>(connection.start, connection.hashCode()));
            opBuilder = ContentProviderOperation.newInsert(ConnectionsContentProvider.CONTENT_URI);
            opBuilder.withValue("account_id", accountId);
            opBuilder.withValue("uuid", connection.uuid);
            // New rows start visible and unseen; getBatchForGroups may hide them later.
            opBuilder.withValue("show", 1);
            opBuilder.withValue("seen", 0);
            syncStats.numInserts++;
            dataCounter++;
        }
        opBuilder.withValue("callDirection", direction);
        // Falls back to mbxDuration only when duration is exactly 0.
        opBuilder.withValue("duration", connection.duration != 0 ? connection.duration : connection.mbxDuration);
        opBuilder.withValue("extension", connection.extension);
        opBuilder.withValue("filename", file);
        opBuilder.withValue("lineId", connection.lineId);
        opBuilder.withValue("lineNo", connection.lineNo);
        opBuilder.withValue("mailbox", connection.mailbox);
        opBuilder.withValue("peerNo", connection.peerNo);
        // A null name takes the known name for the peer, which may be null. An empty name takes
        // the known name only if one exists, so "" with no stored name stays "". Any other value
        // is kept.
        opBuilder.withValue("pName", connection.pName == null || (connection.pName.isEmpty() && peerNames.containsKey(connection.peerNo)) ? peerNames.get(connection.peerNo) : connection.pName);
        opBuilder.withValue("pickupNumber", connection.pickupNumber);
        opBuilder.withValue("pickupName", connection.pickupName);
        opBuilder.withValue("start", connection.start);
        // Stored so the next run can compare it against the server's data and skip unchanged
        // connections.
        opBuilder.withValue("hash", connection.hashCode());
        // Once tracking is off, no later connection in the run raises latestStart.
        if (trackLatestStart && connection.start > latestStart) latestStart = connection.start;
        return opBuilder.build();
    }

    // Never returns null: a fax whose file is already known becomes an update of the rows with
    // that filename for this account, otherwise a new row is inserted.
    private ContentProviderOperation buildFaxOperation(GsonFaxes.Fax fax) {
        logger.logVerbose("getOperationForFax(" + fax + ")");

        ContentProviderOperation.Builder opBuilder;
        // The list is rebuilt from the faxbox directory right after a file is written there, so
        // the fax that triggered the fetch updates the connection row whose filename column holds
        // the same name.
        if (knownFaxFiles.contains(fax.file)) {
            logger.logDebug("Adding update for " + fax.file);
            opBuilder = ContentProviderOperation.newUpdate(ConnectionsContentProvider.CONTENT_URI);
            opBuilder.withSelection("filename=? AND account_id=?", new String[]{fax.file, String.valueOf(accountId)});
        } else {
            logger.logDebug("Adding insert for " + fax.file);
            knownFaxFiles.add(fax.file);
            opBuilder = ContentProviderOperation.newInsert(ConnectionsContentProvider.CONTENT_URI);
            opBuilder.withValue("filename", fax.file);
            opBuilder.withValue("account_id", accountId);
        }

        opBuilder.withValue("caller", fax.caller);
        opBuilder.withValue("callerid", fax.callerid);
        opBuilder.withValue("date", fax.date);
        opBuilder.withValue("faxbox", fax.faxbox);
        opBuilder.withValue("faxid", fax.faxid);
        opBuilder.withValue("line", fax.line);
        opBuilder.withValue("pages", fax.pages);
        opBuilder.withValue("hash", fax.hashCode());

        return opBuilder.build();
    }

    // Each extras key is taken as a voice id and its value as the JSON of one element; known
    // hashes come from the voiceid column. Rows are written only for changed or new elements whose
    // file is present afterwards, and the outcome of one batch is returned.
    private AppError handleLegacyVoiceboxMessages(Bundle extras) {
        logger.logVerbose("handleLegacyVoiceboxMessages(" + extras + ")");

        HashMap<String, Integer> knownEntries = queryHashes(ConnectionsContentProvider.CONTENT_URI, "voiceid");
        if (knownEntries == null)
            return new AppError(AppError.ErrorType.DB_QUERY, "Error querying known voice messages");

        ContentProviderOperation.Builder opBuilder;

        AppError voiceDownloadError;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (String key : extras.keySet()) {
            GsonVoiceboxMessages.Element element;
            try {
                // Values that aren't strings are skipped without parsing, and parse failures are
                // logged and skipped too.
                if (!(extras.get(key) instanceof String)) continue;
                element = gson.fromJson(extras.getString(key), GsonVoiceboxMessages.Element.class);
            } catch (Exception e) {
                logger.logDebug("Not a GsonVoiceboxMessages.Element");
                continue;
            }
            if (element == null) {
                logger.logWarning("Skipping empty element");
                continue;
            }

            if (knownEntries.containsKey(key)) {
                int latestHash = knownEntries.get(key);
                // Unchanged elements produce no operation and no download.
                if (latestHash == element.hashCode()) continue;
                opBuilder = ContentProviderOperation.newUpdate(ConnectionsContentProvider.CONTENT_URI);
                opBuilder.withSelection("voiceid=? AND account_id=?", new String[]{key, String.valueOf(accountId)});
            } else {
                opBuilder = ContentProviderOperation.newInsert(ConnectionsContentProvider.CONTENT_URI);
                opBuilder.withValue("voiceid", key);
                opBuilder.withValue("account_id", accountId);
            }
            opBuilder.withValue("lineNo", element.callingline);
            opBuilder.withValue("pName", element.callingname);
            // The source value is divided by 1000 with integer division, so 45500 gives 45.
            opBuilder.withValue("duration", element.duration / 1000);
            opBuilder.withValue("filename", element.filename);
            opBuilder.withValue("lineId", element.lineobjectid);
            opBuilder.withValue("mailbox", element.mailbox);
            opBuilder.withValue("peerNo", element.sender);
            opBuilder.withValue("start", element.time);
            opBuilder.withValue("hash", element.hashCode());
            // A failed download drops the row for this run; since nothing is stored under that
            // voice id, the next run treats it as new again.
            voiceDownloadError = downloadLegacyVoiceFile(element.mailbox, element.state, element.filename);
            if (voiceDownloadError == null) operations.add(opBuilder.build());
        }
        // Set only when at least one operation was built, before the batch outcome is known.
        hasNewData = operations.size() > 0;
        return applyBatch(operations);
    }

    // An existing file counts as success and nothing is fetched; otherwise the response is passed
    // to handleFileResponse, whose error is returned.
    private AppError downloadImageFile(String imageFile) {
        logger.logVerbose("downloadImageFile(" + imageFile + ")");
        if (new File(tfeDir + imageFile).exists()) {
            logger.logInfo("Skipping existing file " + imageFile);
        } else {
            return handleFileResponse(connection.downloadImageFile(imageFile), tfeDir, imageFile);
        }
        return null;
    }

    // Fetched by the connection uuid but saved under the given file name, which is also the
    // existence check.
    private AppError downloadVoiceFile(String uuid, String voiceFile) {
        logger.logInfo("downloadVoiceFile(" + uuid + ", " + voiceFile + ")");
        if (new File(voiceboxDir + voiceFile).exists()) {
            logger.logInfo("Skipping existing file " + voiceFile);
        } else {
            return handleFileResponse(connection.downloadFileEntry(uuid), voiceboxDir, voiceFile);
        }
        return null;
    }

    // Fetched by mailbox, state and file name, and saved under that file name in the voicebox
    // directory.
    private AppError downloadLegacyVoiceFile(String mailbox, String state, String voiceFile) {
        logger.logInfo("downloadLegacyVoiceFile(" + mailbox + ", " + state + ", " + voiceFile + ")");
        if (new File(voiceboxDir + voiceFile).exists()) {
            logger.logInfo("Skipping existing file " + voiceFile);
        } else {
            return handleFileResponse(connection.downloadLegacyVoiceFile(mailbox, state, voiceFile), voiceboxDir, voiceFile);
        }
        return null;
    }

    // Returns null when the whole array was written. A null response, a name resolving outside
    // dir, or any exception during writing yields an error that is both logged and returned.
    private AppError handleFileResponse(byte[] response, String dir, String filename) {
        logger.logInfo("handleFileResponse(" + ((response != null) ? response.length : 0) + "B, " + dir + ", " + filename + ")");

        AppError fileError = null;

        if (response != null) {
            String filePath = dir + filename;
            try {
                File target = new File(filePath);
                // Blocks names that leave the directory: with dir "/files/voicebox/" and name
                // "../x", the canonical path is "/files/x", the check fails and nothing is
                // written.
                if (isInsideDir(target, dir)) {
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target));
                    try {
                        bos.write(response);
                    } finally {
                        // Closing in finally releases the file even when write throws; the
                        // exception still reaches the catch below.
                        bos.close();
                    }
                } else {
                    fileError = new AppError(AppError.ErrorType.FILESYSTEM, authority, "Invalid file name[" + filename + "]");
                }
            } catch (Exception e) {
                fileError = new AppError(AppError.ErrorType.FILESYSTEM, authority, "Error writing file[" + filename + "]", e);
            }
        } else {
            fileError = new AppError(AppError.ErrorType.RESPONSE_NULL, authority, "Response NULL file[" + filename + "]");
        }
        if (fileError != null) logger.logException(fileError);
        return fileError;
    }

    // Canonical paths resolve ".." and links before the prefix test. The appended separator keeps
    // a sibling such as "/files/voicebox2/a" from matching the base "/files/voicebox".
    private boolean isInsideDir(File file, String dir) throws IOException {
        String base = new File(dir).getCanonicalPath();
        return file.getCanonicalPath().startsWith(base + File.separator);
    }

    // One delete per uuid, each counted in the sync stats; an empty list gives an empty batch.
    private ArrayList<ContentProviderOperation> getBatchForDelete(List<String> uuids) {
        logger.logVerbose("getBatchForDelete(" + uuids + ")");

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (String uuid : uuids) {
            operations.add(ContentProviderOperation.newDelete(ConnectionsContentProvider.CONTENT_URI).withSelection("uuid=?", new String[]{uuid}).build());
            syncStats.numDeletes++;
        }
        return operations;
    }

    // Calls group only when both peer numbers are non-null and equal, neither carries a file, and
    // both starts fall in the same date category. For lines, null with "" and "" with null group,
    // "A" with "A" groups, and "A" with null, null with "A" or "A" with "B" do not.
    private boolean isSameGroup(String peerNo, String peerNo2, String filename, String filename2, int start, int start2, String lineId, String lineId2) {
        logger.logVerbose("isSameGroup(" + peerNo + ", " + peerNo2 + ", " + filename + ", " + filename2 + ", " + start + ", " + start2 + ", " + lineId + ", " + lineId2 + ")");

        return !(peerNo == null || peerNo2 == null) // both have a peer number
                && peerNo.equals(peerNo2) // peerNo matches
                && (filename == null || filename.isEmpty())
                && (filename2 == null || filename2.isEmpty())
                && Helpers.getDateCategoryFromSeconds(start) == Helpers.getDateCategoryFromSeconds(start2) // same date category
                && !((lineId == null) && !(lineId2 == null || lineId2.isEmpty())) // same line or both none
                && !((lineId != null && !lineId.isEmpty()) && lineId2 == null)
                && (lineId == null || lineId2 == null || lineId.equals(lineId2));
    }

    // Does nothing without a fax license or when the file exists, and in those cases the fax list
    // isn't fetched either. The write result isn't checked here, because handleFileResponse logs
    // its own errors. Only fax list failures are returned, and the caller just logs them.
    private AppError downloadFaxFile(String faxFile) {
        logger.logInfo("downloadFaxFile(" + faxFile + ")");
        if (!accountHelper.isFaxLicense()) {
            logger.logWarning("No Fax License, skipped download");
        } else if (new File(faxboxDir + faxFile).exists()) {
            logger.logInfo("Skipping existing file " + faxFile);
        } else {
            handleFileResponse(connection.downloadFaxFile(faxFile), faxboxDir, faxFile);

            // the fax list is only synced once per sync run
            if (!faxDownloaded) {
                // Set before the fetch, so a failed list request is not retried by later files of
                // the same run.
                faxDownloaded = true;
                GsonFaxes faxes = connection.getFaxes();
                if (cancelled) return null;
                if (EsConnection.getLoginError() != null) return EsConnection.getLoginError();
                if (faxes == null) return new AppError(AppError.ErrorType.RESPONSE_NULL);
                if (!faxes.statusOkay()) return new AppError(AppError.ErrorType.STATUS_NOT_OKAY, "Status not okay, was " + faxes.status);

                knownFaxFiles.clear();
                // File.list returns null when the directory can't be read, leaving the set empty
                // so every fax becomes an insert.
                String[] knownFaxes = new File(faxboxDir).list();
                if (knownFaxes != null && knownFaxes.length > 0) knownFaxFiles.addAll(Arrays.asList(knownFaxes));
                // Applied after the connection changes, so that the row of the call that brought
                // this file exists when its fax data updates it.
                ArrayList<ContentProviderOperation> operations = pendingFaxOperations;
                if (faxes.data == null) {
                    logger.logInfo("No faxes");
                } else {
                    for (GsonFaxes.Fax data : faxes.data) {
                        if (cancelled) return null;
                        if (data == null) {
                            logger.logWarning("Skipping empty fax");
                        } else if (data.file.isEmpty()) {
                            logger.logWarning("Skipping fax without filename");
                        } else {
                            operations.add(buildFaxOperation(data));
                        }
                    }
                }
            }
        }
        return null;
    }

    // Deletes every header row of the account, then inserts at most one header per category
    // present among the known starts. Each header's start is 23:59:59 of today, yesterday or two
    // days ago, so in start-descending order it sorts just above the rows it heads.
    private ArrayList<ContentProviderOperation> getBatchForLabels() {
        logger.logDebug("getBatchForLabels()");
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(ContentProviderOperation.newDelete(ConnectionsContentProvider.CONTENT_URI).withSelection("groupLabel NOT NULL AND account_id=?", new String[]{String.valueOf(accountId)}).build());

        syncStats.numDeletes++;

        // Starts are sorted newest first, so categories are met in the order today, yesterday,
        // older.
        List<Integer> starts = new ArrayList<>(knownConnections.values().size());
        for (Pair<Integer, Integer> pair : knownConnections.values()) starts.add(pair.first);
        Collections.sort(starts);
        Collections.reverse(starts);

        int todayStart = -1;
        int yesterdayStart = -1;
        int olderStart = -1;
        for (Integer start : starts) {
            // start is in seconds; the long multiplier keeps the conversion to milliseconds from
            // overflowing an int.
            Date curDate = new Date(start * 1000L);
            Helpers.DateCategory category = Helpers.getDateCategory(curDate);
            switch (category) {
                case TODAY:
                    if (todayStart == -1) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        // The calendar keeps the current milliseconds, and the division by 1000
                        // drops them, giving for example 23:59:59 of the current day in whole
                        // seconds.
                        todayStart = (int) (calendar.getTime().getTime() / 1000);
                        operations.add(ContentProviderOperation.newInsert(ConnectionsContentProvider.CONTENT_URI)
                                .withValue("account_id", accountId)
                                .withValue("groupLabel", todayLabel)
                                .withValue("start", todayStart)
                                .withValue("show", 1)
                                .build());
                        syncStats.numInserts++;
                    }
                    break;
                case YESTERDAY:
                    if (yesterdayStart == -1) {
                        Calendar calendar = Calendar.getInstance();
                        // One day back from now, then moved to 23:59:59 of that day.
                        calendar.add(Calendar.DAY_OF_MONTH, -1);
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        yesterdayStart = (int) (calendar.getTime().getTime() / 1000);
                        operations.add(ContentProviderOperation.newInsert(ConnectionsContentProvider.CONTENT_URI)
                                .withValue("account_id", accountId)
                                .withValue("groupLabel", yesterdayLabel)
                                .withValue("start", yesterdayStart)
                                .withValue("show", 1)
                                .build());
                        syncStats.numInserts++;
                    }
                    break;
                case OLDER:
                    if (olderStart == -1) {
                        Calendar calendar = Calendar.getInstance();
                        // Two days back, so the header sits above every row from before yesterday.
                        calendar.add(Calendar.DAY_OF_MONTH, -2);
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        olderStart = (int) (calendar.getTime().getTime() / 1000);
                        operations.add(ContentProviderOperation.newInsert(ConnectionsContentProvider.CONTENT_URI)
                                .withValue("account_id", accountId)
                                .withValue("groupLabel", olderLabel)
                                .withValue("start", olderStart)
                                .withValue("show", 1)
                                .build());
                        syncStats.numInserts++;
                    }
                    break;
            }
            // Once the older header exists, every remaining start is older still and would add
            // nothing, so the loop ends early.
            if (olderStart != -1) break;
        }
        return operations;
    }

    // Walks the non-header rows newest first. Each head row takes in the following rows that
    // isSameGroup accepts: followers are hidden with their group columns cleared, and the head
    // gets the joined call type codes, the comma-separated ids and show set to 1.
    private ArrayList<ContentProviderOperation> getBatchForGroups() {
        logger.logDebug("getBatchForGroups()");
        int stop;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        String[] newColumns = new String[]{"_id", "peerNo", "start", "callDirection", "duration", "lineId", "filename", "groupedCallsIds"};

        try {
            // The query result is kept in the cursor field inherited from the base class.
            cursor = providerClient.query(ConnectionsContentProvider.CONTENT_URI, newColumns, "account_id=? AND groupLabel IS NULL", new String[]{String.valueOf(accountId)}, "start DESC");
        } catch (RemoteException e) {
            logger.logException(new AppError(AppError.ErrorType.DB_QUERY, authority, "Error querying connections", e));
            return operations;
        }
        if (cursor == null) {
            logger.logException(new AppError(AppError.ErrorType.DB_QUERY, authority, "Error querying connections cursor was NULL"));
            return operations;
        }

        int colIdId = cursor.getColumnIndex("_id");
        int colIdPeerNo = cursor.getColumnIndex("peerNo");
        int colIdStart = cursor.getColumnIndex("start");
        int colIdDirection = cursor.getColumnIndex("callDirection");
        int colIdDuration = cursor.getColumnIndex("duration");
        int colIdLineId = cursor.getColumnIndex("lineId");
        int colIdFilename = cursor.getColumnIndex("filename");
        int colIdGroupedIds = cursor.getColumnIndex("groupedCallsIds");

        String peerNo, peerNo2, lineId, lineId2, filename, filename2, groupedIds2;

        int start2, duration2;
        int direction2;
        int start, duration, direction, id, id2;

        // Becomes 1 when a non-matching row already carries group ids outside an INITIAL sync;
        // both loops then end, leaving older rows as they were.
        stop = 0;

        // Rows come newest first, label rows excluded. Each outer row heads a group, and the inner
        // loop takes in the following rows that isSameGroup accepts.
        while (cursor.moveToNext() && stop == 0) {
            id = cursor.getInt(colIdId);
            peerNo = cursor.getString(colIdPeerNo);
            start = cursor.getInt(colIdStart);
            direction = cursor.getInt(colIdDirection);
            duration = cursor.getInt(colIdDuration);
            lineId = cursor.getString(colIdLineId);
            filename = cursor.getString(colIdFilename);
            // One type code per call, head first, then followers in cursor order; ids follow the
            // same order.
            StringBuilder connectionLabel = new StringBuilder(Helpers.getCallTypeCode(direction, duration));
            StringBuilder connectionIds = new StringBuilder(Integer.toString(id));
            while (cursor.moveToNext() && stop == 0) {
                peerNo2 = cursor.getString(colIdPeerNo);
                groupedIds2 = cursor.getString(colIdGroupedIds);
                start2 = cursor.getInt(colIdStart);
                lineId2 = cursor.getString(colIdLineId);
                filename2 = cursor.getString(colIdFilename);
                if (isSameGroup(peerNo, peerNo2, filename, filename2, start, start2, lineId, lineId2)) {
                    id2 = cursor.getInt(colIdId);
                    direction2 = cursor.getInt(colIdDirection);
                    duration2 = cursor.getInt(colIdDuration);
                    connectionLabel.append(Helpers.getCallTypeCode(direction2, duration2));
                    connectionIds.append(",").append(Integer.toString(id2));
                    // Followers are hidden and lose their own group data, so only the head shows
                    // the group.
                    operations.add(ContentProviderOperation.newUpdate(ConnectionsContentProvider.CONTENT_URI).withSelection("account_id=? AND _id=?", new String[]{String.valueOf(accountId), String.valueOf(id2)}).withValue("groupedCalls", null).withValue("groupedCallsIds", null).withValue("show", 0).build());
                    syncStats.numUpdates++;
                } else {
                    // Stepping back lets the outer moveToNext land on the non-matching row and
                    // make it the next head. For rows A and B from peer 1 and C from peer 2, A
                    // heads, B joins, and C starts a new group. An INITIAL sync never stops early,
                    // so every row is regrouped.
                    if (groupedIds2 == null || groupedIds2.isEmpty() || syncReason == SyncReason.INITIAL) {
                        cursor.moveToPrevious();
                        break;
                    }
                    // an already grouped entry follows, the rest needs no regrouping
                    stop = 1;
                }
            }
            // A head with no followers is still written, with a single code and only its own id.
            operations.add(ContentProviderOperation.newUpdate(ConnectionsContentProvider.CONTENT_URI).withSelection("account_id=? AND _id=?", new String[]{String.valueOf(accountId), String.valueOf(id)}).withValue("groupedCalls", connectionLabel.toString()).withValue("groupedCallsIds", connectionIds.toString()).withValue("show", 1).build());
            syncStats.numUpdates++;
        }
        return operations;
    }

    @Override
    protected AppError performSync() {
        // Voicebox syncs skip every connection step below, including the header and grouping
        // batches.
        if (syncReason == SyncReason.VOICEBOX) return handleLegacyVoiceboxMessages(extras);

        // Per-run state is reset here because the adapter instance lives across runs. Operations
        // left by a failed or cancelled run are dropped; this run builds them again.
        pendingOperations.clear();
        pendingFaxOperations.clear();
        latestStart = 0;
        trackLatestStart = true;
        faxDownloaded = false;
        // Start of the newest connection stored by an earlier successful run, passed to the server
        // as the lower bound of the fetch.
        int lastStart = accountHelper.getLastConnectionsSync();

        GsonConnections connections = connection.getConnections(lastStart);
        // Cancellation returns no error and leaves the provider untouched, because nothing has
        // been applied yet.
        if (cancelled) return null;
        if (EsConnection.getLoginError() != null) return EsConnection.getLoginError();
        if (connections == null) return new AppError(AppError.ErrorType.RESPONSE_NULL);
        if (!connections.statusOkay()) return new AppError(AppError.ErrorType.STATUS_NOT_OKAY, "Status not okay, was " + connections.status);

        // Rebuilt from the provider for this account on every run. Rows come newest first, so for
        // a peer named in several rows the name of the oldest row is kept, since later puts
        // overwrite earlier ones.
        knownConnections.clear();
        peerNames.clear();
        try {
            Cursor cursor = providerClient.query(ConnectionsContentProvider.CONTENT_URI, knownColumns, "account_id=?", selectionArgs, "start DESC");
            if (cursor == null)
                return new AppError(AppError.ErrorType.DB_QUERY, "Cursor was NULL querying known connections");
            while (cursor.moveToNext()) {
                knownConnections.put(cursor.getString(0), new Pair<>(cursor.getInt(1), cursor.getInt(2)));
                String peerNo = cursor.getString(3), peerName = cursor.getString(4);
                if (peerNo != null && !peerNo.isEmpty() && peerName != null && !peerName.isEmpty()) {
                    peerNames.put(peerNo, peerName);
                }
            }
            cursor.close();
        } catch (RemoteException e) {
            return new AppError(AppError.ErrorType.DB_QUERY, "Error querying known connections");
        }

        if (connections.data == null) {
            logger.logInfo("No connections");
        } else {
            for (GsonConnections.Connection connection : connections.data) {
                // Cancelling here drops the operations built so far; the next run clears and
                // rebuilds them.
                if (cancelled) return null;
                if (connection == null) {
                    logger.logWarning("Skipping empty connection");
                    // Null entries are counted as skipped and produce no operation.
                    syncStats.numSkippedEntries++;
                } else {
                    ContentProviderOperation operation = buildConnectionOperation(connection);
                    if (operation != null) pendingOperations.add(operation);
                }
            }
        }

        // The map already includes uuids inserted this run. With 2005 entries, the 5 oldest are
        // deleted.
        if (knownConnections.size() > 2000) {
            // Newest first, so the oldest connections beyond the first 2000 are deleted.
            List<String> toDelete = Arrays.asList(knownConnections.keySet().toArray(new String[0]));
            Collections.sort(toDelete, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    // Comparing b to a sorts by start descending, so the sublist from index 2000
                    // holds the oldest uuids.
                    return knownConnections.get(b).first.compareTo(knownConnections.get(a).first);
                }
            });
            toDelete = toDelete.subList(2000, knownConnections.size());
            pendingOperations.addAll(getBatchForDelete(toDelete));
        }

        if (accountHelper.getTimeLimitCalls() > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_YEAR, accountHelper.getTimeLimitCalls() * -1);
            // Cutoff in seconds; with a limit of 30, every known row whose start is at or before
            // the current time minus 30 days is deleted.
            long targetDate = calendar.getTimeInMillis() / 1000;
            logger.logInfo("Deleting for dsgvo, targetDate[" + new Date(calendar.getTimeInMillis()) + "]");
            List<String> uuidsToDelete = new ArrayList<>();
            for (Map.Entry<String, Pair<Integer, Integer>> entry : knownConnections.entrySet()) {
                try {
                    // An entry whose start can't be read is printed and skipped instead of
                    // aborting the time-limit step.
                    if (entry.getValue().first <= targetDate) uuidsToDelete.add(entry.getKey());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            pendingOperations.addAll(getBatchForDelete(uuidsToDelete));
        }

        // Each batch runs only if the previous one succeeded, and the first error is returned.
        // Headers are built from knownConnections and grouping from a fresh query, so both reflect
        // the writes made before them.
        AppError batchError = applyBatch(pendingOperations);
        if (batchError == null && !pendingFaxOperations.isEmpty())
            batchError = applyBatch(pendingFaxOperations);
        if (batchError == null)
            batchError = applyBatch(getBatchForLabels());
        if (batchError == null)
            batchError = applyBatch(getBatchForGroups());

        // The stored start only moves forward, and not at all when an ongoing call was seen or a
        // batch failed.
        if (batchError == null && trackLatestStart && latestStart > lastStart) accountHelper.setLastConnectionsSync(latestStart);
        return batchError;
    }
}
