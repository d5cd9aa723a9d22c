/*
 * Robolectric test that checks what application start-up leaves in place. It expects the
 * controllers set on CommandJobService and ObserverService, and a pending job with id 10000001
 * that runs ObserverService on changes to the call log after a 1000 ms delay.
 */
package com.samsung.wear.contacts.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.provider.CallLog;

import com.samsung.wear.contacts.sync.service.CommandJobService;
import com.samsung.wear.contacts.sync.service.ObserverService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {
    @Test
    public void startWiresWorkersAndRegistersCallLogObserver() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ContactsSyncApplication);
        assertTrue(CommandJobService.Companion.getController() instanceof CommandWorker);
        assertTrue(ObserverService.Companion.getController() instanceof WatchDogWorker);

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo observer = scheduler.getPendingJob(10000001);
        // Strips any package prefix, so the check holds whether the stored class name is relative
        // or fully qualified.
        assertEquals("ObserverService", observer.getService().getShortClassName().replaceAll(".*\\.", ""));
        assertEquals(CallLog.Calls.CONTENT_URI, observer.getTriggerContentUris()[0].getUri());
        assertEquals(1000, observer.getTriggerContentUpdateDelay());
    }
}
