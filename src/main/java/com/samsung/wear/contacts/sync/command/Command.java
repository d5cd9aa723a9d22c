/*
 * Defines a unit of sync work: run executes it under a cancellation signal, and the defaults
 * report category OTHERS and a short duration.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

public interface Command {

    default SyncCategory getCategory() {
        return SyncCategory.OTHERS;
    }

    void run(CancellationSignal signal);

    String getName();

    default Duration getDuration() {
        return Duration.LENGTH_SHORT;
    }

    enum Duration {
        LENGTH_SHORT,
        LENGTH_LONG
    }

    enum SyncCategory {
        CONTACTS_SYNC,
        CALL_LOGS_SYNC,
        OTHERS
    }
}
