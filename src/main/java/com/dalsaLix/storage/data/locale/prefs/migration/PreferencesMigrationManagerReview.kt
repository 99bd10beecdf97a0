/*
 * Removes obsolete review keys from two preference files. From "ime_app_prefs" it removes a fixed
 * list of names, and from "ime_app_config_prefs" it removes any key ending in
 * "force_google_review_flow_enabled". Each file is edited only when it holds matching keys, and
 * errors are always logged.
 */
package com.dalsaLix.storage.data.locale.prefs.migration

import android.content.Context

import androidx.core.content.edit

import timber.log.Timber

internal object PreferencesMigrationManagerReview {
    private val LEGACY_APP_KEYS = listOf(
        "app_review_backup_requested",
        "app_review_metadata",
        "app_review_metadata_v2",
        "google_app_review_metadata",
    )

    @JvmStatic
    fun clearLegacyPreferences(context: Context) {
        try {
            val appPrefs = context.getSharedPreferences(
                "ime_app_prefs",
                Context.MODE_PRIVATE,
            )
            // Filtering by contains first avoids opening an editor when none of the legacy keys
            // exist.
            val keysToRemove = LEGACY_APP_KEYS.filter(appPrefs::contains)
            if (keysToRemove.isNotEmpty()) {
                appPrefs.edit {
                    keysToRemove.forEach { remove(it) }
                }
            }

            val appConfigPrefs = context.getSharedPreferences(
                "ime_app_config_prefs",
                Context.MODE_PRIVATE,
            )
            // A suffix match also catches prefixed variants, such as a key that starts with an
            // environment name.
            val reviewFlowKeys = appConfigPrefs.all.keys.filter { key ->
                key.endsWith("force_google_review_flow_enabled")
            }
            if (reviewFlowKeys.isNotEmpty()) {
                appConfigPrefs.edit {
                    reviewFlowKeys.forEach { remove(it) }
                }
            }
        } catch (error: Exception) {
            // An exception in the first file also skips cleanup of the second file.
            Timber.e(error, "Clear legacy review preferences error")
        }
    }
}
