/*
 * Gson-mapped profile header holding a display name and ids; only the name and its id have
 * getters, and photoId has no accessor.
 */
package com.samsung.wear.contacts.sync.model;

import com.google.gson.annotations.SerializedName;

public class ProfileInfo {
    @SerializedName("diaplay_name_id")
    private Long displayNameId;
    @SerializedName("photo_id")
    private Long photoId;
    @SerializedName("display_name")
    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public Long getDisplayNameId() {
        return displayNameId;
    }
}
