/*
 * Gson-mapped contact data row: a type string names the row kind, and data holds its ContactDetail
 * values, tagged with the owning raw contact id and primary flags. The flags are boxed Booleans
 * with boxed setters, so null can be stored as well as read.
 */
package com.samsung.wear.contacts.sync.model;

import com.google.gson.annotations.SerializedName;

public class RawContactData {
    /**
     * type is a free-form String, and nothing here checks it against the fields filled in data.
     */
    @SerializedName("type")
    private String type;
    @SerializedName("data")
    private ContactDetail data;
    @SerializedName("is_primary")
    private Boolean primary;
    @SerializedName("is_super_primary")
    private Boolean superPrimary;
    @SerializedName("raw_contact_id")
    private Long rawContactId;

    public ContactDetail getData() {
        return data;
    }

    public Long getRawContactId() {
        return rawContactId;
    }

    public String getType() {
        return type;
    }

    public Boolean getPrimary() {
        return primary;
    }

    public Boolean getSuperPrimary() {
        return superPrimary;
    }

    public void setData(ContactDetail data) {
        this.data = data;
    }

    public void setPrimary(Boolean primary) {
        this.primary = primary;
    }

    public void setRawContactId(Long rawContactId) {
        this.rawContactId = rawContactId;
    }

    public void setSuperPrimary(Boolean superPrimary) {
        this.superPrimary = superPrimary;
    }

    public void setType(String type) {
        this.type = type;
    }
}
