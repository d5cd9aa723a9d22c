package com.samsung.wear.contacts.sync.datasource;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.samsung.wear.contacts.sync.calllog2.CallLogSync;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.model.CallLogEntry;
import com.samsung.wear.contacts.sync.model.TableRowSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class CallLogProviderDataSource implements CallLogDataSource {
    /**
     * Base URI for every query, delete and insert; its authority "logs" is the one passed to
     * applyBatch in insertCallLogs.
     */
    private static final Uri callLogUri = Uri.parse("content://logs/call");

    /**
     * Used for both the content resolver and SharedPreferences; the factory passes the context
     * from AppContextHolder.
     */
    private final Context context;

    public CallLogProviderDataSource(Context context) {
        this.context = context;
    }

    /**
     * Maps one entry to provider columns for an insert and returns null for a null entry, so
     * insertCallLogs skips it. Name, duration and SIM id are added only when non-null, so
     * otherwise those columns are left out of the insert; every other getter is put as returned.
     */
    private ContentValues toContentValues(CallLogEntry entry) {
        if (entry == null) {
            return null;
        }

        ContentValues values = new ContentValues();
        values.put("sec_companion_calllog_id", entry.getId());
        values.put("date", entry.getDate());
        values.put("type", entry.getType());
        values.put("number", entry.getNumber());
        values.put("sec_logtype", entry.getLogType());
        values.put("new", entry.getNew());
        values.put("presentation", entry.getPresentation());
        values.put("features", entry.getFeatures());

        String secLineStatus = entry.getSecLineStatus();
        // True only for a non-null line status when CallLogSync.isAvailable() is true or the
        // status is not "0": null gives false, "1" gives true, and "0" gives true only if the sync
        // is available.
        boolean isOneNumber = (secLineStatus != null && (CallLogSync.isAvailable() || secLineStatus.compareTo("0") != 0));
        values.put("sec_is_one_number_service", isOneNumber);

        values.put("sec_contact_id", entry.getContactId());

        if (entry.getName() != null) {
            values.put("name", entry.getName());
        }
        if (entry.getDuration() != null) {
            values.put("duration", entry.getDuration());
        }
        if (entry.getSimId() != null) {
            values.put("sec_sim_id", entry.getSimId());
        }

        values.put("sec_smartcall", entry.getSmartCall());
        values.put("sec_custom2", entry.getSecCustom2());
        values.put("sec_cmc_device", entry.getSecCmcDevice());
        values.put("data2", entry.getData2());
        values.put("sec_stir_shaken", entry.getStirShaken());

        values.put("subscription_id", entry.getSubscriptionId());
        values.put("subscription_component_name", entry.getSubscriptionComponentName());

        return values;
    }

    /**
     * Builds a clause to append to a column name, e.g. [12, 34] gives " IN (12,34)". Null or empty
     * input gives null, so callers check for emptiness before concatenating.
     */
    private String buildIdInClause(ArrayList<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return null;
        }
        return " IN (" + TextUtils.join(",", ids) + ")";
    }

    /**
     * Same output as buildIdInClause but joins a copy of the list; used by
     * queryExistingCallLogIds.
     */
    private String buildIdInClauseFromList(ArrayList<Long> ids) {
        if (ids == null || ids.size() == 0) {
            return null;
        }
        return " IN (" + TextUtils.join(",", new ArrayList<>(ids)) + ")";
    }

    /**
     * Column holding the companion-side id; ITC is a one-column projection of it for queries that
     * need only that id.
     */
    private final static String SCID = "sec_companion_calllog_id";
    private final static String ITC[] = {SCID};

    /**
     * Deletes rows matching whereClause with sec_deleted_flag=true added to the URI, and returns
     * the affected-row count from ContentResolver.delete. deleteAllCallLogs passes null, which
     * means no selection; the clause is logged after the delete runs.
     */
    private int deleteByQuery(String whereClause) {
        Uri deleteUri = callLogUri.buildUpon()
                .appendQueryParameter("sec_deleted_flag", "true")
                .build();
        int affected = context.getContentResolver().delete(deleteUri, whereClause, null);
        SettingsFacade.debug("CallLogProviderDataSource", "delete CallLog selection: " + whereClause);
        return affected;
    }

    /**
     * Parses the comma-separated string saved by persistNotificationCallLogIds and drops parts
     * that are not longs: "3,x,7" gives [3, 7], and a missing or empty value gives an empty list.
     */
    private ArrayList<Long> loadNotificationCallLogIds() {
        SharedPreferences prefs = context.getSharedPreferences("sync_preference", Context.MODE_PRIVATE);
        String stored = prefs.getString("notification_call_log_ids", "");
        String[] parts = TextUtils.split(stored, ",");
        return Arrays.stream(parts)
                .map(part -> {
                    try {
                        return Long.parseLong(part);
                    } catch (NumberFormatException ignored) {
                        return null;
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Returns, as strings, the ids from rowSet that already have a provider row. Ids that fail to
     * parse are logged and left out; if none parse, no query runs and the set is empty.
     * insertCallLogs compares these strings with entry.getId(), so a match needs the same text.
     */
    private HashSet<String> queryExistingCallLogIds(TableRowSet rowSet) {
        ArrayList<Long> ids = new ArrayList<>();
        for (CallLogEntry entry : rowSet.getRows()) {
            try {
                ids.add(Long.parseLong(entry.getId()));
            } catch (Exception e) {
                SettingsFacade.infoIfSecLevel("CallLogProviderDataSource", e.getMessage());
            }
        }

        HashSet<String> existingIds = new HashSet<>();
        String inClause = buildIdInClauseFromList(ids);
        if (inClause == null) {
            return existingIds;
        }

        Cursor cursor = context.getContentResolver().query(callLogUri, ITC, SCID + inClause, null, null);
        try {
            while (cursor.moveToNext()) {
                int idIndex = cursor.getColumnIndex(SCID);
                existingIds.add(cursor.getString(idIndex));
            }
            return existingIds;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Stores ids as one comma-joined string under notification_call_log_ids, replacing any earlier
     * value; [3, 7] becomes "3,7". apply() commits the write asynchronously.
     */
    private void persistNotificationCallLogIds(ArrayList<Long> ids) {
        SharedPreferences prefs = context.getSharedPreferences("sync_preference", Context.MODE_PRIVATE);

        String existing = "";
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(existing)) {
            sb.append(existing).append(",");
        }
        sb.append(TextUtils.join(",", ids));

        prefs.edit().putString("notification_call_log_ids", sb.toString()).apply();
    }

    @Override
    public ArrayList<Long> getNotificationCallLogIds() {
        return loadNotificationCallLogIds();
    }

    @Override
    public ArrayList<Long> getAllSyncedIds() {
        SettingsFacade.debug("CallLogProviderDataSource", "get all ids of synced call logs");
        ArrayList<Long> result = new ArrayList<>();
        // The deleted flag is written into the URI string here rather than added via buildUpon.
        Uri uri = Uri.parse("content://logs/call?sec_deleted_flag=true");
        // Keeps only rows with a positive companion id; rows with 0 or NULL in that column are
        // excluded, and results come back in ascending id order.
        String selection = "sec_companion_calllog_id > 0";
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"sec_companion_calllog_id"}, selection, null, "sec_companion_calllog_id");
        try {
            while (cursor.moveToNext()) {
                int column_id_index = cursor.getColumnIndex("sec_companion_calllog_id");
                result.add(cursor.getLong(column_id_index));
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void setCallLogInitialSyncStatus(int status) {
        SharedPreferences preferences = context.getSharedPreferences("sync_preference", Context.MODE_PRIVATE);
        // The -1 default means the first call stores any status other than -1. The getter defaults
        // to 0 instead, so before any write it reads 0.
        int current = preferences.getInt("call_log_initial_sync_status", -1);
        if (current != status) {
            preferences.edit().putInt("call_log_initial_sync_status", status).apply();
        }
    }

    @Override
    public ArrayList<Long> getDeletedIds() {
        ArrayList<Long> result = new ArrayList<>();
        Uri uri = callLogUri.buildUpon()
                .appendQueryParameter("sec_deleted_flag", "true")
                .build();
        // Rows marked sec_deleted = 1, read through the same flagged URI that deleteByQuery uses
        // and returned as companion ids in ascending order.
        String selection = "sec_deleted = 1";
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"sec_companion_calllog_id", "sec_deleted"}, selection, null, "sec_companion_calllog_id");
        try {
            while (cursor.moveToNext()) {
                int column_idx = cursor.getColumnIndex("sec_companion_calllog_id");
                result.add(cursor.getLong(column_idx));
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public boolean deleteCallLogs(TableRowSet rowSet) {
        // A null rowSet returns true, but a set whose entries all have null ids returns false.
        if (rowSet == null) {
            SettingsFacade.debug("CallLogProviderDataSource", "no data to delete");
            return true;
        }

        SettingsFacade.debug("CallLogProviderDataSource", "delete call log");
        ArrayList<CallLogEntry> entries = rowSet.getRows();
        ArrayList<Long> ids = new ArrayList<>();

        for (CallLogEntry entry : entries) {
            if (entry.getId() == null) {
                continue;
            }
            // No catch here, unlike queryExistingCallLogIds, so a non-numeric id ends the call
            // with NumberFormatException.
            ids.add(Long.parseLong(entry.getId()));
        }


        if (ids.isEmpty()) {
            SettingsFacade.debug("CallLogProviderDataSource", "there is no id");
            return false;
        }

        String selection = SCID + buildIdInClause(ids);
        // The affected count is ignored, so true is returned even when no row matched.
        deleteByQuery(selection);
        return true;
    }

    @Override
    public ArrayList<Long> getReadIds(ArrayList<Long> ids) {
        ArrayList<Long> result = new ArrayList<>();
        String inClause = buildIdInClause(ids);
        if (inClause == null) {
            return result;
        }
        // E.g. ids [5, 9] give "sec_companion_calllog_id IN (5,9) AND is_read = 1", so the result
        // is the subset of the given ids whose rows are read. Null or empty input returned early
        // without a query.
        String selection = SCID + inClause + " AND is_read = 1";
        Cursor cursor = context.getContentResolver().query(callLogUri, ITC, selection, null, null);
        try {
            while (cursor.moveToNext()) {
                int column_idx = cursor.getColumnIndex("sec_companion_calllog_id");
                long id = cursor.getLong(column_idx);
                result.add(id);
            }
            return result;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public boolean deleteCallLogsByIds(ArrayList<Long> ids) {
        // The list must be non-null, since isEmpty() is called on it directly; an empty list
        // returns true without touching the provider.
        if (ids.isEmpty()) {
            SettingsFacade.debug("CallLogProviderDataSource", "no data to delete");
            return true;
        }

        SettingsFacade.debug("CallLogProviderDataSource", "start to delete call logs");
        String selection = SCID + buildIdInClause(ids);
        deleteByQuery(selection);
        return true;
    }

    @Override
    public void setCallLogSyncStatus(int status) {
        SharedPreferences preferences = context.getSharedPreferences("sync_preference", Context.MODE_PRIVATE);
        // Same change-only write as setCallLogInitialSyncStatus, under call_log_sync_status.
        int current = preferences.getInt("call_log_sync_status", -1);
        if (current != status) {
            preferences.edit().putInt("call_log_sync_status", status).apply();
        }
    }

    @Override
    public ArrayList<Long> getPendingDeleteIds() {
        // Always a new empty list; no pending deletes are tracked here.
        return new ArrayList<>();
    }

    @Override
    public int getCallLogInitialSyncStatus() {
        SharedPreferences preferences = context.getSharedPreferences("sync_preference", Context.MODE_PRIVATE);
        return preferences.getInt("call_log_initial_sync_status", 0);
    }

    @Override
    public void setMessageCallLogSupportStatus(boolean supported) {
        SharedPreferences preferences = context.getSharedPreferences("sync_preference", Context.MODE_PRIVATE);
        // With a default of false, a first call with false writes nothing.
        boolean current = preferences.getBoolean("message_call_log_support_status", false);
        if (current != supported) {
            preferences.edit().putBoolean("message_call_log_support_status", supported).apply();
        }
    }

    @Override
    public boolean updateCallLogs(TableRowSet rowSet) {
        if (rowSet == null) {
            SettingsFacade.debug("CallLogProviderDataSource", "no data to update");
            return true;
        }
        // Returns true and changes no rows, whatever rowSet holds.
        SettingsFacade.debug("CallLogProviderDataSource", "do nothing with update operation");
        return true;
    }

    @Override
    public int deleteAllCallLogs() {
        // Null selection: every row the provider exposes through the flagged URI is deleted, and
        // the count is returned.
        return deleteByQuery(null);
    }

    @Override
    public boolean insertCallLogs(TableRowSet rowSet) {
        if (rowSet == null) {
            SettingsFacade.debug("CallLogProviderDataSource", "no data to insert");
            return true;
        }

        int total = rowSet.getRows().size();
        SettingsFacade.info("CallLogProviderDataSource", "call logs count: " + total);
        boolean success = true;

        // Dedupe step: entries whose id already has a provider row are skipped, so rerunning an
        // insert with the same rows adds nothing.
        Set<String> existingIds = queryExistingCallLogIds(rowSet);
        ArrayList<CallLogEntry> filteredRows = new ArrayList<>();
        for (CallLogEntry entry : rowSet.getRows()) {
            if (existingIds.contains(entry.getId())) {
                SettingsFacade.info("CallLogProviderDataSource", "already inserted call log");
                continue;
            }
            filteredRows.add(entry);
        }

        int filteredTotal = filteredRows.size();
        SettingsFacade.info("CallLogProviderDataSource", "actual call logs count: " + filteredTotal);

        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (CallLogEntry entry : filteredRows) {
            ContentValues values = toContentValues(entry);
            if (values == null) {
                continue;
            }

            ContentProviderOperation op = ContentProviderOperation.newInsert(callLogUri)
                    .withValues(values)
                    .build();
            operations.add(op);

            // Apply in batches of 400; a failed batch marks the result but insertion goes on
            if (400 <= operations.size()) {
                try {
                    context.getContentResolver().applyBatch("logs", operations);
                } catch (RuntimeException | RemoteException | OperationApplicationException e) {
                    SettingsFacade.infoIfSecLevel("CallLogProviderDataSource", "insert error!");
                    e.printStackTrace();
                    success = false;
                } finally {
                    // Clearing even after a failure keeps a failed batch from being resent with
                    // the next one.
                    operations.clear();
                }
            }
        }

        try {
            // Applies the remainder, which is an empty list when the new-entry count is a multiple
            // of 400 or everything was filtered out.
            context.getContentResolver().applyBatch("logs", operations);
        } catch (RuntimeException | RemoteException | OperationApplicationException e) {
            SettingsFacade.infoIfSecLevel("CallLogProviderDataSource", "insert error! " + e);
            e.printStackTrace();
            return false;
        } finally {
            operations.clear();
        }

        return success;
    }

    @Override
    public void saveNotificationCallLogIds(ArrayList<Long> ids) {
        persistNotificationCallLogIds(ids);
    }
}
