package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.enums.SyncScope;
import com.samsung.wear.contacts.sync.message.Message;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.model.RawContactCollection;
import com.samsung.wear.contacts.sync.provider.Provider;

/**
 * This class is used to send contacts response when receiving getcontacts request or addcontact response.
 */
public class GetGearContactsCommand implements Command {
    /**
     * Answers Gear contact messages by message id: sends current contacts, or only logs a result.
     */
    private final Transport sender;
    private final Provider contactsStore;
    private final CommandData payload;

    /**
     * Payload of a Gear contacts message.
     */
    public static class GearContactsPayload {
        @SerializedName("msgId")
        public String messageId;

        @SerializedName("result")
        public String result;

        @SerializedName("requestId")
        public long requestId;
    }

    /**
     * Constructor.
     * @param payload Command data.
     * @param sender Transport interface.
     * @param contactsStore Provider interface.
     */
    GetGearContactsCommand(CommandData payload, Transport sender, Provider contactsStore) {
        this.sender = sender;
        this.contactsStore = contactsStore;
        this.payload = payload;
    }

    /**
     * This method is used to send contacts when receive getcontact request or  addContactsOnOobe request
     * @param headerId MsgHeaderID.
     */
    private void sendResponse(String headerId) {
        RawContactCollection rawContacts = contactsStore.getGearContacts();
        Message rspMessage = new Message(headerId, 1, SyncScope.BT);
        rspMessage.setRawContacts(rawContacts);

        sender.sendAsync(rspMessage);
    }

    private void handleGetGearContacts(String result) {
        sendResponse("contacts-getgearcontacts-rsp");
        logGearContactsResult(true, result);
    }

    /**
     * A get-contacts response always deletes the gear contacts and logs how many; otherwise that
     * happens only when the result is exactly "success".
     */
    private void logGearContactsResult(boolean isGetGearContactsRsp, String resultString) {
        String tag = "getGearContactsRspExecute";

        if ("success".equals(resultString) || isGetGearContactsRsp) {
            SettingsFacade.debug(getName(),tag + " result: " + contactsStore.deleteGearContacts());
        } else {
            SettingsFacade.debug(getName(),tag + " result: failure");
        }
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
     * Override run
     * @param cancellationSignal CancellationSignal
     */
    @Override
    public void run(CancellationSignal cancellationSignal) {

        String json = new String(payload.message);
        GetGearContactsCommand.GearContactsPayload info = new Gson().fromJson(json, GetGearContactsCommand.GearContactsPayload.class);

        String msgHeaderId = info.messageId;

        // A missing msgId gives null here, which makes the switch throw; unknown ids do nothing.
        switch (msgHeaderId) {
            // When receiving addContactsOnOobeReady message, it sends the current contacts with the addContactsOnOobe request header.
            case "contacts-addcontactsonoobeready-ind":
                sendResponse("contacts-addcontactsonoobe-req");
                break;
            // When receiving addContactsOnOobe response, it will not send any message and just logging.
            case "contacts-addcontactsonoobe-rsp":
                logGearContactsResult(false, info.result);
                break;
            // When receiving get contacts from gear, it will send get contacts response message with the current contacts.
            case "contacts-getgearcontacts-req":
                handleGetGearContacts(info.result);
                break;
            default:
                break;
        }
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
     * @return GetGearContactsCommand
     */
    @Override
    public String getName() {
        return "GetGearContactsCommand";
    }
}
