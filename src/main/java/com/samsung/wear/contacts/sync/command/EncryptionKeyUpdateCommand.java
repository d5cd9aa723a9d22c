/*
 * Handles encryption-key messages in one of two ways, chosen in run. When the payload carries
 * message bytes, a 32-byte key is cut from them, stored in the shared ByteCache and followed by a
 * data sync request. When there are no bytes but the internal command is "sync_request_key", a key
 * request message is sent asynchronously to all scopes instead. Any other internal command does
 * nothing.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.ids.IdStore;
import com.samsung.wear.contacts.sync.info.ByteCache;
import com.samsung.wear.contacts.sync.enums.SyncScope;
import com.samsung.wear.contacts.sync.message.Message;
import com.samsung.wear.contacts.sync.message.Transport;
import com.samsung.wear.contacts.sync.provider.Provider;

public class EncryptionKeyUpdateCommand implements Command {
    private final CommandData payload;
    private final Transport sender;
    private final Provider contactsStore;
    private final IdStore settingsStore;

    public EncryptionKeyUpdateCommand(CommandData payload, Transport sender, Provider contactsStore, IdStore settingsStore) {
        this.payload = payload;
        this.sender = sender;
        this.contactsStore = contactsStore;
        this.settingsStore = settingsStore;
    }

    /**
     * Only queues the request through sendAsync; no key is stored on this path.
     */
    private void requestKeySync(){
        Message request = new Message("contacts-getcryptkey-req", 1, SyncScope.ALL);
        sender.sendAsync(request);
    }

    private void pushKeyUpdate(){
        ByteCache cache = ByteCache.getInstance();
        // The key size is fixed at 32 bytes. Bytes from offset 5 onward fill it in order, and
        // copying stops once it is full. A 40-byte message uses bytes 5 to 36 and ignores 37 to
        // 39. A 20-byte message fills only slots 0 to 14 and leaves the rest as allocated.
        byte[] key = new byte[32];
        byte[] message = payload.message;
        int index = 0;
        int keyIndex = 0;
        // The first 5 bytes are a header; the rest is the key
        for (byte value : message) {
            int next = index + 1;
            if (index >= 5 && keyIndex < key.length) {
                key[keyIndex] = value;
                keyIndex++;
            }
            index = next;
        }
        cache.setData(key);
        new DataSyncRequest(sender, contactsStore, settingsStore).requestSyncData(false);
    }

    @Override
    public void run(CancellationSignal cancellationSignal) {
        SettingsFacade.debug(getName(),"execute");

        // Message bytes take priority: if both message and internalCommand are set, only the key
        // is stored and no request is sent.
        if (payload.message != null) {
            pushKeyUpdate();
        } else if (payload.internalCommand != null) {
            // compareTo returning 0 means an exact, case-sensitive match.
            if(payload.internalCommand.compareTo("sync_request_key") == 0) {
                requestKeySync();
            }
        }
    }

    @Override
    public String getName() {
        return "EncryptionKeyUpdateCommand";
    }

}
