/*
 * Gson exclusion strategy that skips any field carrying GsonExcluded and never skips whole
 * classes. It acts only where it is registered on a Gson instance.
 */
package com.samsung.wear.contacts.sync.model

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes

internal class GsonExcludedStrategy : ExclusionStrategy {

    override fun shouldSkipClass(clazz: Class<*>?): Boolean {
        return false
    }

    override fun shouldSkipField(field: FieldAttributes?): Boolean {
        return field?.getAnnotation(GsonExcluded::class.java) != null
    }
}
