/*
 * Gson-mapped profile sync message: a ProfileInfo header, its RawContactData rows and an update
 * collection of raw contact bundles. It has getters only, so deserialization supplies its values.
 */
package com.samsung.wear.contacts.sync.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ProfileSyncPayload {
    @SerializedName("profile")
    private ProfileInfo profile;
    @SerializedName("data_list")
    private ArrayList<RawContactData> dataList;
    @SerializedName("update")
    private RawContactCollection update;

    public ArrayList<RawContactData> getDataList() {
        return dataList;
    }

    public ProfileInfo getProfile() {
        return profile;
    }

    public RawContactCollection getUpdate() {
        return update;
    }
}
