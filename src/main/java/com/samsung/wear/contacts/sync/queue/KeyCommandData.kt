/*
 * Pairs a parsed command with its timestamp, and key returns that same value, which CommandQueue
 * sorts and removes by.
 */
package com.samsung.wear.contacts.sync.queue

import com.samsung.wear.contacts.sync.command.CommandData

data class KeyCommandData(val timestamp: Long, val data: CommandData) {
    val key: Long
        get() = timestamp
}
