/*
 * Applies the emergency contact list from a sync file sent by the phone to the contact store. run
 * acts only when the request carries a file path; a request with only a message body is logged and
 * ignored. The file is read, parsed with Gson into an emergency contact list and passed to the
 * contact store. It is deleted only when the store reports success, so a failed update leaves the
 * file in place.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.samsung.wear.contacts.sync.calllog2.FileUtils;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.model.EmergencyContactList;
import com.samsung.wear.contacts.sync.provider.Provider;

import java.util.ArrayList;

public class EmergencyContactSyncCommand implements Command {

    private final Provider contactStore;
    private final CommandData request;

    public EmergencyContactSyncCommand(CommandData request, Provider contactStore, Transport messageSender) {
        this.request = request;
        this.contactStore = contactStore;
    }

    private void syncEmergencyContacts() {
        SettingsFacade.debug(getName(), "start sync emergency contacts");
        String json = FileUtils.readEncodedFile(request.filePath);
        SettingsFacade.infoIfSecLevel(getName(), json);

        Gson gson = new Gson();
        EmergencyContactList bundle;
        // Malformed JSON ends the run here and keeps the file. Null or empty input makes fromJson
        // return null, which the check below catches.
        try {
            bundle = gson.fromJson(json, EmergencyContactList.class);
        } catch (JsonParseException e) {
            SettingsFacade.error(getName(), "gson parsing error! " + e);
            return;
        }

        if (null == bundle) {
            SettingsFacade.error(getName(), "invalid json data!");
            return;
        }

        ArrayList<Object> indexList = bundle.getEmergencyContacts();
        boolean result = contactStore.updateEmergencyContacts(indexList);
        SettingsFacade.debug(getName(),"update emergency contacts result: " + result);

        // delete emergency contact sync file
        if (result) {
            result = FileUtils.deleteFile(request.filePath);
            SettingsFacade.debug(getName(), "delete file result: " + result);
        }
    }

    @Override
    public void run(CancellationSignal signal) {
        // When a request has both a file path and a message, the file path takes precedence.
        if (request.filePath != null) {
            syncEmergencyContacts();
        } else if ((request.message != null)) {
            SettingsFacade.debug(getName(), "ignore message");
        }
    }

    @Override
    public String getName() {
        return "EmergencyContactSyncCommand";
    }

}
