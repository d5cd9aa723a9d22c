/*
 * Names a table and holds its rows as CallLogEntry objects, and ContactSyncRequest carries four of
 * these; the table name has a setter but no getter.
 */
package com.samsung.wear.contacts.sync.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TableRowSet {
    @SerializedName("table")
    private String tableName;
    @SerializedName("rows")
    private ArrayList<CallLogEntry> rows;

    public ArrayList<CallLogEntry> getRows() {
        return rows;
    }

    public void setRows(ArrayList<CallLogEntry> rows) {
        this.rows = rows;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }
}
