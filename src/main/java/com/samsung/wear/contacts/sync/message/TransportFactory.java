/*
 * Each create() call builds a new Transport: a MessageSender from MessageDataSourceFactory for
 * messages and a FileDataSource from FileDataSourceFactory for files, joined in a
 * TransportAdapter.
 */
package com.samsung.wear.contacts.sync.message;

import com.samsung.wear.contacts.sync.datasource.FileDataSource;
import com.samsung.wear.contacts.sync.datasource.FileDataSourceFactory;
import com.samsung.wear.contacts.sync.datasource.MessageDataSourceFactory;
import com.samsung.wear.contacts.sync.datasource.MessageSender;

public class TransportFactory {
    public static Transport create() {
        MessageSender messageSender = MessageDataSourceFactory.create();
        FileDataSource fileSaver = FileDataSourceFactory.createFileDataSource();
        return new TransportAdapter(messageSender, fileSaver);
    }
}
