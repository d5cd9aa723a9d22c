/*
 * The contract a job service delegates to: startJob runs the work and reports through
 * notifyFinished, and stopJob handles cancellation.
 */
package com.samsung.wear.contacts.sync

import android.app.job.JobParameters

interface JobWorker {
    fun startJob(
        jobParameters: JobParameters,
        notifyFinished: (JobParameters, Boolean) -> Unit
    )

    fun stopJob(jobParameters: JobParameters)
}
