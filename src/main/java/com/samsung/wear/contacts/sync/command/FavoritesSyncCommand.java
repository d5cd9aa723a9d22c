/*
 * Imports favorite contacts sent as JSON. run parses the message bytes into ContactChanges with
 * Gson, takes its favorites collection and hands it to the Provider's insertContacts together with
 * the cancellation signal, then logs the boolean outcome. Malformed JSON is logged, and the
 * command returns without touching the store. The command reports a long duration and the
 * contacts-sync category.
 */
package com.samsung.wear.contacts.sync.command;

import android.os.CancellationSignal;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.samsung.wear.contacts.sync.calllog2.SettingsFacade;
import com.samsung.wear.contacts.sync.model.ContactChanges;
import com.samsung.wear.contacts.sync.model.RawContactCollection;
import com.samsung.wear.contacts.sync.provider.Provider;

import java.util.ArrayList;

public class FavoritesSyncCommand implements Command
{
    private final CommandData payload;
    private final Provider contactsStore;

    public FavoritesSyncCommand(CommandData payload, Provider contactsStore)
    {
        this.payload = payload;
        this.contactsStore = contactsStore;
    }

    private void syncFavorites(CancellationSignal cancellationSignal)
    {
        SettingsFacade.debug(getName(), "start sync contacts");

        String json = new String(payload.message);
        SettingsFacade.infoIfSecLevel(getName(), "json data" + json);
        ContactChanges changes = parseFavorites(json);
        // parseFavorites returns null on a syntax error; Gson also returns null for empty input,
        // so an empty message ends here as well.
        if (changes == null) {
            SettingsFacade.error(getName(), "invalid json data!");
            return;
        }

        RawContactCollection contacts = changes.getFavorites();
        // insertContacts receives this list to fill; only the returned boolean is logged
        // afterwards.
        ArrayList<Long> errors = new ArrayList<>();

        // The cancellation signal is forwarded here; it is the only place this command hands it
        // on.
        boolean result = contactsStore.insertContacts(contacts, errors, cancellationSignal);
        SettingsFacade.debug(getName(), "insert favorites result: " + result);
    }

    @Override
    public void run(CancellationSignal cancellationSignal)
    {
        syncFavorites(cancellationSignal);
    }

    @Override
    public Duration getDuration()
    {
        return Duration.LENGTH_LONG;
    }

    @Override
    public SyncCategory getCategory()
    {
        return SyncCategory.CONTACTS_SYNC;
    }

    @Override
    public String getName()
    {
        return "FavoritesSyncCommand";
    }

    /**
     * Returns null instead of throwing on JSON syntax errors; other exceptions from Gson are not
     * caught here and reach the caller.
     */
    ContactChanges parseFavorites(String json)
    {
        try {
            return new Gson().fromJson(json, ContactChanges.class);
        }
        catch (JsonSyntaxException jse) {
            SettingsFacade.error(getName(), "gson parsing error! " + jse);
            return null;
        }
    }
}
