/*
 * Handles both directions of fetching a contact's high-resolution photo. An intent with the
 * SYNC_HIGH_RES_PHOTO action makes run look up the contact's photo status and, if it qualifies,
 * send a photo request to the companion id over the BT scope. Otherwise a message body is parsed
 * as a photo response, and its result is stored as the contact's photo status.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.message.Message;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.provider.Provider;
import com.samsung.wear.contacts.sync.enums.SyncScope;

class ContactHighResPhotoSyncCommand implements Command {

    private final Transport messageSender;
    private final CommandData request;
    private final Provider photoStore;

    public ContactHighResPhotoSyncCommand(CommandData request, Transport messageSender, Provider photoStore) {
        this.request = request;
        this.messageSender = messageSender;
        this.photoStore = photoStore;
    }

    private static class PhotoResponse {
        @SerializedName("msgId")
        public String msgId;
        @SerializedName("requestId")
        public int requestId;
        @SerializedName("contactId")
        public long contactId;
        @SerializedName("result")
        public String result;
    }

    private void requestPhoto() {
        // intentExtraData must hold the contact id as a decimal long, or parseLong throws.
        long id = Long.parseLong(request.intentExtraData);
        long status = photoStore.getPhotoStatus(id);
        // A request is sent only when the status is zero or below, except -1; -1 and positive
        // states are logged as already requested or without photo.
        if (0 >= status && -1 != status) {
            long companionId = photoStore.getPhotoCompanionId(id);
            Message message = new Message("contacts-getphoto-req", 1L, companionId, 216, SyncScope.BT);
            messageSender.sendAsync(message);
        } else {
            SettingsFacade.info(getName(), "already requested or has no photo! state: " + status);
        }
    }

    private void handlePhotoResponse(long id, String result) {
        // A "success" result sets status 2, and anything else, including a null result, sets 1;
        // TextUtils.equals accepts null.
        if (TextUtils.equals(result, "success")) {
            photoStore.setPhotoStatus(id, 2);
        } else {
            photoStore.setPhotoStatus(id, 1);
        }
    }

    @Override
    public Duration getDuration() {
        return Duration.LENGTH_LONG;
    }

    @Override
    public void run(CancellationSignal signal) {
        String action = request.intentAction;
        if (action != null && action.equals("com.samsung.wear.contacts.sync.SYNC_HIGH_RES_PHOTO")) {
            requestPhoto();
        } else if (request.message != null) {
            String json = new String(request.message);
            // Only msgId, contactId and result are read from the parsed response.
            PhotoResponse data = new Gson().fromJson(json, PhotoResponse.class);
            // Responses with any other msgId are ignored.
            if (data.msgId.equals("contacts-getphoto-rsp")) {
                handlePhotoResponse(data.contactId, data.result);
            }
        }
    }

    @Override
    public String getName() {
        return "ContactHighResPhotoSyncCommand";
    }

}
