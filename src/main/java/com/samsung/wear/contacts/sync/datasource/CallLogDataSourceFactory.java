/*
 * Builds the call-log data source as a provider-backed instance bound to the context from
 * AppContextHolder.
 */
package com.samsung.wear.contacts.sync.datasource;

import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;

public class CallLogDataSourceFactory {
    public static CallLogDataSource createCallLogDataSource() {
        return new CallLogProviderDataSource(AppContextHolder.getContext());
    }
}
