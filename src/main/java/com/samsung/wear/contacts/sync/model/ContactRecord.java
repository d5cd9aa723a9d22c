/*
 * Gson-mapped header of one raw contact: its ids, display name, preferred phone account, and flags
 * for photo, emergency and favorite status. RawContactBundle pairs it with the contact's
 * RawContactData rows. The flags are boxed Booleans, so a flag missing from the JSON reads back as
 * null, while the setters take primitive booleans and so always store true or false.
 */
package com.samsung.wear.contacts.sync.model;

import com.google.gson.annotations.SerializedName;

public class ContactRecord {

    /**
     * id and contact_id are separate keys with separate setters; nothing here links their values.
     */
    @SerializedName("id")
    private Long id;
    @SerializedName("display_name_raw_contact_id")
    private Long displayNameRawContactId;
    @SerializedName("image_raw_contact_id")
    private Long imageRawContactId;
    @SerializedName("contact_id")
    private Long contactId;
    @SerializedName("display_name")
    private String displayName;
    @SerializedName("has_photo")
    private Boolean hasPhoto;
    @SerializedName("is_emergency")
    private Boolean emergency;
    @SerializedName("is_favorite")
    private Boolean favorite;
    /**
     * The preferred phone account fields have getters only, and eas_account_name has no accessor,
     * so only Gson fills and writes these.
     */
    @SerializedName("sec_preferred_phone_account_name")
    private String secPreferredPhoneAccountName;
    @SerializedName("sec_preferred_phone_account_id")
    private String secPreferredPhoneAccountId;
    @SerializedName("eas_account_name")
    private String easAccountName;

    public Long getContactId() {
        return contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Long getDisplayNameRawContactId() {
        return displayNameRawContactId;
    }

    public Long getId() {
        return id;
    }

    public Long getImageRawContactId() {
        return imageRawContactId;
    }

    public String getSecPreferredPhoneAccountId() {
        return secPreferredPhoneAccountId;
    }

    public String getSecPreferredPhoneAccountName() {
        return secPreferredPhoneAccountName;
    }

    /**
     * May return null after deserialization; unboxing that into a boolean throws
     * NullPointerException, and the same holds for getEmergency and getFavorite.
     */
    public Boolean getHasPhoto() {
        return hasPhoto;
    }

    public Boolean getEmergency() {
        return emergency;
    }

    public Boolean getFavorite() {
        return favorite;
    }

    public void setContactId(Long contactId) {
        this.contactId = contactId;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDisplayNameRawContactId(Long displayNameRawContactId) {
        this.displayNameRawContactId = displayNameRawContactId;
    }

    public void setEmergency(boolean emergency) {
        this.emergency = emergency;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setImageRawContactId(Long imageRawContactId) {
        this.imageRawContactId = imageRawContactId;
    }

    public void setHasPhoto(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }
}
