/*
 * Keeps four story toggles for one account in preferences and converts them to and from a
 * StoriesState used for sync. readPreferences builds a StoriesSettings from the stored booleans.
 * diffSettings writes each changed field back and copies it into a lazily obtained sync state, and
 * updateUI posts storiesUpdated. For sync, mapSettingsToFeatureSyncState exports all four values,
 * mergeWithSyncState puts the result into the shared SyncState, and applyFromSync applies only the
 * fields the incoming state carries.
 */
package com.dalsaLix.fork.manager

import androidx.core.content.edit
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.stories.StoriesSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.Differ
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.stories.StoriesState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import org.telegram.messenger.NotificationCenter

/**
 * Class that manage settings for stories.
 *
 * @param accountId id of account that uses it.
 */
class StoriesManager(accountId: Int) : BaseAccountSettingsManager<StoriesSettings, StoriesState>(accountId), SettingsSynchronizer<StoriesSettings, StoriesState> {

    /**
     * These are the same four keys that readPreferences and diffSettings use, so a new toggle
     * needs its key added here as well.
     */
    override fun getPreferenceKeys(): List<String> =
        listOf(
            PreferenceKeys.isSettingsEnabled,
            PreferenceKeys.isPanelEnabled,
            PreferenceKeys.isAvatarsEnabled,
            PreferenceKeys.isAvatarsInProfileEnabled
        )

    override val managerName: String = "stories"

    /**
     * The class caches nothing beyond the preferences, so a reload has nothing extra to rebuild.
     */
    override fun onReload() {}

    override fun readPreferences(): StoriesSettings = preferences.run {
        // Every key defaults to true, so a key that has never been stored reads as enabled.
        StoriesSettings(
            isSettingsEnabled = getBoolean(PreferenceKeys.isSettingsEnabled, true),
            isPanelEnabled = getBoolean(PreferenceKeys.isPanelEnabled, true),
            isAvatarsEnabled = getBoolean(PreferenceKeys.isAvatarsEnabled, true),
            isAvatarsInProfileEnabled = getBoolean(PreferenceKeys.isAvatarsInProfileEnabled, true)
        )
    }

    /**
     * @see org.telegram.messenger.NotificationCenter.storiesUpdated
     */
    override fun updateUI() {
        notificationCenter.postNotificationName(NotificationCenter.storiesUpdated)
    }

    /**
     * Every toggle is handled the same way: byEquality compares the old and new values, and its
     * block saves the new value and copies it into the sync state. Each result is combined into
     * shouldUpdateUI through orAssign.
     */
    override fun diffSettings(
        oldSettings: StoriesSettings,
        newSettings: StoriesSettings,
        stateLazy: Lazy<StoriesState?>?,
        shouldUpdateUI: BooleanWrapper
    ) = Differ {
        shouldUpdateUI orAssign byEquality(oldSettings.isSettingsEnabled, newSettings.isSettingsEnabled) { value ->
            preferences.edit { putBoolean(PreferenceKeys.isSettingsEnabled, value) }
            // stateLazy is read only inside the block, so the sync state is not obtained unless
            // this block runs. A null lazy or null state still leaves the preference write in
            // place.
            stateLazy?.value?.isSettingsEnabled = value
        }

        shouldUpdateUI orAssign byEquality(oldSettings.isPanelEnabled, newSettings.isPanelEnabled) { value ->
            preferences.edit { putBoolean(PreferenceKeys.isPanelEnabled, value) }
            stateLazy?.value?.isPanelEnabled = value
        }

        shouldUpdateUI orAssign byEquality(oldSettings.isAvatarsEnabled, newSettings.isAvatarsEnabled) { value ->
            preferences.edit { putBoolean(PreferenceKeys.isAvatarsEnabled, value) }
            stateLazy?.value?.isAvatarsEnabled = value
        }

        shouldUpdateUI orAssign byEquality(
            oldSettings.isAvatarsInProfileEnabled,
            newSettings.isAvatarsInProfileEnabled
        ) { value ->
            preferences.edit { putBoolean(PreferenceKeys.isAvatarsInProfileEnabled, value) }
            stateLazy?.value?.isAvatarsInProfileEnabled = value
        }
    }

    override fun newFeatureSyncStateInstance(): StoriesState = StoriesState()

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: StoriesState) {
        // This replaces whatever stories state the shared SyncState held.
        syncState.storiesState = featureSyncState
    }

    override fun mapSettingsToFeatureSyncState(settings: StoriesSettings): StoriesState = StoriesState(
        isSettingsEnabled = settings.isSettingsEnabled,
        isPanelEnabled = settings.isPanelEnabled,
        isAvatarsEnabled = settings.isAvatarsEnabled,
        isAvatarsInProfileEnabled = settings.isAvatarsInProfileEnabled,
    )

    /**
     * A null field in featureSyncState keeps the old value. For example, a state carrying only
     * isPanelEnabled = false returns the old settings with just the panel turned off.
     */
    override fun applyFromSync(oldSettings: StoriesSettings, featureSyncState: StoriesState): StoriesSettings {
        return oldSettings
            .run { featureSyncState.isSettingsEnabled?.let { setSettingsEnabled(it) } ?: this }
            .run { featureSyncState.isPanelEnabled?.let { setPanelEnabled(it) } ?: this }
            .run { featureSyncState.isAvatarsEnabled?.let { setAvatarsEnabled(it) } ?: this }
            .run { featureSyncState.isAvatarsInProfileEnabled?.let { setAvatarsInProfileEnabled(it) } ?: this }
    }

    object PreferenceKeys {

        /**
         * The stored key differs from the property name and gets the fork prefix. Changing the
         * literal would stop reading values already saved under it.
         */
        val isSettingsEnabled by lazy { "isStoriesEnabled".withForkPrefix() }

        val isPanelEnabled by lazy { "isStoriesPanelEnabled".withForkPrefix() }

        val isAvatarsEnabled by lazy { "isStoriesAvatarsEnabled".withForkPrefix() }

        val isAvatarsInProfileEnabled by lazy { "isStoriesAvatarsInProfileEnabled".withForkPrefix() }
    }
}
