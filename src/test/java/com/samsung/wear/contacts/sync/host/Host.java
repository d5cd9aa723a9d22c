package com.samsung.wear.contacts.sync.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Looper;
import android.provider.ContactsContract;

import com.google.android.gms.wearable.ChannelClient;
import com.google.android.gms.wearable.MessageEvent;
import com.samsung.wear.contacts.sync.service.ContactWearableListenerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The host's part around the app, as Android and Play Services play it on the watch: it registers
 * the stand-ins, hands the listener service what the phone sends (on a thread of its own, as Play
 * Services does), and runs the scheduled jobs the way JobScheduler would until none is left.
 */
public final class Host {
    /**
     * The observers are built with a null handler, so onChange runs on whichever thread notified,
     * often the offMain thread. The set must therefore be concurrent.
     */
    private static final Set<Integer> triggered = ConcurrentHashMap.newKeySet();
    private static ContactWearableListenerService listener;
    private static ContactsProvider contacts;
    private static CallLogProvider callLog;
    private static int outputsClosed;

    private Host() {
    }

    public static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Registers the stand-ins and watches the trigger URIs of the jobs the app scheduled at start. */
    public static void install() {
        // A second install closes the previous providers' databases before new ones are
        // registered.
        if (contacts != null) {
            shutdown();
        }
        Phone.reset();
        listener = null;
        outputsClosed = 0;
        triggered.clear();
        contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        callLog = Robolectric.setupContentProvider(CallLogProvider.class, "logs");
        // Observers are attached only for jobs pending at this point. A content-triggered job
        // scheduled later is never marked and never run.
        for (JobInfo job : scheduler().getAllPendingJobs()) {
            if (job.getTriggerContentUris() == null) {
                continue;
            }
            for (JobInfo.TriggerContentUri trigger : job.getTriggerContentUris()) {
                // With FLAG_NOTIFY_FOR_DESCENDANTS, a change under a child URI also marks the job,
                // as JobScheduler would.
                boolean descendants = (trigger.getFlags() & JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS) != 0;
                context().getContentResolver().registerContentObserver(trigger.getUri(), descendants,
                        new ContentObserver(null) {
                            @Override
                            public void onChange(boolean selfChange) {
                                triggered.add(job.getId());
                            }
                        });
            }
        }
    }

    /** Closes the stand-in providers' databases. */
    public static void shutdown() {
        contacts.shutdown();
        callLog.shutdown();
    }

    public static JobScheduler scheduler() {
        return (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** The listener service, created the first time Play Services has something for it. */
    public static ContactWearableListenerService listener() {
        if (listener == null) {
            listener = Robolectric.buildService(ContactWearableListenerService.class).create().get();
        }
        return listener;
    }

    public static void message(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // The message comes from the first node the phone lists, or from "phone-1" when it lists
        // none.
        String node = Phone.nodes.isEmpty() ? "phone-1" : Phone.nodes.get(0).getId();
        MessageEvent event = new MessageEvent() {
            @Override
            public int getRequestId() {
                return 0;
            }

            @Override
            public String getPath() {
                return "/contacts_mobile";
            }

            @Override
            public byte[] getData() {
                return data;
            }

            @Override
            public String getSourceNodeId() {
                return node;
            }
        };
        ContactWearableListenerService service = listener();
        offMain(() -> service.onMessageReceived(event));
        // Jobs the message scheduled run before this returns, so callers can assert on their
        // results.
        runJobs();
    }

    /** The phone sends a file on /contacts_mobile/<name>: the channel opens, then its input closes. */
    public static void file(String name, byte[] data) {
        String path = "/contacts_mobile/" + name;
        Phone.offered.put(path, data);
        ChannelClient.Channel channel = Phone.channel("phone-1", path);
        ContactWearableListenerService service = listener();
        // Both callbacks run on one thread, so the input closes only after onChannelOpened has
        // returned.
        offMain(() -> {
            service.onChannelOpened(channel);
            service.onInputClosed(channel, 0, 0);
        });
        runJobs();
    }

    public static void broadcast(Intent intent) {
        context().sendBroadcast(intent);
        idle();
        runJobs();
    }

    /**
     * Runs the command job while it is pending and a content-triggered job once its URI changed,
     * each as JobScheduler would: off the pending list, started with its id, awaited until it
     * reports finished. Files the app sent get their onOutputClosed.
     */
    public static void runJobs() {
        while (true) {
            idle();
            closeOutputs();
            JobInfo next = null;
            for (JobInfo job : scheduler().getAllPendingJobs()) {
                // A job without trigger URIs runs whenever it is pending. A triggered one runs
                // once per mark, and several changes before it runs collapse into one run.
                if (job.getTriggerContentUris() == null || triggered.remove(job.getId())) {
                    next = job;
                    break;
                }
            }
            if (next == null) {
                return;
            }
            // The job is cancelled before it runs, so a job that schedules itself again is picked
            // up by the next pass. The loop ends only when no job qualifies.
            scheduler().cancel(next.getId());
            run(next);
        }
    }

    @SuppressWarnings("unchecked")
    private static void run(JobInfo job) {
        JobService service;
        try {
            Class<? extends Service> type =
                    (Class<? extends Service>) Class.forName(job.getService().getClassName());
            service = (JobService) Robolectric.buildService(type).create().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Only the id and the extras are filled in; every other field is null, zero or false.
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0,
                false, false, false, null, null, null);
        service.onStartJob(params);
        // A job that never calls jobFinished fails after 60 seconds of wall-clock time instead of
        // hanging.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!shadowOf(service).getIsJobFinished()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("job " + job.getId() + " did not finish");
            }
            // The main looper is turned while waiting, so work the job posts to the main thread
            // can finish.
            idle();
            sleep();
        }
        service.onDestroy();
    }

    /** Play Services tells the listener when a file the app sent has gone out. */
    private static void closeOutputs() {
        // outputsClosed counts the channels already reported. Each outgoing channel gets
        // onOutputClosed exactly once, in the order it was sent.
        while (outputsClosed < Phone.outgoing.size()) {
            ChannelClient.Channel channel = Phone.outgoing.get(outputsClosed++);
            ContactWearableListenerService service = listener();
            offMain(() -> service.onOutputClosed(channel, 0, 0));
        }
    }

    /** Runs a callback on a thread of its own, as Play Services does, while the main looper turns. */
    public static void offMain(Runnable callback) {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                callback.run();
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        thread.start();
        // Robolectric runs main-looper work only when idled. Without this loop, a callback waiting
        // on the main thread would block forever.
        while (thread.isAlive()) {
            idle();
            sleep();
        }
        // This runs whatever the callback posted just before its thread ended.
        idle();
        // An exception from the other thread is rethrown here, so the test fails instead of
        // passing silently.
        if (failure.get() != null) {
            throw new AssertionError(failure.get());
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep() {
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
