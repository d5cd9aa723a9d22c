/*
 * Builds a CommandQueue backed by the "commands_queue" preference file. Each call creates new
 * wrappers over that same file.
 */
package com.samsung.wear.contacts.sync.queue

import com.samsung.wear.contacts.sync.datasource.PreferenceStore

object CommandQueueFactory {
    private fun createDataFile(): PreferenceStore {
        return PreferenceStore("commands_queue")
    }

    fun createQueue(): CommandQueue {
        return CommandQueue(createDataFile())
    }
}
