/*
 * Turns a CommandData message into a Command and wraps its run in a Completable that executes on
 * one of four single-thread executors, chosen from the command's duration and sync category. Short
 * commands share one thread, and long commands are serialized per category. Nothing runs until the
 * returned Completable is subscribed. Disposing it cancels the signal handed to the command.
 */
package com.samsung.wear.contacts.sync

import android.annotation.SuppressLint
import android.os.CancellationSignal
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade
import com.samsung.wear.contacts.sync.command.Command
import com.samsung.wear.contacts.sync.command.CommandData
import com.samsung.wear.contacts.sync.command.CommandFactory
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class CommandDispatcher {
    /**
     * Each pool type maps to its own single-thread executor below, so commands of the same type
     * run one at a time, in submission order.
     */
    enum class PoolType {
        SHORT,
        LONG_CONTACTS,
        LONG_CALL_LOGS,
        LONG_THREAD_POOL,
    }

    private val executors: Map<PoolType, Executor> =
        mapOf(
            PoolType.SHORT to Executors.newSingleThreadExecutor(),
            PoolType.LONG_CONTACTS to Executors.newSingleThreadExecutor(),
            PoolType.LONG_CALL_LOGS to Executors.newSingleThreadExecutor(),
            PoolType.LONG_THREAD_POOL to Executors.newSingleThreadExecutor()
        )

    private fun pickPoolType(command: Command): PoolType {
        // Any command not marked LENGTH_LONG goes to SHORT whatever its category; for example, a
        // short CONTACTS_SYNC command shares the SHORT thread with every other short command.
        if (command.duration != Command.Duration.LENGTH_LONG) return PoolType.SHORT

        return when (command.category) {
            Command.SyncCategory.CONTACTS_SYNC -> PoolType.LONG_CONTACTS
            Command.SyncCategory.CALL_LOGS_SYNC -> PoolType.LONG_CALL_LOGS
            Command.SyncCategory.OTHERS -> PoolType.LONG_THREAD_POOL
            else -> {
                SettingsFacade.warning(
                    TAG,
                    "undefined category. return long thread pool type as default"
                )
                PoolType.LONG_THREAD_POOL
            }
        }
    }

    @SuppressLint("CheckResult")
    fun dispatch(commandData: CommandData): Completable {
        val command = try {
            CommandFactory.create(commandData)
        } catch (e: RuntimeException) {
            // A message the factory cannot read fails the same way as an unknown one below.
            SettingsFacade.warning(TAG, "Unreadable command : $commandData, $e")
            return Completable.error(e)
        }
        // A null from the factory means the message named no known command, so the caller gets an
        // IllegalArgumentException error and nothing runs.
        if (command == null) {
            SettingsFacade.warning(TAG, "Invalid command : $commandData")
            return Completable.error(IllegalArgumentException())
        }

        val poolType = pickPoolType(command)
        val executor = executors[poolType]
        val scheduler = if (executor != null) Schedulers.from(executor) else null
        // Holds the start time between the subscribe and complete callbacks of this one dispatch.
        val startTime = AtomicLong()
        // One signal per dispatch; disposing the returned Completable cancels it, and the running
        // command receives it.
        val signal = CancellationSignal()

        return Completable
            .create { emitter ->
                command.run(signal)
                // Completion is signalled only after run returns; an exception thrown by run
                // surfaces as the Completable's error instead.
                emitter.onComplete()
            }
            .doOnDispose { signal.cancel() }
            .doOnSubscribe {
                // This sits upstream of subscribeOn, so it runs on the executor thread just before
                // the command, and the elapsed time leaves out any wait in the executor queue.
                startTime.set(System.currentTimeMillis())
                SettingsFacade.debug(TAG, "start ${command.name}")
            }
            .subscribeOn(scheduler)
            .doOnComplete {
                // Example: a command started at 1000 ms and completed at 1350 ms logs "<name>
                // takes 350".
                val elapsed = System.currentTimeMillis() - startTime.get()
                SettingsFacade.debug(TAG, "${command.name} takes $elapsed")
            }
            .doOnError { it.printStackTrace() }
    }

    companion object {
        private const val TAG = "CommandDispatcher"
    }
}
