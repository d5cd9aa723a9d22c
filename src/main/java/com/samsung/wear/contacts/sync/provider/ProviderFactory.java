/*
 * Each create() call gets a ContactDataSource from ContactDataSourceFactory and wraps it in a new
 * ProviderAdapter, which is returned as the Provider.
 */
package com.samsung.wear.contacts.sync.provider;

import com.samsung.wear.contacts.sync.datasource.ContactDataSource;
import com.samsung.wear.contacts.sync.datasource.ContactDataSourceFactory;

public class ProviderFactory {
    public static Provider create() {
        ContactDataSource contactDataSource = ContactDataSourceFactory.createContactDataSource();
        return new ProviderAdapter(contactDataSource);
    }
}
