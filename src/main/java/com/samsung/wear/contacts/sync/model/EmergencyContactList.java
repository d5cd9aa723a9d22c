/*
 * Gson-mapped emergency contact list whose entries are untyped Objects, so Gson yields generic
 * maps and lists for them; the count field has no accessor.
 */
package com.samsung.wear.contacts.sync.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class EmergencyContactList {
    @SerializedName("number_of_emergency_contacts")
    private Long emergencyCount;
    @SerializedName("emergency_contact_list")
    private ArrayList<Object> emergencyContacts;

    public ArrayList<Object> getEmergencyContacts() {
        return emergencyContacts;
    }
}
