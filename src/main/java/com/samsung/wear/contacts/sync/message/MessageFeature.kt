/*
 * Holds one optional limit per instance, a message count or a call count, written to JSON as
 * msgMaxCount or callMaxCount.
 */
package com.samsung.wear.contacts.sync.message

import com.google.gson.annotations.SerializedName

data class MessageFeature(
    @SerializedName("msgMaxCount")
    private var messageMaxCount: Long? = null,
    @SerializedName("callMaxCount")
    private var callMaxCount: Long? = null
) {
    override fun toString(): String {
        return "MessageFeature(messageMaxCount=$messageMaxCount, callMaxCount=$callMaxCount)"
    }

}
