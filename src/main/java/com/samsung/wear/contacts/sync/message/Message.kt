/*
 * Data class for one sync message, written as JSON under the names in Key. The secondary
 * constructors set the message id, request id and connection type, and one of them also sets
 * contact id and photo size. Feature limits are appended afterwards through the add methods.
 */
package com.samsung.wear.contacts.sync.message

import com.google.gson.annotations.SerializedName
import com.samsung.wear.contacts.sync.enums.SyncScope
import com.samsung.wear.contacts.sync.model.GsonExcluded
import com.samsung.wear.contacts.sync.model.RawContactCollection
import com.samsung.wear.contacts.sync.model.SmartCallRecord

data class Message(
    @SerializedName("msgId")
    private val messageId: String? = null,
    @SerializedName("requestId")
    private val requestId: Long? = null,
    @SerializedName(Key.VALUE)
    var value: String? = null,
    @SerializedName(Key.VERSION)
    var version: String? = null,
    @SerializedName(Key.FEATURE)
    private var featureList: MutableList<MessageFeature> = mutableListOf(),
    @SerializedName(Key.RAW_CONTACTS)
    var rawContacts: RawContactCollection? = null,
    @SerializedName(Key.NUMBER)
    private var number: String? = null,
    @SerializedName(Key.CONTACT_ID)
    private var contactId: Long? = null,
    @SerializedName(Key.PHOTO_SIZE)
    private var photoSize: Int? = null,
    @SerializedName(Key.NOTI_DATA_LIST)
    private var notiDataList: MutableList<SmartCallRecord> = mutableListOf(),
    @SerializedName(Key.CALL_LOG_IDS)
    var callLogIds: MutableList<Long> = mutableListOf()
) {
    /**
     * This property is not in the primary constructor, so the generated equals, hashCode and copy
     * ignore it. It is left out of JSON only by a Gson that registers GsonExcludedStrategy.
     */
    @GsonExcluded
    var connectionType: SyncScope = SyncScope.INVALID
        private set

    constructor(messageId: String, requestId: Long, connectionType: SyncScope) : this(messageId, requestId) {
        this.connectionType = connectionType
    }

    constructor(messageId: String, requestId: Long, contactId: Long, photoSize: Int, connectionType: SyncScope) : this(messageId, requestId) {
        this.contactId = contactId
        this.photoSize = photoSize
        this.connectionType = connectionType
    }

    /**
     * Each call appends a separate MessageFeature with only one count set. Calling both methods
     * gives two entries, for example [callMaxCount=5, msgMaxCount=10].
     */
    fun addCallMaxFeature(callMaxCount: Long?) {
        featureList.add(MessageFeature(callMaxCount = callMaxCount))
    }

    fun addMsgMaxFeature(messageMaxCount: Long?) {
        featureList.add(MessageFeature(messageMaxCount = messageMaxCount))
    }

    /**
     * These shared constants keep the JSON names consistent with other code, while msgId and
     * requestId use literal names.
     */
    object Key {
        const val VALUE = "value"
        const val VERSION = "version"
        const val FEATURE = "feature"
        const val RAW_CONTACTS = "rawContacts"
        const val NUMBER = "number"
        const val CONTACT_ID = "contactId"
        const val PHOTO_SIZE = "photoSize"
        const val NOTI_DATA_LIST = "notiDataList"
        const val CALL_LOG_IDS = "callLogIds"
    }

    /**
     * Replaces the generated toString, leaves out connectionType, and lists the private fields
     * too.
     */
    override fun toString(): String {
        return "Message(messageId=$messageId, requestId=$requestId, value=$value, version=$version, featureList=$featureList, rawContacts=$rawContacts, number=$number, contactId=$contactId, photoSize=$photoSize, notiDataList=$notiDataList, callLogIds=$callLogIds)"
    }


}
