/*
 * Runs as a JUnit test under Robolectric, either directly or from main, which first turns
 * key=value arguments into start.* system properties. The test installs the host and delivers at
 * most one input, checking message, then file, then broadcast in that order, and otherwise only
 * runs pending jobs. It then prints every message and file recorded as sent to the phone, the
 * structured names in the contacts data table and the call-log row count, and finally shuts the
 * providers down.
 */
package com.samsung.wear.contacts.sync.host;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Starts the app in Robolectric, hands it one message, file or broadcast given on the command line
 * (start.message, start.file, start.broadcast with start.extra name=value or name:long=value), runs
 * its jobs and prints what it sent to the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        for (String arg : args) {
            int split = arg.indexOf('=');
            // Skips an argument with no name or nothing after '=', so "message=" sets nothing. Any
            // later '=' stays in the value, so extra=id:long=5 sets start.extra to id:long=5.
            if (split > 0 && split < arg.length() - 1) {
                System.setProperty("start." + arg.substring(0, split), arg.substring(split + 1));
            }
        }
        // The properties have to be set before this call, because the test reads them while it
        // runs.
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit code is 0 only when the test passed, so a calling script can check the result.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Has to come first, because it registers the providers and job-trigger observers the
        // inputs below depend on.
        Host.install();
        String message = System.getProperty("start.message");
        String file = System.getProperty("start.file");
        String action = System.getProperty("start.broadcast");
        if (message != null) {
            Host.message(message);
        } else if (file != null) {
            // The file goes out under its base name, so its channel path becomes
            // /contacts_mobile/<name>. Its whole content is read into memory.
            Host.file(new File(file).getName(), Files.readAllBytes(new File(file).toPath()));
        } else if (action != null) {
            Intent intent = new Intent(action);
            String extra = System.getProperty("start.extra");
            if (extra != null) {
                // start.extra must contain '='. Without one, indexOf gives -1 and substring(0, -1)
                // throws.
                String name = extra.substring(0, extra.indexOf('='));
                String value = extra.substring(extra.indexOf('=') + 1);
                // Strips the five-character ":long" suffix and puts a long, so id:long=5 puts 5L
                // under id. A non-numeric value makes parseLong throw.
                if (name.endsWith(":long")) {
                    intent.putExtra(name.substring(0, name.length() - 5), Long.parseLong(value));
                } else {
                    intent.putExtra(name, value);
                }
            }
            Host.broadcast(intent);
        } else {
            // With no input, jobs the app scheduled at start still run to completion.
            Host.runJobs();
        }
        for (Phone.Sent sent : Phone.messages) {
            System.out.println("message to " + sent.node + " " + sent.path + " " + sent.text());
        }
        for (Phone.Sent sent : Phone.files) {
            System.out.println("file to " + sent.node + " " + sent.path + " " + sent.text());
        }
        ContentResolver resolver = Host.context().getContentResolver();
        // Both cursors are closed automatically, and the names come out sorted by _id.
        try (Cursor names = resolver.query(ContactsContract.Data.CONTENT_URI, new String[]{"data1"},
                "mimetype = ?", new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, "_id");
             Cursor logs = resolver.query(Uri.parse("content://logs/call"), null, null, null, null)) {
            StringBuilder list = new StringBuilder();
            while (names.moveToNext()) {
                // Puts a comma only between names, so nothing comes before the first one.
                list.append(list.length() == 0 ? "" : ", ").append(names.getString(0));
            }
            System.out.println("contacts on the watch: [" + list + "], call logs on the watch: " + logs.getCount());
        }
        Host.shutdown();
    }
}
