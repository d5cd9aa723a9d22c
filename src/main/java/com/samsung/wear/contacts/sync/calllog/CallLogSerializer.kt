package com.samsung.wear.contacts.sync.calllog

import com.google.gson.Gson
import com.samsung.wear.contacts.sync.model.CallLogEntry
import com.samsung.wear.contacts.sync.model.ContactSyncRequest
import com.samsung.wear.contacts.sync.model.SyncMetaData
import com.samsung.wear.contacts.sync.model.TableRowSet

internal object CallLogSerializer {

    /**
     * Returns null for a null or empty list, so no delete request is ever built with zero rows.
     */
    fun serializeCallLogIds(data: List<Long>?): String? {
        if (data.isNullOrEmpty()) return null

        val table = TableRowSet().apply {
            tableName = "logs"
            // Each id becomes a row whose id is its decimal string, e.g. 42L becomes "42".
            rows = data.map {
                CallLogEntry().apply { id = it.toString() }
            }
        }

        val metaData = SyncMetaData().apply {
            // The count is the number of ids passed in, duplicates included.
            this.totalContacts = data.size.toLong()
            fileIndex = "1:1"
        }
        val deleteRequest = ContactSyncRequest().apply {
            delete = table
            this.metaData = metaData
        }
        return Gson().toJson(deleteRequest)
    }

}
