/*
 * Enumerates sync scopes, BT or ALL, plus an INVALID constant.
 */
package com.samsung.wear.contacts.sync.enums;

public enum SyncScope {
    INVALID,
    BT,
    ALL
}
