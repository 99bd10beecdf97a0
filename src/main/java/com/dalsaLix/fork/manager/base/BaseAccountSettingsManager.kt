/*
 * Keeps one account's settings object of type S, read lazily from preferences and cached in
 * memory, and sends every change through diffSettings so subclasses can apply side effects. On the
 * first read, managers that also implement PreferencesMigrator get versioned migrations applied.
 * Managers that implement DatabaseReader get a later database read on the stage queue, which
 * replaces the cache only if nothing else changed it in the meantime. Local writes go through
 * setSettings or editSettings into setSettingsInternal, which for SettingsSynchronizer managers
 * may build a feature sync state and pass it to the fork controller. Incoming sync states enter
 * through setFeatureSyncState, and reload drops the cache and reads everything again.
 */
package com.dalsaLix.fork.manager.base

import android.content.SharedPreferences
import androidx.core.content.edit
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.fork.extensions.isSelf
import com.dalsaLix.fork.extensions.mediaDataController
import com.dalsaLix.fork.extensions.messagesController
import com.dalsaLix.fork.extensions.messagesStorage
import com.dalsaLix.fork.extensions.notificationCenter
import com.dalsaLix.fork.extensions.notificationsController
import com.dalsaLix.fork.extensions.runOnTelegramDatabaseThread
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.fork.model.settings.base.ISettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import com.dalsaLix.utils.extentions.delegate.valueOrNull
import com.dalsaLix.utils.helper.ForkPremiumHelper
import kotlin.math.min
import org.koin.core.component.KoinComponent
import org.telegram.messenger.MediaDataController
import org.telegram.messenger.MessagesController
import org.telegram.messenger.MessagesStorage
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.NotificationsController
import org.telegram.messenger.UserConfig
import org.telegram.messenger.Utilities

/**
 * S is the settings model and St the per-feature sync state; migration, database reading and
 * syncing are switched on by runtime checks for PreferencesMigrator, DatabaseReader or
 * SettingsSynchronizer on the concrete subclass.
 */
abstract class BaseAccountSettingsManager<S : ISettings, St : IFeatureSyncState>(
    val accountSlot: Int,
) : KoinComponent {

    abstract fun getPreferenceKeys(): List<String?>

    abstract val managerName: String

    abstract fun onReload()

    abstract fun updateUI()

    /**
     * Called with the old and new values of a change; setting shouldUpdateUI asks the caller to
     * run updateUI afterwards, and stateLazy is null whenever no sync state may be produced (no
     * synchronizer, sync disallowed, non-premium, or an incoming sync).
     */
    abstract fun diffSettings(
        oldSettings: S,
        newSettings: S,
        stateLazy: Lazy<St?>?,
        shouldUpdateUI: BooleanWrapper,
    )

    abstract fun readPreferences(): S

    /**
     * Global main settings shared by all accounts, unlike preferences, which belong to this
     * account's UserConfig; resetSettings removes the same keys from both.
     */
    val appPreferences by lazy {
        MessagesController.getGlobalMainSettings()
    }

    /**
     * Null means not loaded yet; reload() clears it so the next settings read reads preferences
     * again.
     */
    @Volatile
    private var cachedSettings: S? = null

    /**
     * Returns the migrated value at once, so the settings getter caches it, while the diff,
     * pending-marker and version writes are posted to the UI thread.
     */
    @Suppress("UNCHECKED_CAST")
    private fun initSettings(): S {
        var initialSettings = readPreferences()

        // Fast migration for settings stored in preferences
        if (this is PreferencesMigrator<*>) {
            val version = this as PreferencesMigrator<S>
            val currentSettingsVersionKey = "${managerName}_preferencesVersion".withForkPrefix()
            val preferencesVersion = version.getPreferencesVersion()
            // A missing key reads as 0, so with getPreferencesVersion() at 3 a fresh store runs
            // migrations 1, 2 and 3.
            val appSettingsVersion = preferences.getInt(currentSettingsVersionKey, 0)
            if (preferencesVersion > appSettingsVersion) {
                val oldSettings = initialSettings
                // Try fast migration if needed
                for (migration in appSettingsVersion + 1..preferencesVersion) {
                    initialSettings = version.migrateSettings(initialSettings, migration)
                }
                val hasSyncedMigrations =
                    (appSettingsVersion + 1..preferencesVersion).any { version.isMigrationSynced(it) }

                // Diffing pre-migration against migrated values lets side effects and sync see
                // what the migration changed.
                runOnUI {
                    setSettingsInternal(
                        oldSettings = oldSettings,
                        newSettings = initialSettings
                    )

                    // Record the earliest version whose synced migrations are still pending
                    if (hasSyncedMigrations) {
                        val pendingVersionKey = pendingSyncedMigrationsKey()
                        val pendingFromVersion = preferences.getInt(pendingVersionKey, -1)
                        // Keeps the oldest pending start: with marker 2 already stored and a
                        // migration from 4, min(2, 4) leaves 2, so syncPendingMigrations still
                        // replays versions 3 onward.
                        val earliestVersion = if (pendingFromVersion >= 0) {
                            min(pendingFromVersion, appSettingsVersion)
                        } else {
                            appSettingsVersion
                        }
                        preferences.edit {
                            putInt(pendingVersionKey, earliestVersion)
                        }
                    }

                    preferences.edit {
                        putInt(
                            currentSettingsVersionKey,
                            preferencesVersion
                        )
                    }
                }
            }
        }

        // Slow migration for settings from database (only if needed)
        if (this is DatabaseReader<*>) {
            val reader = this as DatabaseReader<S>
            // Snapshot kept for an identity check after the database read finishes.
            val localInitialSettings = initialSettings
            Utilities.stageQueue.postRunnable {
                val newSettings = reader.readDatabase(localInitialSettings)
                runOnUI {
                    // If setSettings, reload or a sync replaced the cache meanwhile, the database
                    // result is dropped rather than overwriting newer values; when accepted it
                    // only triggers updateUI, without diffSettings.
                    if (cachedSettings === localInitialSettings) {
                        cachedSettings = newSettings
                        updateUI()
                    }
                }
            }
        }

        return initialSettings
    }

    val userConfig: UserConfig
        get() = accountSlot.userConfig()

    val messagesController: MessagesController
        get() = accountSlot.messagesController()

    val notificationCenter: NotificationCenter
        get() = accountSlot.notificationCenter()

    val messagesStorage: MessagesStorage
        get() = accountSlot.messagesStorage()

    // Re-applies the synced migrations from the pending marker on and pushes the result to sync.
    @Suppress("UNCHECKED_CAST")
    fun syncPendingMigrations() {
        if (this is PreferencesMigrator<*>) {
            val version = this as PreferencesMigrator<S>
            val pendingKey = pendingSyncedMigrationsKey()
            val pendingFromVersion = preferences.getInt(pendingKey, -1)
            // The marker is removed before replaying, so a second call finds -1 and does nothing.
            if (pendingFromVersion >= 0) {
                preferences.edit { remove(pendingKey) }

                val oldSettings = settings
                var newSettings = oldSettings
                // Only synced migrations are re-run on the current settings; with marker 1,
                // version 3 and only version 3 synced, this is one migrateSettings(s, 3) call.
                for (it in pendingFromVersion + 1..version.getPreferencesVersion()) {
                    if (version.isMigrationSynced(it)) {
                        newSettings = version.migrateSettings(newSettings, it)
                    }
                }

                this.cachedSettings = newSettings
                // The first call applies local side effects without producing a sync state; the
                // second, with identical old and new values and mapSettings true, maps the whole
                // result to a sync state and pushes it.
                setSettingsInternal(
                    oldSettings = oldSettings,
                    newSettings = newSettings,
                    mapSettings = false,
                    allowSync = false,
                )
                setSettingsInternal(
                    oldSettings = newSettings,
                    newSettings = newSettings,
                    mapSettings = true,
                )
            }
        }
    }

    private fun pendingSyncedMigrationsKey() = "${managerName}_pendingSyncedMigrationsFrom".withForkPrefix()

    /**
     * Writes use commit = true so the keys are gone before reload reads preferences again; the
     * version key is kept, so the reload does not rerun migrations.
     */
    fun resetSettings() {
        // Null entries from getPreferenceKeys are skipped.
        val keysToRemove = getPreferenceKeys().filterNotNull()
        preferences.edit(commit = true) {
            keysToRemove.forEach {
                remove(it)
            }
            remove(pendingSyncedMigrationsKey())
        }

        appPreferences.edit(commit = true) {
            keysToRemove.forEach {
                remove(it)
            }
        }

        // Clear database
        if (this is DatabaseReader<*>) {
            clearDatabase()
        }

        runOnUI {
            reload()
        }
    }

    fun runOnTelegramDatabaseThread(runnable: () -> Unit) = accountSlot.runOnTelegramDatabaseThread(runnable)

    val mediaDataController: MediaDataController
        get() = accountSlot.mediaDataController()

    val notificationsController: NotificationsController
        get() = accountSlot.notificationsController()

    val preferences: SharedPreferences
        get() = userConfig.preferences

    val userId: Long
        get() = userConfig.clientUserId

    /**
     * The first read, and the first read after reload clears the cache, runs initSettings and
     * stores its result.
     */
    val settings: S
        get() {
            var settings = this.cachedSettings
            if (settings == null) {
                settings = initSettings()
                this.cachedSettings = settings
            }
            return settings
        }

    /**
     * The cache is updated before diffing so diffSettings and updateUI see the new value through
     * settings; with syncFirebase true, a synchronizer maps the full settings instead of diffing,
     * so diffSettings is not called and no updateUI is requested.
     */
    @JvmOverloads
    fun setSettings(newSettings: S, syncFirebase: Boolean = false) {
        val oldSettings = settings
        this.cachedSettings = newSettings

        setSettingsInternal(
            oldSettings = oldSettings,
            newSettings = newSettings,
            mapSettings = syncFirebase,
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun setSettingsInternal(
        oldSettings: S,
        newSettings: S,
        mapSettings: Boolean = false,
        allowSync: Boolean = true,
    ) {

        val updateUiWrapper = BooleanWrapper()

        // Non-synchronizers always diff with no state; synchronizers either map the whole settings
        // (mapSettings), diff with an optional lazy state, or diff without one when allowSync is
        // false.
        val featureSyncStateUncasted: St? = when (this) {
            is SettingsSynchronizer<*, *> -> {
                this as SettingsSynchronizer<S, St>
                if (allowSync) {
                    if (mapSettings) {
                        mapSettingsToFeatureSyncState(newSettings)
                    } else {
                        // Only premium users get a lazily built sync state that diffSettings may
                        // fill; others diff with null and send nothing.
                        var featureSyncState = if (ForkPremiumHelper.isPremium()) {
                            lazy { newFeatureSyncStateInstance() }
                        } else {
                            null
                        }
                        diffSettings(oldSettings, newSettings, featureSyncState, updateUiWrapper)
                        featureSyncState?.valueOrNull
                    }
                } else {
                    diffSettings(oldSettings, newSettings, null, updateUiWrapper)
                    null
                }
            }

            else -> {
                diffSettings(oldSettings, newSettings, null, updateUiWrapper)
                null
            }
        }

        // Leaves the block early when no feature state was produced; otherwise the state is merged
        // into a fresh SyncState and passed to the fork controller.
        run {
            if (featureSyncStateUncasted == null) {
                return@run
            }

            val syncState = SyncState()
            (this as SettingsSynchronizer<S, St>).mergeWithSyncState(syncState, featureSyncStateUncasted)
            accountSlot.forkController().applySyncState(syncState)
        }

        // updateUI is posted to the UI thread here, unlike in setFeatureSyncState, which calls it
        // directly.
        if (updateUiWrapper.value) {
            runOnUI {
                updateUI()
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun setFeatureSyncState(syncState: IFeatureSyncState?, missingSyncState: SyncState): Boolean {
        if (this !is SettingsSynchronizer<*, *>) {
            return false
        }
        this as SettingsSynchronizer<S, St>

        val oldSettings = settings

        val syncState = if (syncState == null || syncState.isNotValidState()) {
            mergeWithSyncState(missingSyncState, mapSettingsToFeatureSyncState(oldSettings))
            return true
        } else {
            syncState
        }

        val newSettings = applyFromSync(oldSettings, syncState as St)

        this.cachedSettings = newSettings

        val updateUiWrapper = BooleanWrapper()

        diffSettings(
            oldSettings = oldSettings,
            newSettings = newSettings,
            stateLazy = null,
            shouldUpdateUI = updateUiWrapper
        )

        if (updateUiWrapper.value) {
            updateUI()
        }

        return false
    }

    /**
     * onReload runs before the cache is cleared; the bare settings read then re-runs initSettings,
     * including migrations and any database read, before updateUI.
     */
    fun reload() {
        onReload()
        cachedSettings = null
        settings
        updateUI()
    }

    @JvmOverloads
    inline fun editSettings(syncFirebase: Boolean = false, block: S.() -> S) {
        setSettings(settings.block(), syncFirebase)
    }

    fun hasTelegramPremium(): Boolean {
        return userConfig.isPremium()
    }

    fun isSelf(id: Long): Boolean {
        return userConfig.isSelf(id)
    }
}
