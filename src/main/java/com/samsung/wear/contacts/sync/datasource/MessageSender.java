/*
 * Contract for sending a Message, either waiting for the outcome or not.
 */
package com.samsung.wear.contacts.sync.datasource;

import com.samsung.wear.contacts.sync.message.Message;

public interface MessageSender {
    boolean sendBlocking(Message message);
    boolean sendAsync(Message message);
}
