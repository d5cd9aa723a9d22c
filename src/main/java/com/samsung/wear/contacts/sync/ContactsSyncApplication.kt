/*
 * Application entry point: on process creation it logs, stores the application context in
 * AppContextHolder, then assigns the job workers to their services and registers the observer job,
 * in that order.
 */
package com.samsung.wear.contacts.sync

import android.app.Application
import com.samsung.wear.contacts.sync.calllog2.AppContextHolder
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade

class ContactsSyncApplication : Application() {

    private fun initComponents() {
        WorkerManager.initWorkers()
        WorkerManager.startObserverService()
    }

    override fun onCreate() {
        super.onCreate()
        SettingsFacade.info("ContactsSyncApplication", "onCreate")
        AppContextHolder.init(applicationContext)
        initComponents()
    }
}
