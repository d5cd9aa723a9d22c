/*
 * Each create() call returns a new MessageDataSource as the MessageSender.
 */
package com.samsung.wear.contacts.sync.datasource;

public class MessageDataSourceFactory {
    public static MessageSender create() {
        return new MessageDataSource();
    }
}
