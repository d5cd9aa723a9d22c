/*
 * Contract for sending a file under a SyncScope, or a Message with or without waiting for the
 * outcome.
 */
package com.samsung.wear.contacts.sync.message;

import com.samsung.wear.contacts.sync.enums.SyncScope;

import java.io.File;

public interface Transport {
    boolean sendFile(File file, SyncScope scope);
    boolean sendBlocking(Message message);
    void sendAsync(Message message);
}
