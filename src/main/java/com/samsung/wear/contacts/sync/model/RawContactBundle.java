/*
 * Pairs one ContactRecord with its RawContactData rows, forming the unit that RawContactCollection
 * lists. Every field has a getter and a setter, so bundles can be built in code as well as read
 * from JSON.
 */
package com.samsung.wear.contacts.sync.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RawContactBundle {
    @SerializedName("raw_contact")
    private ContactRecord rawContact;
    @SerializedName("data_list")
    private ArrayList<RawContactData> dataList;
    @GsonExcluded
    private long timestamp = 0;

    public ArrayList<RawContactData> getDataList() {
        return dataList;
    }

    public ContactRecord getRawContact() {
        return rawContact;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setDataList(ArrayList<RawContactData> dataList) {
        this.dataList = dataList;
    }

    public void setRawContact(ContactRecord rawContact) {
        this.rawContact = rawContact;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
