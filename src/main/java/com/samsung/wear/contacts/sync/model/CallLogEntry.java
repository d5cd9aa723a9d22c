/*
 * Gson-mapped call-log row in which each field binds to a JSON key through @SerializedName, and
 * every value is held as a String, even numeric-looking ones such as duration, date and type.
 * TableRowSet lists these rows, and ContactSyncRequest nests TableRowSets under its insert,
 * update, delete and REQUEST keys. Only some fields have setters; Gson fills the rest during
 * deserialization, since it writes fields directly.
 */
package com.samsung.wear.contacts.sync.model;

import com.google.gson.annotations.SerializedName;

public class CallLogEntry {
    @SerializedName("_id")
    private String id;
    /**
     * raw_contact_id and the contactid key below are distinct JSON keys held in separate fields,
     * and nothing here keeps them in step.
     */
    @SerializedName("raw_contact_id")
    private String rawContactId;
    @SerializedName("duration")
    private String duration;
    @SerializedName("date")
    private String date;
    @SerializedName("number")
    private String number;
    @SerializedName("name")
    private String name;
    @SerializedName("type")
    private String type;
    @SerializedName("presentation")
    private String presentation;
    @SerializedName("subscription_id")
    private String subscriptionId;
    @SerializedName("data2")
    private String data2;
    @SerializedName("features")
    private String features;
    /**
     * new is a Java keyword, so the new key binds to isNew and its getter is named getNew.
     */
    @SerializedName("new")
    private String isNew;
    @SerializedName("sec_custom2")
    private String secCustom2;
    @SerializedName("contactid")
    private String contactId;
    @SerializedName("sim_id")
    private String simId;
    @SerializedName("subscription_component_name")
    private String subscriptionComponentName;
    @SerializedName("sec_line_status")
    private String secLineStatus;
    @SerializedName("logtype")
    private String logType;
    /**
     * is_emergency is a String here, whereas ContactRecord maps the same key name to a Boolean, so
     * the two classes expect different JSON value types.
     */
    @SerializedName("is_emergency")
    private String emergency;
    @SerializedName("sec_stir_shaken")
    private String stirShaken;
    @SerializedName("correlation_tag")
    private String correlationTag;
    @SerializedName("sec_smartcall")
    private String smartCall;
    @SerializedName("sec_cmc_device")
    private String secCmcDevice;

    public void setPresentation(String presentation) {
        this.presentation = presentation;
    }

    public void setSimId(String simId) {
        this.simId = simId;
    }

    /**
     * Returns the date exactly as received, since no parsing or number conversion happens in this
     * class.
     */
    public String getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public String getLogType() {
        return logType;
    }

    public String getType() {
        return type;
    }

    public String getContactId() {
        return contactId;
    }

    public String getData2() {
        return data2;
    }

    public String getDuration() {
        return duration;
    }

    public String getFeatures() {
        return features;
    }

    public String getSecLineStatus() {
        return secLineStatus;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getPresentation() {
        return presentation;
    }

    public String getSecCmcDevice() {
        return secCmcDevice;
    }

    public String getSecCustom2() {
        return secCustom2;
    }

    public String getStirShaken() {
        return stirShaken;
    }

    public String getSimId() {
        return simId;
    }

    public String getSmartCall() {
        return smartCall;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public String getSubscriptionComponentName() {
        return subscriptionComponentName;
    }

    /**
     * Returns the new value as a String, not a boolean, so callers compare or parse it themselves.
     */
    public String getNew() {
        return isNew;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLogType(String logType) {
        this.logType = logType;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
