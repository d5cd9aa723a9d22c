/*
 * Marker annotation, kept at runtime, that GsonExcludedStrategy looks for on fields.
 */
package com.samsung.wear.contacts.sync.model

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
internal annotation class GsonExcluded
