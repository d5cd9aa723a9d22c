/*
 * Handles a pushed encryption key. run reads the command's message bytes as JSON, decodes the
 * Base64 key field and stores the raw bytes in the shared ByteCache singleton, then requests a
 * data sync through a new DataSyncRequest built from the same transport and stores. Everything
 * happens synchronously inside run, and the cancellation signal is not consulted.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.samsung.wear.contacts.sync.ids.IdStore;
import com.samsung.wear.contacts.sync.info.ByteCache;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.provider.Provider;

import java.util.Base64;

public class EncryptionKeyPushCommand implements Command{
    private final CommandData payload;
    private final Transport sender;
    private final Provider contactsStore;
    private final IdStore settingsStore;

    public EncryptionKeyPushCommand(CommandData payload, Transport sender, Provider contactsStore, IdStore settingsStore)
    {
        this.payload = payload;
        this.sender = sender;
        this.contactsStore = contactsStore;
        this.settingsStore = settingsStore;
    }

    private static class EncryptionKeyPayload{
        @SerializedName("msgId")
        private String messageId;

        @SerializedName("key")
        private String key;
    }

    private void applyEncryptionKey(){
        // Bytes are decoded with the platform default charset, which is UTF-8 on Android.
        String json = new String(payload.message);
        EncryptionKeyPayload info = new Gson().fromJson(json, EncryptionKeyPayload.class);

        // Cache the decoded encryption key
        ByteCache.getInstance().setData(Base64.getDecoder().decode(info.key));
        // Reached only after decoding succeeds: malformed Base64 or a missing key throws from the
        // decoder first, so no sync is requested. This call passes true, while
        // EncryptionKeyUpdateCommand and InitialSyncRequiredCommand pass false.
        new DataSyncRequest(sender, contactsStore, settingsStore).requestSyncData(true);
    }

    @Override
    public void run(CancellationSignal cancellationSignal) {
        applyEncryptionKey();
    }

    @Override
    public String getName() {
        return "EncryptionKeyPushCommand";
    }
}
