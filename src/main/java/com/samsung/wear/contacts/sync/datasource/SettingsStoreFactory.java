/*
 * Each create() call returns a new SystemSettingsStore as the SettingsStore.
 */
package com.samsung.wear.contacts.sync.datasource;

public class SettingsStoreFactory {
    public static SettingsStore create() {
        return new SystemSettingsStore();
    }
}
