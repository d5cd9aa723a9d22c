/*
 * Gson-mapped call record with an id, name, number, date and two String status fields; only getId
 * is exposed, and Gson alone reads and writes the other values.
 */
package com.samsung.wear.contacts.sync.model;

import com.google.gson.annotations.SerializedName;

public class SmartCallRecord {
    @SerializedName("_id")
    private String id;
    @SerializedName("name")
    private String name;
    @SerializedName("number")
    private String number;
    @SerializedName("date")
    private String date;
    @SerializedName("smartCall")
    private String smartCall;
    @SerializedName("stirShaken")
    private String stirShaken;

    public String getId() {
        return id;
    }
}
