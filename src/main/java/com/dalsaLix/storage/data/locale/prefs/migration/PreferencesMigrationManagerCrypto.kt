/*
 * Deletes the whole legacy "ime_crypto_prefs" preferences file and logs failures only when
 * StorageGateway reports that logs are enabled.
 */
package com.dalsaLix.storage.data.locale.prefs.migration

import android.content.Context

import com.dalsaLix.storage.domain.utils.system.StorageGateway

import timber.log.Timber

internal object PreferencesMigrationManagerCrypto {

    @JvmStatic
    fun clearLegacyPreferences(context: Context) {
        try {
            // The returned success flag is ignored.
            context.deleteSharedPreferences("ime_crypto_prefs")
        } catch (e: Exception) {
            if (StorageGateway.isLogsEnabled()) Timber.e(e, "Clear legacy crypto preferences error")
        }
    }
}
