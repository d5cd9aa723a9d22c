/*
 * Write-only metadata attached to a ContactSyncRequest: a file index held as a String and a total
 * contact count as a Long, each set through its setter.
 */
package com.samsung.wear.contacts.sync.model;

import com.google.gson.annotations.SerializedName;

public class SyncMetaData {
    @SerializedName("file_index")
    private String fileIndex;
    @SerializedName("total_number_of_contacts")
    private Long   totalContacts;

    public void setFileIndex(String fileIndex) {
        this.fileIndex = fileIndex;
    }

    public void setTotalContacts(Long totalContacts) {
        this.totalContacts = totalContacts;
    }
}
