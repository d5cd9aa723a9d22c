/*
 * Command that only logs its own execution: it reads no data, changes nothing and ignores the
 * cancellation signal.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;

public class CallLogTypeUpdateCommand implements Command {
    @Override
    public String getName() {
        return "CallLogTypeUpdateCommand";
    }

    @Override
    public void run(final CancellationSignal cancellationSignal) {
        SettingsFacade.debug(getName(), "CallLogTypeUpdateCommand execution");
    }
}
