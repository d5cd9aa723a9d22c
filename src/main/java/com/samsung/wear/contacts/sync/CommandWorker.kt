/*
 * Runs as the job body for queued commands. Each pass reads the pending commands and dispatches
 * those not yet scheduled. It then blocks until a command finishes or fails, a new one is
 * enqueued, the system stops the job, or a nine-minute watchdog fires. The loop ends when nothing
 * is in flight after a pass, or on a stop or timeout. It then disposes all subscriptions and tells
 * notifyFinished whether it stopped early. Wake-up reasons arrive through a BehaviorSubject,
 * replaced each pass, merged with the queue's added signal.
 */
package com.samsung.wear.contacts.sync

import android.app.job.JobParameters
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade
import io.reactivex.BackpressureStrategy.LATEST
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class CommandWorker(
    private val wakeUpObservationService: () -> Unit,
    private val commandQueue: CommandQueue
) : JobWorker {

    enum class WakeUpReason {
        COMMAND_ENQUEUED,
        COMMAND_COMPLETION,
        COMMAND_ERROR,
        STOPPED_BY_SYSTEM,
        WORK_TIMEOUT
    }

    val dispatcher by lazy { CommandDispatcher() }
    /**
     * Replaced at the start of every loop pass so that a reason from an earlier pass is not
     * replayed; stopJob and the watchdog read this field when they fire, so they reach the current
     * subject.
     */
    private var wakeUpSubject = BehaviorSubject.create<WakeUpReason>()
    private val disposables = CompositeDisposable()

    /**
     * Success path of a dispatched command: removes it from the queue and wakes the loop so it can
     * look for more work.
     */
    private fun completeCommand(timestamp: Long) {
        commandQueue.markCompleted(timestamp)
        wakeUpSubject.onNext(WakeUpReason.COMMAND_COMPLETION)
    }

    /**
     * Error path: logs the failure and removes the failed command so the next pass does not pick
     * it up again, then wakes the loop.
     */
    fun onCommandError(
        timestamp: Long,
        reason: Throwable
    ) {
        SettingsFacade.error(TAG, "onError -> reason : ${reason.message}")
        reason.printStackTrace()
        commandQueue.markCompleted(timestamp)
        wakeUpSubject.onNext(WakeUpReason.COMMAND_ERROR)
    }

    /**
     * "completed tail" shows the three largest finished keys, each cut to its last six digits; for
     * example, key 5000123456 prints as 123456.
     */
    private fun logProgress(
        tag: String,
        needStop: Boolean,
        scheduled: MutableSet<Long>,
        finished: MutableSet<Long>,
        pending: AtomicInteger,
        startTime: Long
    ) {
        SettingsFacade.info(
            TAG,
            "$tag " +
                "needStop : $needStop " +
                "total : ${commandQueue.pendingCommands().size} " +
                "scheduled :${scheduled.size} " +
                "finished :${finished.size} " +
                "pending : ${pending.get()} " +
                "elapsed : ${(System.currentTimeMillis() - startTime) / 1000} sec " +
                "completed tail : ${finished.sorted().map { it % 1_000_000 }.takeLast(3)}"
        )
    }

    /**
     * Emits WORK_TIMEOUT after nine minutes through getWakeUpSubject, so it reaches whichever
     * subject is current at that moment; clearing the disposables at loop exit cancels it.
     */
    fun scheduleTimeout() {
        val watchDog =
            Completable
                .complete()
                .delay(9, TimeUnit.MINUTES)
                .subscribeOn(Schedulers.trampoline())
                .subscribe {
                    SettingsFacade.info(TAG, "job service Time-out")
                    getWakeUpSubject().onNext(WakeUpReason.WORK_TIMEOUT)
                }
        disposables.add(watchDog)
    }

    /**
     * Blocks the calling thread until the first reason from either source arrives; an enqueue
     * signal sent before this subscribes is missed, but a reason already held by the
     * BehaviorSubject is replayed.
     */
    fun awaitWakeUpReason(): WakeUpReason {
        val newCommand =
            commandQueue
                .observeAdded()
                .map { WakeUpReason.COMMAND_ENQUEUED }

        val reason =
            Flowable
                .merge(newCommand, wakeUpSubject.toFlowable(LATEST))
                .blockingFirst()

        return reason
    }

    fun getWakeUpSubject(): BehaviorSubject<WakeUpReason> = wakeUpSubject

    override fun startJob(
        jobParameters: JobParameters,
        notifyFinished: (JobParameters, Boolean) -> Unit
    ) {
        // Armed first, so even a first wait that never wakes cannot run past the time limit.
        scheduleTimeout()
        val startTime = System.currentTimeMillis()
        // Commands finish on the dispatcher's threads, so both sets are read and changed concurrently.
        val scheduled = ConcurrentHashMap.newKeySet<Long>() // key sequence
        val finished = ConcurrentHashMap.newKeySet<Long>()
        val pending = AtomicInteger(0)
        var needStop = false
        SettingsFacade.info(TAG, "work start")
        logProgress("WORKER ENTER", needStop, scheduled, finished, pending, startTime)

        loop@ while (!needStop) {
            wakeUpSubject = BehaviorSubject.create<WakeUpReason>()

            // Keys scheduled in an earlier pass are filtered out, so each key is dispatched at
            // most once per job run.
            commandQueue
                .pendingCommands()
                .filter { !scheduled.contains(it.key) }
                .forEach { kData ->
                    wakeUpObservationService.invoke()
                    val key = kData.key
                    val data = kData.data
                    scheduled.add(key)

                    fun recordCompletion() {
                        // Removed before the count can reach zero: the loop may end and dispose
                        // the subscriber before its own markCompleted runs.
                        commandQueue.markCompleted(key)
                        finished.add(key)
                        pending.addAndGet(-1)
                        // Samples progress: logs only when the clock's millisecond ends in 0,
                        // about one completion in ten.
                        if (System.currentTimeMillis() % 10 == 0L) {
                            logProgress(
                                "WORKER RUNNING", needStop, scheduled, finished,
                                pending, startTime
                            )
                        }
                    }

                    val disposable =
                        dispatcher
                            .dispatch(data)
                            .doOnSubscribe { pending.addAndGet(1) }
                            .doOnComplete { recordCompletion() }
                            .doOnError { recordCompletion() }
                            .subscribe(
                                { completeCommand(key) },
                                { onCommandError(key, it) }
                            )

                    disposables.add(disposable)
                }

            // Example: five commands scheduled and five finished gives pending 0, and the job ends
            // without waiting; with one still running, it waits for the next reason.
            if (pending.get() == 0) {
                break@loop
            }

            val reason = awaitWakeUpReason()
            // Only a system stop or the timeout ends the loop here; completions, errors and
            // enqueues start another pass.
            needStop =
                when (reason) {
                    WakeUpReason.STOPPED_BY_SYSTEM -> true
                    WakeUpReason.WORK_TIMEOUT -> true
                    else -> false
                }
        }
        logProgress("WORKER EXIT", needStop, scheduled, finished, pending, startTime)
        // Disposing cancels the watchdog and any dispatches still running, and their doOnDispose
        // cancels each command's CancellationSignal.
        disposables.clear()
        // The flag is true only when the loop ended by a stop or a timeout, and false when the
        // work drained.
        notifyFinished(jobParameters, needStop)
        SettingsFacade.info(TAG, "work end")
    }

    override fun stopJob(jobParameters: JobParameters) {
        SettingsFacade.info(TAG, "work cancelled")
        // Wakes a blocked awaitWakeUpReason so the loop exits with needStop set to true.
        wakeUpSubject.onNext(WakeUpReason.STOPPED_BY_SYSTEM)
    }

    companion object {
        const val TAG = "CommandWorker"
    }
}
