/*
 * Serializes any value with a new default Gson on each call. No exclusion strategy is registered,
 * and a null argument gives "null".
 */
package com.samsung.wear.contacts.sync.queue

import com.google.gson.Gson

object JsonUtils {
    fun toJson(commandData: Any?): String {
        return toJsonString(commandData)
    }

    private fun toJsonString(commandData: Any?): String {
        return Gson().toJson(commandData)
    }
}
