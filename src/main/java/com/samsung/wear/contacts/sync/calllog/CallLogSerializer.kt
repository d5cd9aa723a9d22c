/*
 * Builds a JSON delete request for call-log ids. Each id becomes a row of a "logs" table, and that
 * table is wrapped with sync metadata and serialized by a new default Gson.
 */
package com.samsung.wear.contacts.sync.calllog

import com.google.gson.Gson
import com.samsung.wear.contacts.sync.model.CallLogEntry
import com.samsung.wear.contacts.sync.model.ContactSyncRequest
import com.samsung.wear.contacts.sync.model.SyncMetaData
import com.samsung.wear.contacts.sync.model.TableRowSet

internal object CallLogSerializer {

    @JvmStatic
    fun serializeCallLogIds(data: List<Long>?): String? {
        // Null or empty input gives null, not a request with no rows.
        if (data.isNullOrEmpty()) return null

        val table = TableRowSet().apply {
            setTableName("logs")
            setRows(ArrayList(data.map {
                CallLogEntry().apply { id = it.toString() }
            }))
        }

        // The count comes from the list size, so three ids give totalContacts 3, while the file
        // index is always the fixed "1:1".
        val metaData = SyncMetaData().apply {
            setTotalContacts(data.size.toLong())
            setFileIndex("1:1")
        }
        val deleteRequest = ContactSyncRequest().apply {
            delete = table
            setMetaData(metaData)
        }
        return Gson().toJson(deleteRequest)
    }

}
