package com.dalsaLix.fork.manager

import androidx.core.content.edit
import com.dalsaLix.fork.enums.UnreadDialogType
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.unread_dialogs_navigation.UnreadDialogsNavigationSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.unread_dialogs_navigation.UnreadDialogsNavigationState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import org.telegram.messenger.NotificationCenter

/**
 * Jumping to the next unread dialog; every value is kept in the account preferences.
 */
class UnreadDialogsNavigationManager(accountSlot: Int) :
    BaseAccountSettingsManager<UnreadDialogsNavigationSettings, UnreadDialogsNavigationState>(accountSlot),
    SettingsSynchronizer<UnreadDialogsNavigationSettings, UnreadDialogsNavigationState> {

    override val managerName: String = "unreadDialogsNavigation"

    override fun getPreferenceKeys(): List<String> = listOf(
        PreferenceKeys.isSettingsEnabled,
        PreferenceKeys.shouldNavigateToArchive,
        PreferenceKeys.enabledDialogTypes,
    )

    override fun onReload() = Unit

    override fun updateUI() {
        notificationCenter.postNotificationName(NotificationCenter.updateInterfaces, 0)
    }

    /** Without a stored set every dialog type is on. */
    override fun readPreferences(): UnreadDialogsNavigationSettings {
        val enabled = preferences.getStringSet(PreferenceKeys.enabledDialogTypes, null)?.let(::parseTypes)
            ?: UnreadDialogType.entries.toSet()
        return UnreadDialogsNavigationSettings(
            isSettingsEnabled = preferences.getBoolean(PreferenceKeys.isSettingsEnabled, false),
            shouldNavigateToArchive = preferences.getBoolean(PreferenceKeys.shouldNavigateToArchive, false),
            dialogTypes = UnreadDialogType.entries.associateWith { it in enabled },
        )
    }

    private fun parseTypes(names: Collection<String>): Set<UnreadDialogType> =
        names.mapNotNull { name -> UnreadDialogType.entries.firstOrNull { it.name.equalsIgnoreCase(name) } }.toSet()

    override fun diffSettings(
        oldSettings: UnreadDialogsNavigationSettings,
        newSettings: UnreadDialogsNavigationSettings,
        stateLazy: Lazy<UnreadDialogsNavigationState?>?,
        shouldUpdateUI: BooleanWrapper,
    ) {
        if (oldSettings.isSettingsEnabled != newSettings.isSettingsEnabled) {
            preferences.edit { putBoolean(PreferenceKeys.isSettingsEnabled, newSettings.isSettingsEnabled) }
            stateLazy?.value?.isSettingsEnabled = newSettings.isSettingsEnabled
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.shouldNavigateToArchive != newSettings.shouldNavigateToArchive) {
            preferences.edit { putBoolean(PreferenceKeys.shouldNavigateToArchive, newSettings.shouldNavigateToArchive) }
            stateLazy?.value?.shouldNavigateToArchive = newSettings.shouldNavigateToArchive
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.enabledDialogTypes != newSettings.enabledDialogTypes) {
            preferences.edit { putStringSet(PreferenceKeys.enabledDialogTypes, newSettings.enabledDialogTypes.map { it.name }.toSet()) }
            stateLazy?.value?.dialogTypes = newSettings.dialogTypes.mapKeys { it.key.name }
            shouldUpdateUI.orAssign(true)
        }
    }

    override fun newFeatureSyncStateInstance() = UnreadDialogsNavigationState()

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: UnreadDialogsNavigationState) {
        syncState.unreadDialogsNavigationState = featureSyncState
    }

    override fun mapSettingsToFeatureSyncState(settings: UnreadDialogsNavigationSettings) = UnreadDialogsNavigationState(
        isSettingsEnabled = settings.isSettingsEnabled,
        shouldNavigateToArchive = settings.shouldNavigateToArchive,
        dialogTypes = settings.dialogTypes.mapKeys { it.key.name },
    )

    /** A null field keeps the local value; types missing from the remote map keep theirs too. */
    override fun applyFromSync(
        oldSettings: UnreadDialogsNavigationSettings,
        featureSyncState: UnreadDialogsNavigationState,
    ) = oldSettings.copy(
        isSettingsEnabled = featureSyncState.isSettingsEnabled ?: oldSettings.isSettingsEnabled,
        shouldNavigateToArchive = featureSyncState.shouldNavigateToArchive ?: oldSettings.shouldNavigateToArchive,
        dialogTypes = oldSettings.dialogTypes + (featureSyncState.dialogTypes ?: emptyMap()).mapNotNull { (name, isEnabled) ->
            UnreadDialogType.entries.firstOrNull { it.name.equalsIgnoreCase(name) }?.let { it to isEnabled }
        },
    )

    object PreferenceKeys {
        val isSettingsEnabled by lazy { "unreadDialogsNavigationEnabled".withForkPrefix() }
        val shouldNavigateToArchive by lazy { "unreadDialogsNavigationToArchive".withForkPrefix() }
        val enabledDialogTypes by lazy { "unreadDialogsNavigationDialogTypes".withForkPrefix() }
    }
}
