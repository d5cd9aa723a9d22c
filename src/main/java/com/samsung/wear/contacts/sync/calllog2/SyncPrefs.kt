/*
 * Keeps sync flags in the private "sync_preference" SharedPreferences, which the getter fetches
 * again through AppContextHolder on each access; each setter writes one key, and the two checks
 * read keys back.
 */
package com.samsung.wear.contacts.sync.calllog2

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.samsung.wear.contacts.sync.info.VersionInfo

object SyncPrefs {
    private val prefs: SharedPreferences
        get() = AppContextHolder.getContext().getSharedPreferences("sync_preference", Context.MODE_PRIVATE)

    fun setWriteLogInitialSyncState(state: Int) = prefs.edit {
        putInt("write_log_initial_sync_state", state)
    }

    fun setConsumerSpecVersion(version: String) = prefs.edit {
        putString("consumer_spec_version", version)
    }

    /**
     * Returns true when no version has been stored yet, or when the stored one differs from
     * VersionInfo's current version.
     */
    fun isSpecVersionChanged(): Boolean = prefs.getString("consumer_spec_version", null)?.let { version -> VersionInfo.getInstance().getVersion() != version }
        ?: true

    fun setCallLogSyncSize(size: Long) = prefs.edit {
        putLong("call_log_sync_size", size)
    }

    /**
     * Only a stored size of exactly 200 returns false; 0, the default when unset, and any other
     * value both return true.
     */
    fun isCallLogSyncRequired(): Boolean = when (val size = prefs.getLong("call_log_sync_size", 0))
    {
        200L -> false
        0L -> true
        else -> true
    }
}
