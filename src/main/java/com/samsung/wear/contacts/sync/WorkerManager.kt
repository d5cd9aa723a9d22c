/*
 * Wires the two workers to their job services. The command worker gets the shared CommandQueue and
 * a callback that re-registers the observer job. The watchdog gets callbacks for both services.
 */
package com.samsung.wear.contacts.sync

import com.samsung.wear.contacts.sync.calllog2.SettingsFacade
import com.samsung.wear.contacts.sync.service.CommandJobService
import com.samsung.wear.contacts.sync.service.ObserverService

object WorkerManager {
    private val commandWorker: JobWorker =
        CommandWorker(
            { startObserverService() },
            CommandQueue.instance
        )

    private val watchDog: JobWorker =
        WatchDogWorker(
            { startObserverService() },
            { startCommandJobService() }
        )

    @JvmStatic
    fun startCommandJobService() = CommandJobService.scheduleJob()

    @JvmStatic
    fun startObserverService() = ObserverService.registerJob()

    /**
     * The application calls this before registering the observer job, so both services hold their
     * workers first.
     */
    fun initWorkers() {
        CommandJobService.setController(commandWorker)
        ObserverService.setController(watchDog)
        SettingsFacade.info("WorkerManager", "complete to assign worker handlers")
    }
}
