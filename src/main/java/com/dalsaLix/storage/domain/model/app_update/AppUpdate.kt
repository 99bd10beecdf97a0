/*
 * Holds an update's version name and whether installing it is mandatory.
 */
package com.dalsaLix.storage.domain.model.app_update

data class AppUpdate(
    val versionName: String,
    val isForceRequired: Boolean
)
