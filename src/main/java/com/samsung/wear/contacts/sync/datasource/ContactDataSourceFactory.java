package com.samsung.wear.contacts.sync.datasource;

import com.samsung.wear.contacts.sync.calllog2.AppContextHolder;

/**
 * Factory for creating ContactDataSource instances.
 */
public class ContactDataSourceFactory {

    /**
     * Create a ContactDataSource instance.
     * Always returns ContactsProviderDataSource using the context from AppContextHolder.
     *
     * @return ContactDataSource instance
     */
    public static ContactDataSource createContactDataSource() {
        return new ContactsProviderDataSource(AppContextHolder.getContext());
    }
}
