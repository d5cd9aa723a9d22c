/*
 * Drives the profile high-res photo exchange in two steps. An event with the
 * SYNC_PROFILE_HIGH_RES_PHOTO intent action sends a contacts-getmyprofilephoto-req over
 * SyncScope.BT when the stored photo status allows it. A later message with msgId
 * contacts-getmyprofilephoto-rsp records the outcome. Provider holds the profile raw contact id,
 * the companion id and the per-id photo status, which the response sets to 2 on success and 1
 * otherwise.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;
import android.text.TextUtils;

import com.samsung.wear.contacts.sync.message.Message;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.provider.Provider;
import com.samsung.wear.contacts.sync.enums.SyncScope;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;

class ProfileHighResPhotoSyncCommand implements Command {
    private final CommandData event;
    private final Transport messageSender;
    private final Provider profileRepository;

    private static class PhotoResponsePayload {

        @com.google.gson.annotations.SerializedName("contactId")
        public long contactId;

        @com.google.gson.annotations.SerializedName("msgId")
        public String msgId;

        @com.google.gson.annotations.SerializedName("requestId")
        public int requestId;

        @com.google.gson.annotations.SerializedName("result")
        public String result;
    }

    public ProfileHighResPhotoSyncCommand(CommandData event, Transport messageSender, Provider profileRepository) {
        this.event = event;
        this.messageSender = messageSender;
        this.profileRepository = profileRepository;
    }

    private void requestHighResPhoto() {
        // The status is read for the raw contact id, while the response writes it for
        // payload.contactId; both must name the same contact for this check to see the update.
        long rawContactId = this.profileRepository.getProfileRawContactId();
        long status = this.profileRepository.getPhotoStatus(rawContactId);
        // A request goes out only when the status is 0 or less but not -1; a positive status or -1
        // means the photo was already requested or there is none.
        if (0 >= status && -1 != status) {
            long companionId = this.profileRepository.getProfileCompanionId();
            Message message = new Message("contacts-getmyprofilephoto-req", 1L, companionId, 216, SyncScope.BT);
            this.messageSender.sendAsync(message);
            return;
        }
        SettingsFacade.info("ProfileHighResPhotoSyncCommand", "already requested or has no photo! state: " + status);
    }

    private void handlePhotoResult(long id, String result) {
        // TextUtils.equals treats a null result as unequal to "success", so a missing result
        // records status 1.
        if (TextUtils.equals(result, "success")) {
            // Both recorded values are positive, so a following sync intent finds status above 0
            // and sends no new request.
            this.profileRepository.setPhotoStatus(id, 2);
        } else {
            this.profileRepository.setPhotoStatus(id, 1);
        }
    }

    @Override
    public Duration getDuration() {
        return Duration.LENGTH_LONG;
    }

    @Override
    public void run(CancellationSignal cancellationSignal) {
        // The intent action takes precedence; a message is parsed only when the action is absent
        // or different.
        String str = this.event.intentAction;
        if (str != null && str.equals("com.samsung.wear.contacts.sync.SYNC_PROFILE_HIGH_RES_PHOTO")) {
            requestHighResPhoto();
        } else if (this.event.message != null) {
            // msgId must be present in the JSON, since equals is called on it directly.
            PhotoResponsePayload payload = new com.google.gson.Gson().fromJson(new String(this.event.message), PhotoResponsePayload.class);
            if (payload.msgId.equals("contacts-getmyprofilephoto-rsp")) {
                handlePhotoResult(payload.contactId, payload.result);
            }
        }
    }

    @Override
    public String getName() {
        return "ProfileHighResPhotoSyncCommand";
    }
}
