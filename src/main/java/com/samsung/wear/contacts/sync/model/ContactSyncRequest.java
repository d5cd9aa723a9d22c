/*
 * Gson-mapped sync request for call-log rows: insert, update, delete and REQUEST each hold a
 * TableRowSet of CallLogEntry objects, and meta_data holds a SyncMetaData. Gson matches key names
 * case-sensitively, so the JSON must use the uppercase REQUEST key exactly.
 */
package com.samsung.wear.contacts.sync.model;

import com.google.gson.annotations.SerializedName;

public class ContactSyncRequest {
    @SerializedName("insert")
    private TableRowSet insert;
    @SerializedName("update")
    private TableRowSet update;
    @SerializedName("delete")
    private TableRowSet delete;
    @SerializedName("REQUEST")
    private TableRowSet request;
    /**
     * metaData has a setter but no getter, so this class only writes it and never reads it back.
     */
    @SerializedName("meta_data")
    private SyncMetaData metaData;

    public TableRowSet getDelete() {
        return delete;
    }

    public TableRowSet getInsert() {
        return insert;
    }

    public TableRowSet getRequest() {
        return request;
    }

    public TableRowSet getUpdate() {
        return update;
    }

    public void setDelete(TableRowSet delete) {
        this.delete = delete;
    }

    public void setInsert(TableRowSet insert) {
        this.insert = insert;
    }

    public void setMetaData(SyncMetaData metaData) {
        this.metaData = metaData;
    }

    public void setUpdate(TableRowSet update) {
        this.update = update;
    }
}
