package com.dalsaLix.fork.manager.base

import com.dalsaLix.fork.model.settings.base.ISettings

interface PreferencesMigrator<S : ISettings> {
    /**
     * Compared with the stored version, which defaults to 0. Raising it runs the new steps.
     */
    fun getPreferencesVersion(): Int
    /**
     * Called once per step in ascending order, each time with the previous step's result.
     */
    fun migrateSettings(settings: S, migrateToVersion: Int): S
    // Whether the migration to the given version is re-applied by syncPendingMigrations().
    fun isMigrationSynced(migrateToVersion: Int): Boolean = false
}
