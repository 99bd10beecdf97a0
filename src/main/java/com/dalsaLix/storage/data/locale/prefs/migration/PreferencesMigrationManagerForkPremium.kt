/*
 * Migrates "ime_fork_premium_prefs" once per call by scanning every entry and collecting all edits
 * in one editor. It writes that editor only if at least one legacy flag was found, and failures
 * are logged only when logs are enabled.
 */
package com.dalsaLix.storage.data.locale.prefs.migration

import android.content.Context

import com.dalsaLix.storage.domain.model.premium.PremiumStatusTier
import com.dalsaLix.storage.domain.utils.system.StorageGateway

import timber.log.Timber

internal object PreferencesMigrationManagerForkPremium {

    // Replaces legacy "..._premium" boolean flags with "..._tier" entries
    @JvmStatic
    fun migrateLegacyPremiumFlag(context: Context) {
        try {
            val forkPremiumPrefs = context.getSharedPreferences(
                "ime_fork_premium_prefs",
                Context.MODE_PRIVATE,
            )
            val editor = forkPremiumPrefs.edit()
            var changed = false
            // Iterates a snapshot from getAll, so the pending editor changes do not affect the
            // loop.
            forkPremiumPrefs.all.forEach { (key, value) ->
                if (key.endsWith("_premium") && value is Boolean) {
                    // For example, "main_premium" loses "premium" to give "main_", which then
                    // becomes "main_tier".
                    val tierKey = key.removeSuffix("premium") + "tier"
                    // Only true flags create a tier, and an existing tier entry is never
                    // overwritten. False flags are simply dropped.
                    if (value && !forkPremiumPrefs.contains(tierKey)) {
                        editor.putString(tierKey, PremiumStatusTier.PREMIUM.rawName)
                    }
                    editor.remove(key)
                    changed = true
                }
            }
            // apply writes asynchronously. Because the flags are removed, running the migration
            // again finds nothing to do.
            if (changed) editor.apply()
        } catch (e: Exception) {
            if (StorageGateway.isLogsEnabled()) Timber.e(e, "Migrate legacy premium flag error")
        }
    }
}
