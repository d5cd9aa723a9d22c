/*
 * Persists commands in a preference store, each under its timestamp as a decimal string with the
 * command as JSON. getCommands parses every entry back and returns them ordered by timestamp.
 * Enqueuing twice with the same timestamp replaces the earlier command.
 */
package com.samsung.wear.contacts.sync.queue

import com.google.gson.Gson
import com.samsung.wear.contacts.sync.command.CommandData
import com.samsung.wear.contacts.sync.datasource.PreferenceStore

class CommandQueue(private val commandDataFile: PreferenceStore) {
    private val gsonLazy = lazy { Gson() }
    fun enqueue(timeStamp: Long, item: CommandData) {
        commandDataFile.putString(timeStamp.toString(), JsonUtils.toJson(item))
    }

    private fun parseCommand(key: Long, value: String?): KeyCommandData {
        val commandData = getGson().fromJson(value, CommandData::class.java)
        return KeyCommandData(key, commandData)
    }

    fun getCommands(): List<KeyCommandData> {
        return commandDataFile.getAll().map {
            // Each stored key is turned back into a Long, so a key that is not a decimal number
            // makes toLong throw.
            parseCommand(it.key.toLong(), it.value)
        }.sortedBy {
            it.key
        }
    }

    fun remove(key: Long) {
        commandDataFile.remove(key.toString())
    }

    private fun getGson(): Gson {
        return gsonLazy.value
    }
}
