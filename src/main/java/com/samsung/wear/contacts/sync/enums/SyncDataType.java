/*
 * Enumerates the data kinds a sync may concern, plus an INVALID constant.
 */
package com.samsung.wear.contacts.sync.enums;

public enum SyncDataType {
    INVALID,
    CONTACTS,
    LOGS,
    PROFILE,
    EMERGENCY
}
