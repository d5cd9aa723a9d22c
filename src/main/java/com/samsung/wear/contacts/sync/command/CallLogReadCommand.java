/*
 * Turns a comma-separated list of call-log ids from the command's intent extra into one
 * mark-as-read request and hands it to the transport for asynchronous sending. The request always
 * has the fixed type string, request id 1 and scope ALL. With no extra data it is still sent,
 * carrying an empty id list.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.message.Message;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.enums.SyncScope;

import java.util.ArrayList;
import java.util.List;

public class CallLogReadCommand implements Command {

    private final CommandData data;
    private final Transport sender;

    public CallLogReadCommand(CommandData data, final Transport sender) {
        this.data = data;
        this.sender = sender;
    }

    @Override
    public String getName() {
        return "CallLogReadCommand";
    }

    @Override
    public void run(final CancellationSignal cancellationSignal) {
        SettingsFacade.debug(getName(), "CallLogReadCommand execution");
        String intentExtraData = data.intentExtraData;
        // Each token must be a plain decimal long, so "12,15" gives [12, 15]. A space or an empty
        // token makes Long.parseLong throw NumberFormatException out of run before anything is
        // sent.
        List<Long> callLogIds = new ArrayList<Long>();
        if (intentExtraData != null) {
            String[] strings = intentExtraData.split(",");
            for(String str : strings) {
                long id = Long.parseLong(str);
                callLogIds.add(id);
            }
        }

        SettingsFacade.debug(getName(), " send mark as read req with call log changes");
        Message message = new Message("calllog-markasread-req",
                1L,
                SyncScope.ALL);
        message.setCallLogIds(callLogIds);
        sender.sendAsync(message);
    }
}
