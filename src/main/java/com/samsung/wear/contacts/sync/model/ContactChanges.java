/*
 * Gson-mapped contact changes that group raw contacts into insert, update, delete and favorites
 * collections, each a RawContactCollection with its own count. The class has only getters, so
 * instances come from deserialization, and a key absent from the JSON makes its getter return
 * null.
 */
package com.samsung.wear.contacts.sync.model;

import com.google.gson.annotations.SerializedName;

public class ContactChanges {
    @SerializedName("insert")
    private RawContactCollection insert;
    @SerializedName("update")
    private RawContactCollection update;
    @SerializedName("delete")
    private RawContactCollection delete;
    @SerializedName("favorites")
    private RawContactCollection favorites;

    public RawContactCollection getDelete() {
        return delete;
    }

    public RawContactCollection getFavorites() {
        return favorites;
    }

    public RawContactCollection getInsert() {
        return insert;
    }

    public RawContactCollection getUpdate() {
        return update;
    }
}
