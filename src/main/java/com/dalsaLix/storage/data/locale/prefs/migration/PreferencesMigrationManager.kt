package com.dalsaLix.storage.data.locale.prefs.migration

/**
 * The one-off migrations of the app's preference files, grouped by the file they clean up, as
 * their callers reach them (PreferencesMigrationManager.ForkPremium...).
 */
object PreferencesMigrationManager {
    internal val ForkPremium = PreferencesMigrationManagerForkPremium
}
