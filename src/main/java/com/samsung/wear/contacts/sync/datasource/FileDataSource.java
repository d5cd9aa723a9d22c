/*
 * Contract for sending a local file to a connected device under a SyncScope.
 */
package com.samsung.wear.contacts.sync.datasource;

import com.samsung.wear.contacts.sync.enums.SyncScope;

import java.io.File;

public interface FileDataSource {
    boolean sendFile(File filePath, SyncScope scope);
}
