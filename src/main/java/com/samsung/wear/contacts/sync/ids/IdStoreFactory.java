/*
 * Each create() call builds a new CallLogDataSource from its factory and wraps it in an
 * IdStoreAdapter, which is returned as the IdStore.
 */
package com.samsung.wear.contacts.sync.ids;

import com.samsung.wear.contacts.sync.datasource.CallLogDataSource;
import com.samsung.wear.contacts.sync.datasource.CallLogDataSourceFactory;

public class IdStoreFactory {
    public static IdStore create() {
        CallLogDataSource dataSource = CallLogDataSourceFactory.createCallLogDataSource();
        return new IdStoreAdapter(dataSource);
    }
}
