/*
 * Watches the call log through a JobScheduler content-URI trigger and hands each triggered job to
 * a JobWorker kept in a static slot on the companion. registerJob schedules job 10000001 to fire
 * when CallLog.Calls.CONTENT_URI or any descendant URI changes. It waits 1000 ms after a change so
 * that bursts of updates arrive together. onStartJob runs the worker on a single-thread executor
 * and returns at once, and the worker's callback ends the job with jobFinished. setController must
 * install the worker first.
 */
package com.samsung.wear.contacts.sync.service

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.provider.CallLog
import com.samsung.wear.contacts.sync.JobWorker
import com.samsung.wear.contacts.sync.calllog2.AppContextHolder
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

class ObserverService : JobService() {

    private val executor = Executors.newSingleThreadExecutor()

    override fun onStartJob(params: JobParameters): Boolean {
        SettingsFacade.info("ObserverService", "job started " + params.getJobId())
        Completable.fromAction {
            getController()?.startJob(params) { job, hasMore ->
                SettingsFacade.info("ObserverService", "jobFinished " + job.getJobId() + " reschedule : " +  hasMore)
                jobFinished(job, hasMore)
            }
        }.subscribeOn(Schedulers.from(executor)).subscribe()

        // True keeps the job active until the worker's callback calls jobFinished.
        return true
    }

    override fun onStopJob(jobParameters: JobParameters): Boolean {
        SettingsFacade.debug("ObserverService", "onStopJob: " + jobParameters.getJobId())
        // Returning true asks for the stopped job to be rescheduled.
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

        fun registerJob() {
            val context = AppContextHolder.getContext()
            // A content-trigger job runs once per schedule call, so watching for later changes
            // needs registerJob again. Errors from schedule are logged and not rethrown, and the
            // closing debug log is written whether or not registration worked.
            try {
                val scheduler = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
                scheduler.schedule(
                    JobInfo.Builder(
                        10000001,
                        ComponentName(context, ObserverService::class.java)
                    )
                        .addTriggerContentUri(
                            JobInfo.TriggerContentUri(
                                CallLog.Calls.CONTENT_URI, JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS
                            )
                        )
                        .setTriggerContentUpdateDelay(1000)
                        .build()
                )
            }
            catch (e: IllegalArgumentException) {
                SettingsFacade.error("ObserverService", "register failed: $e")
            }
            catch (e: IllegalStateException) {
                SettingsFacade.error("ObserverService", "register failed: $e")
            }
            SettingsFacade.debug("ObserverService", "registerJobService finished")
        }
    }
}
