/*
 * Sends a calllog-launchapplication-req message with 1L and SyncScope.ALL through the Transport.
 * Only run and getName are overridden, so category and duration come from default methods in
 * Command.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.message.Message;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.enums.SyncScope;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;

public class LaunchCallLogAppCommand implements Command {
    private final Transport messageSender;

    public LaunchCallLogAppCommand(Transport transport) {
        this.messageSender = transport;
    }

    @Override
    public void run(CancellationSignal cancellationSignal) {
        String str = "LaunchCalllogAppCommand";
        SettingsFacade.debug(str, "req launch call log app");
        this.messageSender.sendAsync(new Message("calllog-launchapplication-req", 1L, SyncScope.ALL));
    }

    @Override
    public String getName() {
        return "LaunchCalllogAppCommand";
    }
}
