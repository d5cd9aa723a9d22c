/*
 * Wraps one private SharedPreferences file, whose name is fixed at construction. Every write goes
 * through apply, which commits asynchronously.
 */
package com.samsung.wear.contacts.sync.datasource

import android.content.Context
import android.content.SharedPreferences
import com.samsung.wear.contacts.sync.calllog2.AppContextHolder

class PreferenceStore(private val preferenceFileName: String) {
    /**
     * The file is opened on first access through the context holder. That holder must therefore
     * return a context before any call reaches the store.
     */
    private val preferencesLazy by lazy { AppContextHolder.getContext().getSharedPreferences(preferenceFileName, Context.MODE_PRIVATE) }
    fun remove(key: String) {
        getPreferences().edit()
            .remove(key)
            .apply()
    }

    fun getAll(): Map<String, String?> {
        // Copies a snapshot of all entries and casts the values as strings, which matches what
        // putString writes.
        return getPreferences().all.toMap() as Map<String, String?>
    }

    fun putString(key: String, value: String?) {
        getPreferences().edit()
            .putString(key, value)
            .apply()
    }

    private fun getPreferences(): SharedPreferences {
        return preferencesLazy
    }
}
