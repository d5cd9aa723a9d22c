/*
 * Joins a MessageSender and a FileDataSource behind Transport. Files go to the FileDataSource and
 * messages go to the MessageSender, with no added logic.
 */
package com.samsung.wear.contacts.sync.message;

import com.samsung.wear.contacts.sync.datasource.FileDataSource;
import com.samsung.wear.contacts.sync.datasource.MessageSender;
import com.samsung.wear.contacts.sync.enums.SyncScope;

import java.io.File;

public class TransportAdapter implements Transport {
    private final MessageSender messageSender;
    private final FileDataSource fileSaver;

    public TransportAdapter(MessageSender sender, FileDataSource saver) {
        this.messageSender = sender;
        this.fileSaver = saver;
    }

    @Override
    public boolean sendFile(File file, SyncScope scope) {
        return fileSaver.sendFile(file, scope);
    }

    @Override
    public boolean sendBlocking(Message message) {
        return messageSender.sendBlocking(message);
    }

    /**
     * The boolean from MessageSender.sendAsync is dropped, because Transport.sendAsync returns
     * nothing.
     */
    @Override
    public void sendAsync(Message message) {
        messageSender.sendAsync(message);
    }
}
