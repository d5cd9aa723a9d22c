/*
 * Runs the sync-command job through JobScheduler and hands each started job to a JobWorker kept in
 * a static slot on the companion. setController must install the worker before a job starts,
 * because start and stop reach it only through that slot. The work runs on a single-thread
 * executor, so onStartJob returns at once. The worker's callback then ends the job with
 * jobFinished and says whether to reschedule. scheduleJob enqueues one work item under a fixed id.
 */
package com.samsung.wear.contacts.sync.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.samsung.wear.contacts.sync.JobWorker
import com.samsung.wear.contacts.sync.R
import com.samsung.wear.contacts.sync.calllog2.AppContextHolder
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

class CommandJobService : JobService() {

    private val executor = Executors.newSingleThreadExecutor()

    override fun onStartJob(params: JobParameters): Boolean {
        SettingsFacade.info("CommandJobService", "job started " + params.getJobId())
        Completable.fromAction {
            getController()?.startJob(params) { job, hasMore ->
                SettingsFacade.info("CommandJobService", "jobFinished " + job.getJobId() + " reschedule : " +  hasMore)
                jobFinished(job, hasMore)
            }
        }.subscribeOn(Schedulers.from(executor)).subscribe()

        // True tells JobScheduler that the work goes on asynchronously, so the job stays active
        // until the worker's callback calls jobFinished.
        return true
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        SettingsFacade.debug("CommandJobService", "onStopJob: " + jobParameters.getJobId())
        // Returning true asks JobScheduler to reschedule the stopped job.
        controller?.stopJob(jobParameters)
        return true
    }

    override fun onDestroy() {
        // A job still on the executor finishes; its thread ends then.
        executor.shutdown()
        super.onDestroy()
    }

    companion object {
        private var controller: JobWorker? = null

        fun getController(): JobWorker? = controller

        fun setController(worker: JobWorker?) {
            controller = worker
        }

        fun scheduleJob() {
            val context = AppContextHolder.getContext()
            // Linear backoff grows by the 10 000 ms step on each retry, so waits are about 10 s,
            // then 20 s, then 30 s.
            val jobInfo = JobInfo.Builder(
                R.id.command_job_id,
                ComponentName(context, CommandJobService::class.java)
            ).setBackoffCriteria(10_000, JobInfo.BACKOFF_POLICY_LINEAR).build()
            val jobScheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // getPendingJob returns null when nothing with this id is scheduled, and only then is
            // a work item enqueued, so calls made while one is pending add nothing.
            if (jobScheduler.getPendingJob(R.id.command_job_id) == null) {
                jobScheduler.enqueue(jobInfo, JobWorkItem(Intent("ACTION_PROCESS_SYNC_COMMAND")))
            }
        }
    }
}
