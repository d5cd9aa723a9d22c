/*
 * Applies a profile change to the contact provider from either an in-memory message or a file. A
 * message without a file path is first sorted by its msgId: a delete notice deletes the profile, a
 * change notice is Base64-encoded into a new file under the app files directory, and any other id
 * fails. The payload is then parsed and applied either as a set of updates or as a full profile
 * with its data rows. The file in use is deleted only when the provider reports success.
 */
package com.samsung.wear.contacts.sync.command;

import android.content.Context;
import android.os.CancellationSignal;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;
import com.samsung.wear.contacts.sync.calllog2.FileUtils;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.provider.Provider;
import com.samsung.wear.contacts.sync.model.ProfileInfo;
import com.samsung.wear.contacts.sync.model.ProfileSyncPayload;
import com.samsung.wear.contacts.sync.model.RawContactCollection;
import com.samsung.wear.contacts.sync.model.RawContactData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

class ProfileSyncCommand implements Command {

    private final CommandData message;
    private final Provider profileHandler;
    /**
     * Read from the holder when the command is constructed, so the holder must already have a
     * context by then.
     */
    private final Context appContext = AppContextHolder.getContext();

    public ProfileSyncCommand(CommandData message, Provider profileHandler) {
        this.message = message;
        this.profileHandler = profileHandler;
    }

    private String saveJsonToFile(String savedProfile) {
        SettingsFacade.debug(getName(), "create file by data");
        File cacheDataDir = new File(appContext.getFilesDir().getAbsolutePath());

        if (!cacheDataDir.exists()) {
            boolean isCreate = cacheDataDir.mkdirs();
            SettingsFacade.debug(getName(), "dir exist result: " + isCreate);
        }
        // The name depends only on the current millisecond, so two saves in the same millisecond
        // share a file. In that case createNewFile returns false, which is only logged, and the
        // stream below replaces the existing content.
        String fileName = "SAProfileJSONFile" + System.currentTimeMillis() + ".dat";
        File file = new File(cacheDataDir + "/" + fileName);
        try {
            SettingsFacade.debug(getName(), " create file result: " + file.createNewFile());
        } catch (IOException e) {
            SettingsFacade.error(getName(), "createNewFile error: " + e);
            return null;
        }
        try (FileOutputStream fileOutputStream = new FileOutputStream(file);
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
            // The bytes come from the platform default charset and are written as Base64 with the
            // DEFAULT flag, which inserts line breaks. A null return from either I/O failure tells
            // the caller that no file was written.
            bufferedOutputStream.write(Base64.encode(savedProfile.getBytes(), Base64.DEFAULT));
            return file.getAbsolutePath();
        } catch (IOException e) {
            SettingsFacade.error(getName(), "error: " + e);
            return null;
        }
    }

    private boolean processProfileChange() {
        String filePath = "";
        if (message.filePath == null) {
            String savedProfile;
            String msg = new String(message.message);
            ProfileMessage profileMessage = new Gson().fromJson(msg, ProfileMessage.class);
            // A delete notice carries no profile data, so it only deletes the stored profile and
            // writes no file.
            if (profileMessage.msgId.compareTo("contacts-myprofiledeleted-ind") == 0) {
                return profileHandler.deleteProfile();
            } else if (profileMessage.msgId.compareTo("contacts-myprofilechanged-ind") == 0) {
                savedProfile = msg;
            } else {
                SettingsFacade.error(getName(), "not support message! " + profileMessage.msgId);
                return false;
            }
            filePath = saveJsonToFile(savedProfile);
        }

        String jsonData;
        // When message bytes are present they are parsed directly, even if a file was just saved
        // from them. The file is read only when there is no message, and then the command's own
        // file path is the one deleted on success.
        if (message.message == null) {
            filePath = message.filePath;
            jsonData = FileUtils.readEncodedFile(filePath);
        } else {
            jsonData = new String(message.message);
        }
        SettingsFacade.infoIfSecLevel(getName(), jsonData);

        Gson gson = new Gson();
        ProfileSyncPayload syncRequest;
        try {
            syncRequest = gson.fromJson(jsonData, ProfileSyncPayload.class);
        } catch (JsonSyntaxException e) {
            SettingsFacade.error(getName(), "gson parsing error! " + e);
            return false;
        }
        if (syncRequest == null) {
            SettingsFacade.error(getName(), "invalid json data!");
            return false;
        }

        boolean isDone;
        RawContactCollection deltas = syncRequest.getUpdate();
        // A non-null update set takes priority; otherwise the full profile and its data list are
        // passed together to applyChanges.
        if (deltas != null) {
            isDone = this.profileHandler.updateProfile(deltas);
        } else {
            ProfileInfo result = syncRequest.getProfile();
            ArrayList<RawContactData> dataList = syncRequest.getDataList();
            isDone = this.profileHandler.applyChanges(result, dataList);
        }

        if (isDone) {
            SettingsFacade.debug(getName(),
                    "delete file result: " + FileUtils.deleteFile(filePath));
        }

        return isDone;
    }

    @Override
    public String getName() {
        return "ProfileSyncCommand";
    }

    @Override
    public Duration getDuration() {
        return Duration.LENGTH_LONG;
    }

    @Override
    public void run(final CancellationSignal cancellationSignal) {
        boolean syncSuccess = processProfileChange();
        SettingsFacade.debug(getName(), "sync profile result: " + syncSuccess);
    }

    @Override
    public SyncCategory getCategory() {
        return SyncCategory.CONTACTS_SYNC;
    }

    /**
     * Holds only the fields needed to route the message, so Gson ignores the other JSON keys in
     * the same payload.
     */
    public static class ProfileMessage {
        @SerializedName("msgId")
        public String msgId;
        @SerializedName("requestId")
        public long requestId;
    }
}
