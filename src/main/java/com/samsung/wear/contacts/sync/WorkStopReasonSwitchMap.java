/*
 * Maps CommandWorker.WakeUpReason ordinals to case numbers: STOPPED_BY_SYSTEM to 1, WORK_TIMEOUT
 * to 2, and every other reason to the default 0.
 */
package com.samsung.wear.contacts.sync;

public final class WorkStopReasonSwitchMap {
    public static final int[] $SwitchMap$com$samsung$wear$contacts$sync$SyncWorker$StopReason = new int[CommandWorker.WakeUpReason.values().length];

    static {
        $SwitchMap$com$samsung$wear$contacts$sync$SyncWorker$StopReason[CommandWorker.WakeUpReason.STOPPED_BY_SYSTEM.ordinal()] = 1;
        $SwitchMap$com$samsung$wear$contacts$sync$SyncWorker$StopReason[CommandWorker.WakeUpReason.WORK_TIMEOUT.ordinal()] = 2;
    }
}
