/*
 * Builds the Wearable-channel file sender, WearFileDataSource.
 */
package com.samsung.wear.contacts.sync.datasource;

public class FileDataSourceFactory {
    public static FileDataSource createFileDataSource() {
        return new WearFileDataSource();
    }
}
