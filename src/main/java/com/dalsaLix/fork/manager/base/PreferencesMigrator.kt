package com.dalsaLix.fork.manager.base

import com.dalsaLix.fork.model.settings.base.ISettings

interface PreferencesMigrator {
    /**
     * Compared with the stored version, which defaults to 0. Raising it runs the new steps.
     */
    val preferencesVersion: Int
    /**
     * Called once per step in ascending order, each time with the previous step's result.
     */
    fun migrateSettings(oldSettings: ISettings, migrateToVersion: Int): ISettings
    // Whether the migration to the given version is re-applied by syncPendingMigrations().
    fun isMigrationSynced(migrateToVersion: Int): Boolean = false
}
