/*
 * Builds a Reporter on each call by wrapping the store that SettingsStoreFactory.create returns in
 * a ReporterAdapter.
 */
package com.samsung.wear.contacts.sync.reporting;

import com.samsung.wear.contacts.sync.datasource.SettingsStoreFactory;

public class ReporterFactory {

    public static Reporter create() {
        return new ReporterAdapter(SettingsStoreFactory.create());
    }
}
