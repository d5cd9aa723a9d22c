/*
 * Links call-log rows flagged as One Number service calls to matching call entries and uploads the
 * outcome as a JSON file. uploadCallLog handles one local row per call: findNextLog picks the
 * newest unsynced flagged row. It then either matches that row against an incoming TableRowSet
 * through mergeWithBatch, or against rows that already carry a sec_companion_calllog_id through
 * mergeWithServerLog. A match needs the same number, dates within 150 seconds and a compatible
 * call type, and it writes a companion id into the local row, which takes that row out of later
 * unsynced queries. Any entry the merge returns is serialized by buildJson, written by
 * writeJsonFile and handed to the Transport.
 */
package com.samsung.wear.contacts.sync.calllog2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;

import com.google.gson.Gson;

import com.samsung.wear.contacts.sync.enums.SyncScope;
import com.samsung.wear.contacts.sync.model.CallLogEntry;
import com.samsung.wear.contacts.sync.model.ContactSyncRequest;
import com.samsung.wear.contacts.sync.model.SyncMetaData;
import com.samsung.wear.contacts.sync.model.TableRowSet;
import com.samsung.wear.contacts.sync.message.Transport;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class CallLogSync {
    /**
     * Every query, update and delete in the class goes through this single provider URI, so they
     * all act on the same table.
     */
    private static final Uri CALL_LOG_URI = Uri.parse("content://logs/call");

    /**
     * Columns read from already linked rows in mergeWithServerLog; it lacks number, sec_sim_id and
     * presentation, so a cursor built with it must never be passed to fillEntryFromCursor.
     */
    static String[] SYNC_PROJECTION = {
            "_id",
            "sec_companion_calllog_id",
            "date",
            "duration",
            "type",
            "sec_logtype"
    };

    /**
     * Columns of the unsynced-row query; it covers every column that findNextLog, mergeWithBatch,
     * mergeWithServerLog and fillEntryFromCursor read from the local cursor, so a column added to
     * those reads must be added here too.
     */
    static String[] FULL_PROJECTION = {
            "_id",
            "date",
            "type",
            "sec_logtype",
            "sec_sim_id",
            "number",
            "duration",
            "presentation",
            "sec_is_one_number_service"
    };

    /**
     * Processes at most one local row and sends at most one file per call. In batch mode the entry
     * returned by mergeWithBatch is itself one of updateSet's rows, so it is removed afterwards to
     * keep it from being matched again; a null result, from no match or from a merge that needs no
     * upload, sends nothing.
     */
    public static void uploadCallLog(Transport transport, TableRowSet updateSet) {
        CallLogEntry logCandidate = findNextLog(updateSet);

        if (logCandidate != null) {
            sendLog(transport, logCandidate);

            if (updateSet != null) {
                updateSet.getRows().remove(logCandidate);
            }
        }
    }

    /**
     * Fill entry from cursor
     */
    private static void fillEntryFromCursor(Cursor cursor, CallLogEntry entry) {
        // Copies the current row's call details into entry as strings, overwriting those fields
        // but leaving the entry's id as it was; the cursor must sit on a row that has the
        // FULL_PROJECTION columns.
        String type = cursor.getString(cursor.getColumnIndex("type"));
        String date = cursor.getString(cursor.getColumnIndex("date"));
        String logType = cursor.getString(cursor.getColumnIndex("sec_logtype"));
        String simId = cursor.getString(cursor.getColumnIndex("sec_sim_id"));
        String number = cursor.getString(cursor.getColumnIndex("number"));
        String duration = cursor.getString(cursor.getColumnIndex("duration"));
        String presentation = cursor.getString(cursor.getColumnIndex("presentation"));

        entry.setType(type);
        entry.setDate(String.valueOf(date));
        entry.setLogType(logType);
        entry.setSimId(simId);
        entry.setNumber(number);
        entry.setDuration(duration);
        entry.setPresentation(presentation);
    }

    /**
     * Write JSON string to file
     */
    private static File writeJsonFile(Context context, String jsonString) {
        // Makes sure the app files directory and its upload subdirectory exist; mkdirs results are
        // only logged, and a failed mkdirs surfaces later as an IOException from createNewFile.
        File contactfile = new File(context.getFilesDir().getAbsolutePath());
        if (!contactfile.exists()) {
            boolean result = contactfile.mkdirs();
            SettingsFacade.debug("OneNumberUtil", "mkdir result: " + result);
        }

        File contactfileupload = new File(context.getFilesDir().getAbsolutePath() + "/upload/");
        if (!contactfileupload.exists()) {
            boolean result = contactfileupload.mkdirs();
            SettingsFacade.debug("OneNumberUtil", "mkdir result: " + result);
        }

        // The file name is the fixed prefix, the current epoch milliseconds and .dat, so calls
        // made in different milliseconds get different names.
        String fileName = "SALogsJSONFile_upload_update" + System.currentTimeMillis() + ".dat";
        File file = new File(contactfileupload + "/" + fileName);

        try {
            // A false result means the name already exists; it is only logged, and the stream
            // below then overwrites that file's contents.
            boolean createResult = file.createNewFile();
            SettingsFacade.debug("OneNumberUtil", " create file result: " + createResult);
        } catch (IOException e) {
            SettingsFacade.error("OneNumberUtil", "createNewFile error: " + e);
            return null;
        }

        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             BufferedOutputStream bf = new BufferedOutputStream(fileOutputStream)) {
            // Any IOException while creating or writing returns null, which sendLog treats as
            // nothing to send.
            byte[] data = jsonString.getBytes();
            bf.write(data);
        } catch (IOException e) {
            SettingsFacade.error("OneNumberUtil", "error: " + e);
            return null;
        }

        return file;
    }

    /**
     * Build JSON from single call log
     */
    private static String buildJson(CallLogEntry entry) {
        // Wraps the single entry in a one-row table named logs, the same TableRowSet shape as a
        // batch.
        TableRowSet set = new TableRowSet();
        set.setTableName("logs");

        ArrayList<CallLogEntry> list = new ArrayList<>();
        list.add(entry);
        set.setRows(list);

        ContactSyncRequest request = new ContactSyncRequest();

        // Throws NumberFormatException if the type is null or not numeric. Type 2,
        // CallLog.Calls.OUTGOING_TYPE, goes out as an insert with metadata, here totalContacts 1
        // and fileIndex "1:1" for the one-row set; any other type, such as 1 for incoming, goes
        // out as an update with no metadata.
        int type = Integer.parseInt(entry.getType());

        if (type == 2) { // outgoing call
            SyncMetaData metaData = new SyncMetaData();
            metaData.setTotalContacts((long) set.getRows().size());
            metaData.setFileIndex("1:1");

            request.setInsert(set);
            request.setMetaData(metaData);
        } else { // other calls
            request.setUpdate(set);
        }

        Gson gson = new Gson();
        return gson.toJson(request);
    }

    /**
     * Delete call log entry
     */
    private static void deleteCallLog(int _id) {
        String[] selectionArgs = {String.valueOf(_id)};
        // The sec_deleted_flag query parameter is passed to the provider with the delete, and the
        // row is chosen by its _id.
        Uri deleteTempUri = CALL_LOG_URI.buildUpon()
                .appendQueryParameter("sec_deleted_flag", "true")
                .build();
        AppContextHolder.getContext().getContentResolver().delete(deleteTempUri, "_id = ?", selectionArgs);
    }

    /**
     * Query call logs that are not yet synced
     */
    private static Cursor queryUnsyncedLogs() {
        ContentResolver cr = AppContextHolder.getContext().getContentResolver();
        // Selects rows without a companion id, newest first, so findNextLog always starts from the
        // most recent unsynced call.
        return cr.query(CALL_LOG_URI, FULL_PROJECTION,
                "( sec_companion_calllog_id is null )", null,
                "date DESC");
    }

    /**
     * Update call log with new values
     */
    private static void updateCallLog(int _id, ContentValues update) {
        String[] selectionArgs = {String.valueOf(_id)};
        ContentResolver cr = AppContextHolder.getContext().getContentResolver();
        // Changes only the row with the given _id; columns absent from update keep their values.
        cr.update(CALL_LOG_URI, update, "_id = ?", selectionArgs);
    }

    /**
     * Check if call times are within 2.5 minutes of each other
     */
    private static boolean isWithinTimeWindow(long date1, long date2, long duration, int type) {
        final long TIME_DIFFERENCE_THRESHOLD = 150000; // 2.5 minutes in milliseconds

        // Both callers pass the local row's date as date1 and the candidate's as date2, so a
        // positive difference means the local call is later.
        long difference = date1 - date2;

        // For a local call answered elsewhere, the local date may trail the candidate by at most
        // the candidate's duration, given in seconds. Example: local 1,000,000 ms, candidate
        // 940,000 ms, difference 60,000; with 30 s, 60,000 − 30,000 > 0 rejects it, while with 90
        // s this check passes and the window below accepts it.
        if (type == CallLog.Calls.ANSWERED_EXTERNALLY_TYPE) {
            if (difference - duration * 1000 > 0) {
                return false;
            }
        }

        // Both bounds are inclusive, so a difference of exactly 150000 ms either way still
        // matches.
        return -TIME_DIFFERENCE_THRESHOLD <= difference && difference <= TIME_DIFFERENCE_THRESHOLD;
    }

    /**
     * Check if call types match (outgoing, incoming, etc.)
     */
    private static boolean isMatchingCallType(int localType, int candidateType) {
        // The pairs are not symmetric: local incoming matches a candidate answered externally or
        // missed, local answered externally matches only incoming, outgoing matches only outgoing,
        // and missed and rejected match each other or themselves. Any other local type, such as
        // voicemail or blocked, never matches.
        switch (localType) {
            case CallLog.Calls.OUTGOING_TYPE:
                return candidateType == CallLog.Calls.OUTGOING_TYPE;

            case CallLog.Calls.INCOMING_TYPE:
                return candidateType == CallLog.Calls.ANSWERED_EXTERNALLY_TYPE ||
                        candidateType == CallLog.Calls.MISSED_TYPE;

            case CallLog.Calls.MISSED_TYPE:
            case CallLog.Calls.REJECTED_TYPE:
                return candidateType == CallLog.Calls.MISSED_TYPE ||
                        candidateType == CallLog.Calls.REJECTED_TYPE;

            case CallLog.Calls.ANSWERED_EXTERNALLY_TYPE:
                return candidateType == CallLog.Calls.INCOMING_TYPE;

            default:
                return false;
        }
    }

    /**
     * Merge with batch updates
     */
    private static CallLogEntry mergeWithBatch(Cursor localLog, TableRowSet updateSet) {
        // Scans the batch rows in order and acts on the first that passes the number, time and
        // type checks. Numbers are compared after normalizing, so formatting differences do not
        // prevent a match.
        String oneNumber = localLog.getString(localLog.getColumnIndex("number"));
        String normalizedOneNumber = PhoneNumberUtils.normalizeNumber(oneNumber);

        long oneTime = localLog.getLong(localLog.getColumnIndex("date"));
        int oneTypeOrg = localLog.getInt(localLog.getColumnIndex("type"));
        int oneId = localLog.getInt(localLog.getColumnIndex("_id"));

        Iterator<CallLogEntry> iter = updateSet.getRows().iterator();

        while (iter.hasNext()) {
            CallLogEntry updateLog = iter.next();

            String candidateNormalized = PhoneNumberUtils.normalizeNumber(updateLog.getNumber());

            if (!candidateNormalized.equals(normalizedOneNumber)) {
                continue;
            }

            // A non-numeric date or duration in a batch row throws NumberFormatException, which
            // neither this method nor findNextLog catches.
            long candidateTime = Long.parseLong(updateLog.getDate());
            long duration = Long.parseLong(updateLog.getDuration());

            if (!isWithinTimeWindow(oneTime, candidateTime, duration, oneTypeOrg)) {
                continue;
            }

            // Whenever a match is accepted below, the local row receives the batch row's id as its
            // companion id, which removes it from queryUnsyncedLogs results.
            ContentValues oneCustomerUpdate = new ContentValues();
            oneCustomerUpdate.put(
                    "sec_companion_calllog_id",
                    updateLog.getId());

            int candidateType = Integer.parseInt(updateLog.getType());

            if (!isMatchingCallType(oneTypeOrg, candidateType)) {
                continue;
            }

            // For incoming, rejected or outgoing candidates the local row absorbs the batch row:
            // it takes the candidate's type, and for incoming also its date, log type, SIM,
            // duration and presentation. An outgoing candidate is accepted only with an identical
            // date and log type; otherwise the scan moves on to the next batch row.
            if (candidateType == CallLog.Calls.INCOMING_TYPE ||
                    candidateType == CallLog.Calls.REJECTED_TYPE ||
                    candidateType == CallLog.Calls.OUTGOING_TYPE) {

                oneCustomerUpdate.put(CallLog.Calls.TYPE, candidateType);

                if (candidateType == CallLog.Calls.INCOMING_TYPE) {
                    oneCustomerUpdate.put(CallLog.Calls.DATE, updateLog.getDate());
                    oneCustomerUpdate.put("sec_logtype", updateLog.getLogType());
                    oneCustomerUpdate.put("sec_sim_id", updateLog.getSimId());
                    oneCustomerUpdate.put(CallLog.Calls.DURATION, updateLog.getDuration());
                    oneCustomerUpdate.put("presentation", updateLog.getPresentation());
                } else if (candidateType == CallLog.Calls.OUTGOING_TYPE) {
                    int candidateLogType = Integer.parseInt(updateLog.getLogType());
                    int oneLogType = localLog.getInt(
                            localLog.getColumnIndex("sec_logtype"));

                    if (oneTime != candidateTime || candidateLogType != oneLogType) {
                        SettingsFacade.debug("OneNumberUtil",
                                "outgoing type is not same ");
                        continue;
                    }
                    SettingsFacade.debug("OneNumberUtil", "merge outgoing type");
                }

                // The row is removed through the list rather than the iterator, but the method
                // returns at once, so the iteration never resumes after the list has changed.
                updateSet.getRows().remove(updateLog);

                // The local entry takes over the batch entry, so nothing is sent back
                updateCallLog(oneId, oneCustomerUpdate);
                return null;
            }

            // For missed or answered-externally candidates the batch row is instead overwritten
            // with the local values, keeping its own id, and returned so that uploadCallLog sends
            // it and drops it from the batch. Example: a local incoming call matching a batch
            // missed call is sent as an update with the local incoming details.
            fillEntryFromCursor(localLog, updateLog);
            updateCallLog(oneId, oneCustomerUpdate);
            return updateLog;
        }

        // A row that matches nothing keeps its null companion id and is therefore picked again by
        // the next findNextLog call.
        return null;
    }

    /**
     * Merge with call logs that are already synced
     */
    private static CallLogEntry mergeWithServerLog(Cursor localLogCursor) {
        // For an outgoing local row the shortcut below returns before any query: the entry has no
        // id and the local row is left unchanged, and buildJson sends it as an insert.
        long oneNumberTime = localLogCursor.getLong(localLogCursor.getColumnIndex("date"));
        int oneNumberTypeOrg = localLogCursor.getInt(localLogCursor.getColumnIndex("type"));
        int oneNumberId = localLogCursor.getInt(localLogCursor.getColumnIndex("_id"));
        String oneNumber = localLogCursor.getString(localLogCursor.getColumnIndex("number"));

        // Get normalized number
        String normalizedOneNumber = PhoneNumberUtils.normalizeNumber(oneNumber);

        // The raw number is compared with the number column and the normalized one with
        // normalized_number, so a stored row matches on either form.
        String[] selectionArgs = {oneNumber, normalizedOneNumber};
        String SYNC_SELECTION =
                "(number = ? OR normalized_number = ?) AND ( sec_companion_calllog_id not null ) ";

        CallLogEntry mergedLog;

        if (oneNumberTypeOrg == 2) { // outgoing
            mergedLog = new CallLogEntry();
            fillEntryFromCursor(localLogCursor, mergedLog);
            return mergedLog;
        }

        // Only rows that already hold a companion id are candidates, newest first, and the first
        // that passes the time and type checks decides the merge.
        try (Cursor mobileCursor = AppContextHolder.getContext().getContentResolver().query(
                CALL_LOG_URI, SYNC_PROJECTION, SYNC_SELECTION, selectionArgs, "date DESC")) {

            if (mobileCursor == null) {
                return null;
            }

            while (mobileCursor.moveToNext()) {
                int oneId;
                long candidateTime = mobileCursor.getLong(mobileCursor.getColumnIndex("date"));
                long duration = mobileCursor.getLong(mobileCursor.getColumnIndex("duration"));

                if (!isWithinTimeWindow(oneNumberTime, candidateTime, duration, oneNumberTypeOrg)) {
                    continue;
                }

                oneId = mobileCursor.getInt(mobileCursor.getColumnIndex("_id"));
                int companionId = mobileCursor.getInt(
                        mobileCursor.getColumnIndex("sec_companion_calllog_id"));
                int candidateType = mobileCursor.getInt(mobileCursor.getColumnIndex("type"));

                if (!isMatchingCallType(oneNumberTypeOrg, candidateType)) {
                    continue;
                }

                ContentValues oneCustomerUpdate = new ContentValues();
                oneCustomerUpdate.put(
                        "sec_companion_calllog_id", companionId);

                // If the candidate is incoming or rejected, the local unsynced row is deleted and
                // the linked row stays untouched. Otherwise the local row takes the candidate's
                // companion id and the candidate row is deleted; an outgoing candidate also needs
                // the same date and log type.
                if (candidateType == CallLog.Calls.INCOMING_TYPE ||
                        candidateType == CallLog.Calls.REJECTED_TYPE) {
                    oneId = oneNumberId;
                } else {
                    if (candidateType == CallLog.Calls.OUTGOING_TYPE) {
                        int candidateLogType = mobileCursor.getInt(
                                mobileCursor.getColumnIndex("sec_logtype"));
                        int oneLogType = localLogCursor.getInt(
                                localLogCursor.getColumnIndex("sec_logtype"));
                        if (oneNumberTime != candidateTime || candidateLogType != oneLogType) {
                            SettingsFacade.debug("OneNumberUtil",
                                    "outgoing type is not same ");
                            continue;
                        }
                    }
                    updateCallLog(oneNumberId, oneCustomerUpdate);
                }

                // Remove the row that is not kept
                deleteCallLog(oneId);

                // The returned entry carries the companion id together with the local row's
                // details, so buildJson sends it as an update of that linked entry.
                mergedLog = new CallLogEntry();
                mergedLog.setId(String.valueOf(companionId));
                fillEntryFromCursor(localLogCursor, mergedLog);
                return mergedLog;
            }
        } catch (Exception e) {
            // An exception from the query, the update or the delete ends here with null, so
            // nothing is sent for this row.
            SettingsFacade.error("OneNumberUtil", "Merge with candidate mobileCursor failed");
            return null;
        }

        return null;
    }

    /**
     * Find next log to process
     */
    private static CallLogEntry findNextLog(TableRowSet updateSet) {
        // Only the first row with a non-zero sec_is_one_number_service flag is processed, and its
        // merge result is returned even when null, so later flagged rows wait for later calls.
        try (Cursor localLogCursor = queryUnsyncedLogs()) {
            while (localLogCursor.moveToNext()) {
                int isOneNumberService = localLogCursor.getInt(
                        localLogCursor.getColumnIndex("sec_is_one_number_service"));

                if (isOneNumberService == 0) {
                    continue;
                }

                CallLogEntry result;
                if (updateSet != null) {
                    result = mergeWithBatch(localLogCursor, updateSet);
                } else {
                    result = mergeWithServerLog(localLogCursor);
                }

                return result;
            }
        }

        return null;
    }

    /**
     * Send log via transport
     */
    private static void sendLog(Transport transport, CallLogEntry updateLog) {
        // No file is handed to the transport if the file could not be created or written.
        String jsonString = buildJson(updateLog);
        File file = writeJsonFile(AppContextHolder.getContext(), jsonString);

        if (file == null) {
            SettingsFacade.error("OneNumberUtil", "file is null!");
            return;
        }

        SettingsFacade.debug("OneNumberUtil",
                "send calllog update file id : " + updateLog.getId()
                        + ", type : " + updateLog.getType());

        // Each file goes out with SyncScope.ALL, and this method does not delete it after sending.
        transport.sendFile(file, SyncScope.ALL);
    }


    /**
     * Reports availability without any check and returns true in every case.
     */
    public static boolean isAvailable() {
        return true;
    }
}
