/*
 * Records which contacts are frequently contacted. run parses the message bytes into a list of raw
 * contact ids and passes it to the Provider to update frequently-contacted data, then saves the
 * same id list through the Provider. The save runs whether or not the update reported success; a
 * false result only means no debug line is written.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.provider.Provider;

import java.util.ArrayList;

public class FrequentlyContactedSyncCommand implements Command {
    /**
     * Message listing the raw contact ids of frequently contacted entries.
     */
    private static class FrequentContactsPayload {
        @SerializedName("msgId")
        public String messageId;

        /**
         * Raw contact ids arrive as JSON numbers, are read into Long values and are passed
         * unchanged to both provider calls.
         */
        @SerializedName("rawContactIds")
        public ArrayList<Long> rawContactIds;
    }

    private final CommandData payload;
    private final Provider contactsStore;

    public FrequentlyContactedSyncCommand(CommandData payload, Provider contactsStore) {
        this.payload = payload;
        this.contactsStore = contactsStore;
    }

    /**
     * This method is used to get frequently contacted information from response message
     */
    @Override
    public void run(CancellationSignal cancellationSignal) {
        SettingsFacade.info(getName(),"execute frequently contacted sync start");
        String json = new String(payload.message);
        FrequentContactsPayload info = new Gson().fromJson(json, FrequentContactsPayload.class);
        // The update runs before the save, and both calls receive the same list object.
        boolean result = contactsStore.updateFrequentlyContacted(info.rawContactIds);
        if(result) {
            SettingsFacade.debug(getName(),"update frequently contacted data successfully");
        }
        // This call is unconditional, so the saved ids follow the latest message even when the
        // update above returned false.
        contactsStore.saveFrequentlyContactedIds(info.rawContactIds);
    }

    /**
     * Override Duration
     * @return Duration.LENGTH_LONG
     */
    @Override
    public Duration getDuration() {
        return Duration.LENGTH_LONG;
    }

    /**
     * Override getCategory
     * @return CONTACTS_SYNC
     */
    @Override
    public SyncCategory getCategory() {
        return SyncCategory.CONTACTS_SYNC;
    }

    /**
     * Override getName
     * @return FrequentlyContactedSyncCommand
     */
    @Override
    public String getName() {
        return "FrequentlyContactedSyncCommand";
    }
}
