/*
 * Lookup table from each Command.SyncCategory ordinal to a case number: CONTACTS_SYNC 1,
 * CALL_LOGS_SYNC 2, OTHERS 3. Any other category keeps the int default of 0.
 */
package com.samsung.wear.contacts.sync;

import com.samsung.wear.contacts.sync.command.Command;

public final class CommandTypeSwitchMap {
    /**
     * The array is sized from values() when the class loads, so every ordinal is a valid index.
     */
    public static final int[] $SwitchMap$com$samsung$wear$contacts$sync$command$Command$SyncCategory = new int[Command.SyncCategory.values().length];

    static {
        $SwitchMap$com$samsung$wear$contacts$sync$command$Command$SyncCategory[Command.SyncCategory.CONTACTS_SYNC.ordinal()] = 1;
        $SwitchMap$com$samsung$wear$contacts$sync$command$Command$SyncCategory[Command.SyncCategory.CALL_LOGS_SYNC.ordinal()] = 2;
        $SwitchMap$com$samsung$wear$contacts$sync$command$Command$SyncCategory[Command.SyncCategory.OTHERS.ordinal()] = 3;
    }
}
