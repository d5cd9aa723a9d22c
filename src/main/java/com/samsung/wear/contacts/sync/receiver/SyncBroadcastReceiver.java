/*
 * Turns the broadcast actions it recognises into CommandData items, puts them on the shared
 * CommandQueue and starts the command job service to process them; any other action is only
 * logged.
 */
package com.samsung.wear.contacts.sync.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.wear.contacts.sync.CommandQueue;
import com.samsung.wear.contacts.sync.WorkerManager;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.command.CommandData;

public class SyncBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SyncBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast with no action cannot be matched to a command, so it is dropped before
        // logging.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        SettingsFacade.debug(TAG, "onReceive: " + intent.getAction());

        CommandData item = null;
        String action = intent.getAction();
        if ("com.samsung.wear.contacts.sync.SYNC_HIGH_RES_PHOTO".equals(action)
            || "com.samsung.wear.contacts.sync.SYNC_PROFILE_HIGH_RES_PHOTO".equals(action)) {
            // If the raw_contact_id extra is missing, the id defaults to 0, so the queued command
            // carries "0".
            long contactId = intent.getLongExtra("raw_contact_id", 0L);
            item = new CommandData();
            item.intentAction = action;
            item.intentExtraData = String.valueOf(contactId);

        } else if ("com.samsung.wear.contacts.sync.SYNC_WATCH_CONTACT".equals(action)) {
            item = new CommandData();
            item.intentAction = action;
        } else if ("com.samsung.wear.contacts.sync.LAUNCH_CALLLOG".equals(action)) {
            item = new CommandData();
            item.intentAction = action;
        } else if ("com.samsung.wear.contacts.sync.READ_CALLLOG".equals(action)) {
            item = new CommandData();
            item.intentAction = action;
            // getStringExtra returns null when read_ids is absent, and the item is still queued
            // with that null.
            item.intentExtraData = intent.getStringExtra("read_ids");
        } else {
            SettingsFacade.error(TAG, "not support action: " + action);
        }

        // Unsupported actions leave item null, so nothing is queued and no job starts.
        if (item != null) {
            CommandQueue.instance.enqueue(item);
            WorkerManager.startCommandJobService();
        }
    }
}
