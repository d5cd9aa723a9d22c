/*
 * Uploads contacts created on the watch to the phone and tracks which ids are waiting for
 * confirmation. run picks its path from the request. A message body is read as the phone's
 * add-contacts response, a SYNC_WATCH_CONTACT intent sends the watch contacts not yet requested,
 * and the internal command upsync_contact resends every requested id. The store's requested list
 * is shared state: ids are added when sent and removed only after a successful response, so
 * unconfirmed ids can be sent again later.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.message.Message;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.model.RawContactCollection;
import com.samsung.wear.contacts.sync.provider.Provider;
import com.samsung.wear.contacts.sync.enums.SyncScope;

import java.util.ArrayList;

public class ContactUpSyncCommand implements Command {

    private static class AddContactsResponse {
        @SerializedName("msgId")
        public String msgId;
        @SerializedName("requestId")
        public long requestId;
        @SerializedName("watchIdList")
        public ArrayList<Long> watchIdList;
        @SerializedName("result")
        public String result;
    }

    private final Provider contactStore;
    private final CommandData request;
    private final Transport messageSender;

    public ContactUpSyncCommand(CommandData request, Provider contactStore, Transport messageSender) {
        this.request = request;
        this.contactStore = contactStore;
        this.messageSender = messageSender;
    }

    /**
     * Example: watch ids [1, 2, 3] with [2] already requested send contacts 1 and 3, and [1, 3] is
     * added to the requested list.
     */
    private void upSyncDbContacts() {
        SettingsFacade.debug(getName(), "upSyncContactsFromDb");
        ArrayList<Long> addIds = contactStore.getGearContactIds();
        ArrayList<Long> requestedIds = contactStore.getRequestedUpSyncIds();
        addIds.removeAll(requestedIds);
        RawContactCollection rawContacts = contactStore.findContact(addIds);

        if (rawContacts != null) {
            // upSyncContact
            Message message = new Message("contacts-addcontacts-req", 1L, SyncScope.ALL);
            message.setRawContacts(rawContacts);
            messageSender.sendAsync(message);
        }

        // addRequestedUpSyncIds receives the filtered list even when findContact returned null
        // and nothing was sent.
        contactStore.addRequestedUpSyncIds(addIds);
    }

    /**
     * Unlike upSyncDbContacts, this resends the whole requested list and leaves that list
     * unchanged.
     */
    private void upSyncRequestedContacts() {
        SettingsFacade.debug(getName(), "upSyncContactsFromRequestedList");
        ArrayList<Long> requestedIds = contactStore.getRequestedUpSyncIds();
        RawContactCollection rawContacts = contactStore.findContact(requestedIds);

        if (rawContacts != null) {
            // upSyncContact
            Message message = new Message("contacts-addcontacts-req", 1L, SyncScope.ALL);
            message.setRawContacts(rawContacts);
            messageSender.sendAsync(message);
        }
    }

    private void handleAddContactsResponse(String result, ArrayList<Long> watchIdList) {
        SettingsFacade.debug(getName(), "start to update requested list, result: " + result);

        // compareTo returns 0 only when the result equals "success". On any other result the ids
        // stay requested and are sent again by a later upsync_contact run.
        if (0 == result.compareTo("success")) {
            contactStore.removeRequestedUpSyncIds(watchIdList);
            contactStore.markAsSynced(watchIdList);
        }
    }

    @Override
    public Duration getDuration() {
        return Duration.LENGTH_LONG;
    }

    @Override
    public void run(CancellationSignal signal) {
        if (request.message != null) {
            String json = new String(request.message);
            AddContactsResponse data = new Gson().fromJson(json, AddContactsResponse.class);
            // Responses with any other msgId are dropped.
            if (0 == data.msgId.compareTo("contacts-addcontacts-rsp")) {
                handleAddContactsResponse(data.result, data.watchIdList);
            }
        } else {
            // The intent action is checked only when there is no message, and the internal command
            // only when the action is also null.
            String action = request.intentAction;
            if (action != null) {
                if (action.equals("com.samsung.wear.contacts.sync.SYNC_WATCH_CONTACT")) {
                    upSyncDbContacts();
                }
            } else {
                String command = request.internalCommand;
                if (command != null && command.equals("upsync_contact")) {
                    upSyncRequestedContacts();
                }
            }
        }
    }

    @Override
    public SyncCategory getCategory() {
        return SyncCategory.CONTACTS_SYNC;
    }

    @Override
    public String getName() {
        return "ContactUpSyncCommand";
    }
}
