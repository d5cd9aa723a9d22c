/*
 * Counted list of RawContactBundle objects, whose count matches the list size as long as changes
 * go through setRawContacts or addRawContact.
 */
package com.samsung.wear.contacts.sync.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RawContactCollection {
    @SerializedName("number_of_raw_contacts")
    private Long count = 0L;
    @SerializedName("raw_contact_list")
    private ArrayList<RawContactBundle> rawContacts = new ArrayList<>();

    public Long getCount() {
        return count;
    }

    public ArrayList<RawContactBundle> getRawContacts() {
        return rawContacts;
    }

    public void setRawContacts(ArrayList<RawContactBundle> rawContacts) {
        this.rawContacts = rawContacts;
        // Sets count from the new list's size, so a list of 3 bundles gives 3; a null list throws
        // NullPointerException here.
        this.count = ((Integer)rawContacts.size()).longValue();
    }

    public void addRawContact(RawContactBundle rawContact) {
        this.rawContacts.add(rawContact);
        // Increments rather than recounts, so bundles added straight to the list from
        // getRawContacts leave count behind.
        this.count += 1;
    }
}
