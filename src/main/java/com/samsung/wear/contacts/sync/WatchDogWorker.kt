/*
 * Job worker for the observer job. When started under its one handled job id, it queues an
 * internal call_log_changed command, wakes the command job, reports itself finished and
 * re-registers itself.
 */
package com.samsung.wear.contacts.sync

import android.app.job.JobParameters
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade
import com.samsung.wear.contacts.sync.command.CommandData

class WatchDogWorker(
    private val wakeUpSelf: () -> Unit,
    private val wakeUpCommand: () -> Unit
) : JobWorker {
    override fun startJob(
        jobParameters: JobParameters,
        notifyFinished: (JobParameters, Boolean) -> Unit
    ) {
        SettingsFacade.debug(TAG, "onStartJob: ${jobParameters.jobId}")
        val jobId = jobParameters.jobId
        // Any other job id is ignored, and notifyFinished is not called.
        if (jobId == 10000001) {
            val commandData = CommandData()
            commandData.internalCommand = "call_log_changed"
            // Queued before the command job is woken, so that job's first pass finds the command.
            CommandQueue.instance.enqueue(commandData)
            wakeUpCommand.invoke()
            notifyFinished.invoke(jobParameters, true)
            wakeUpSelf.invoke()
        }
    }

    override fun stopJob(jobParameters: JobParameters) {
        SettingsFacade.debug(TAG, "onStopJob: ${jobParameters.jobId}")
    }

    companion object {
        const val TAG = "WatchDogWorker"
    }
}
