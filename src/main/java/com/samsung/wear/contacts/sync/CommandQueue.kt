/*
 * A process-wide front for the persistent command store. enqueue stores a command under its
 * enqueue time in milliseconds and signals listeners, and that same timestamp is later the key
 * used to remove it. The store is created on first use.
 */
package com.samsung.wear.contacts.sync

import com.samsung.wear.contacts.sync.command.CommandData
import com.samsung.wear.contacts.sync.queue.CommandQueueFactory
import com.samsung.wear.contacts.sync.queue.CommandQueue as CommandQueueRepository
import com.samsung.wear.contacts.sync.queue.KeyCommandData
import io.reactivex.BackpressureStrategy.LATEST
import io.reactivex.Flowable
import io.reactivex.subjects.PublishSubject

class CommandQueue {
    val repository: CommandQueueRepository by lazy {
        CommandQueueFactory
            .createQueue()
    }

    /**
     * A PublishSubject keeps no value, so a signal sent while nobody is subscribed is lost;
     * listeners must re-read pendingCommands instead of relying on it.
     */
    private val addCommandSubject = PublishSubject.create<Boolean>()

    private fun now(): Long = System.currentTimeMillis()

    fun enqueue(commandData: CommandData): Long {
        // The key is the wall-clock millisecond, so two enqueues in the same millisecond get equal
        // keys.
        val timestamp = now()
        repository.enqueue(timestamp, commandData)
        addCommandSubject.onNext(true)
        return timestamp
    }

    fun pendingCommands(): List<KeyCommandData> =
        repository.getCommands()

    val isEmpty: Boolean
        get() = pendingCommands().isEmpty()

    fun observeAdded(): Flowable<Boolean> = addCommandSubject.toFlowable(LATEST)

    fun markCompleted(timestamp: Long) {
        repository.remove(timestamp)
    }

    companion object {
        /**
         * A mutable shared instance; WorkerManager wires this one into the command worker.
         */
        @JvmField
        var instance = CommandQueue()
    }
}
