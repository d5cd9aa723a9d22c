/*
 * Gson-mapped values of one contact data row, holding in a single class the fields of several row
 * kinds: phone numbers, name parts, relations, email, dates, photos and medical details.
 * RawContactData pairs an instance with a type string that names the kind. Any key absent from the
 * JSON leaves its field null, so callers must expect null from getters of fields the JSON did not
 * carry.
 */
package com.samsung.wear.contacts.sync.model;

import com.google.gson.annotations.SerializedName;

public class ContactDetail {
    @SerializedName("data_id")
    private String dataId;
    @SerializedName("version")
    private String version;
    /**
     * Boxed Long, so a missing type reads back as null rather than 0; compare values with equals,
     * because == on Long compares identity outside the small cached range.
     */
    @SerializedName("type")
    private Long type;
    @SerializedName("label")
    private String label;

    /**
     * The raw number and its normalized form are stored independently; nothing here derives one
     * from the other or checks that they agree.
     */
    @SerializedName("number")
    private String number;
    @SerializedName("normalized_number")
    private String normalizedNumber;
    @SerializedName("data3")
    private String data3;
    /**
     * The preferred phone account fields have getters but no setters, so only Gson fills them.
     */
    @SerializedName("preferred_phone_account_component_name")
    private String preferredPhoneAccountComponentName;
    @SerializedName("preferred_phone_account_id")
    private String preferredPhoneAccountId;

    /**
     * relationId has a getter and a setter, while relationName below has neither and moves only
     * through Gson.
     */
    @SerializedName("relation_id")
    private Long relationId;

    /**
     * Name parts are split: phonetic variants, prefix and suffix are here, and given names sit
     * under the first, middle and last keys further down; no full name is assembled in this class.
     */
    @SerializedName("phonetic_middle")
    private String phoneticMiddle;
    @SerializedName("phonetic_last")
    private String phoneticLast;
    @SerializedName("phonetic_first")
    private String phoneticFirst;
    @SerializedName("prefix")
    private String prefix;
    @SerializedName("suffix")
    private String suffix;
    @SerializedName("relation_name")
    private String relationName;

    @SerializedName("email")
    private String email;
    /**
     * date, other, lunar and photo have getters only, all as Strings with no format checks.
     */
    @SerializedName("date")
    private String date;
    @SerializedName("other")
    private String other;
    @SerializedName("lunar")
    private String lunar;
    @SerializedName("photo")
    private String photo;

    /**
     * The medical fields have getters only, and like every String here they pass through
     * unvalidated.
     */
    @SerializedName("medical_conditions")
    private String medicalConditions;
    @SerializedName("allergies")
    private String allergies;
    @SerializedName("current_medications")
    private String currentMedications;
    @SerializedName("blood_type")
    private String bloodType;

    /**
     * The Java names firstName, middleName and lastName bind to the short keys first, middle and
     * last.
     */
    @SerializedName("first")
    private String firstName;
    @SerializedName("middle")
    private String middleName;
    @SerializedName("last")
    private String lastName;
    /**
     * size is a boxed Long with a getter only, so it is null when the JSON omits it.
     */
    @SerializedName("size")
    private Long size;

    public void setData3(String data3) {
        this.data3 = data3;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setNormalizedNumber(String normalizedNumber) {
        this.normalizedNumber = normalizedNumber;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPhoneticFirst(String phoneticFirst) {
        this.phoneticFirst = phoneticFirst;
    }

    public void setPhoneticLast(String phoneticLast) {
        this.phoneticLast = phoneticLast;
    }

    public void setPhoneticMiddle(String phoneticMiddle) {
        this.phoneticMiddle = phoneticMiddle;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setRelationId(Long relationId) {
        this.relationId = relationId;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * Takes a boxed Long, so null can be stored to clear the type.
     */
    public void setType(Long type) {
        this.type = type;
    }

    public String getAllergies() {
        return allergies;
    }

    public String getBloodType() {
        return bloodType;
    }

    public String getCurrentMedications() {
        return currentMedications;
    }

    public String getData3() {
        return data3;
    }

    public String getDate() {
        return date;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLabel() {
        return label;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLunar() {
        return lunar;
    }

    public String getMedicalConditions() {
        return medicalConditions;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getNormalizedNumber() {
        return normalizedNumber;
    }

    public String getNumber() {
        return number;
    }

    public String getOther() {
        return other;
    }

    public String getPhoneticFirst() {
        return phoneticFirst;
    }

    public String getPhoneticLast() {
        return phoneticLast;
    }

    public String getPhoneticMiddle() {
        return phoneticMiddle;
    }

    public String getPhoto() {
        return photo;
    }

    public Long getSize() {
        return size;
    }

    public String getPreferredPhoneAccountId() {
        return preferredPhoneAccountId;
    }

    public String getPreferredPhoneAccountComponentName() {
        return preferredPhoneAccountComponentName;
    }

    public String getPrefix() {
        return prefix;
    }

    public Long getRelationId() {
        return relationId;
    }

    public String getSuffix() {
        return suffix;
    }

    public Long getType() {
        return type;
    }
}
