/*
 * Persists the all-dialogs tab settings of one account slot and keeps them in step with sync
 * state. readPreferences builds the settings from three stored keys. diffSettings writes each
 * changed field back and records it in a lazily created sync state. applyFromSync folds incoming
 * state into the settings, forces CREATE_CHAT on when no button ends up enabled, and pushes the
 * corrected state back when it had to change it.
 */
package com.dalsaLix.fork.manager

import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.all_dialogs_tab.AllDialogsTabSettings
import com.dalsaLix.fork.model.settings.common.FloatingActionButtonSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.all_dialogs_tab.AllDialogsTabState
import com.dalsaLix.storage.domain.model.sync.common.FloatingActionButtonState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import org.telegram.messenger.NotificationCenter

/**
 * Every button type always appears in the settings' buttons map. At least one button is kept
 * enabled: both reading and syncing fall back to CREATE_CHAT.
 */
class AllDialogsTabManager(accountSlot: Int) : BaseAccountSettingsManager<AllDialogsTabSettings, AllDialogsTabState>(accountSlot),
    SettingsSynchronizer<AllDialogsTabSettings, AllDialogsTabState> {
    override val managerName: String
        get() = "allDialogsTab"

    override fun onReload() {}

    /**
     * These are the only keys that readPreferences reads and diffSettings writes.
     */
    override fun getPreferenceKeys(): List<String?> =
        listOf(
            PreferenceKeys.isSettingsEnabled,
            PreferenceKeys.isIconEnabled,
            PreferenceKeys.enabledButtons
        )

    override fun readPreferences(): AllDialogsTabSettings {
        val preferences = preferences
        val isSettingsEnabled = preferences.getBoolean(PreferenceKeys.isSettingsEnabled, true)
        val isIconEnabled = preferences.getBoolean(PreferenceKeys.isIconEnabled, false)

        // Stored names are matched to enum entries ignoring case, and unknown names are dropped. A
        // missing key gives {CREATE_CHAT}.
        val enabledButtonsSet = preferences.getStringSet(PreferenceKeys.enabledButtons, null)
        val enabledButtons = enabledButtonsSet?.mapNotNull {
            FloatingActionButtonType.entries.firstOrNull { entry ->
                equalsIgnoreCase(entry.name, it)
            }
        }?.toSet() ?: setOf(FloatingActionButtonType.CREATE_CHAT)

        return AllDialogsTabSettings(
            isSettingsEnabled = isSettingsEnabled,
            isIconEnabled = isIconEnabled,
            buttons = FloatingActionButtonType.entries.associateWith {
                // The ifEmpty covers a stored set that is empty or holds only unknown names. For
                // example, {"foo"} maps to an empty set, so only CREATE_CHAT is enabled.
                FloatingActionButtonSettings(
                    buttonType = it,
                    isEnabled = enabledButtons.ifEmpty { setOf(FloatingActionButtonType.CREATE_CHAT) }
                        .contains(it)
                )
            }
        )
    }

    /**
     * stateLazy.value is touched only inside the branches where something changed, so no sync
     * state is created when nothing differs. shouldUpdateUI is only ever OR-ed, so a true set by
     * an earlier caller survives.
     */
    override fun diffSettings(
        oldSettings: AllDialogsTabSettings,
        newSettings: AllDialogsTabSettings,
        stateLazy: Lazy<AllDialogsTabState?>?,
        shouldUpdateUI: BooleanWrapper
    ) {
        val isSettingsEnabledChanged =
            if (oldSettings.isSettingsEnabled != newSettings.isSettingsEnabled) {
                preferences.edit()
                    .putBoolean(PreferenceKeys.isSettingsEnabled, newSettings.isSettingsEnabled)
                    .apply()
                stateLazy?.value?.isSettingsEnabled = newSettings.isSettingsEnabled
                true
            } else {
                false
            }
        shouldUpdateUI.orAssign(isSettingsEnabledChanged)

        val isIconEnabledChanged =
            if (oldSettings.isIconEnabled != newSettings.isIconEnabled) {
                preferences.edit()
                    .putBoolean(PreferenceKeys.isIconEnabled, newSettings.isIconEnabled)
                    .apply()
                stateLazy?.value?.isIconEnabled = newSettings.isIconEnabled
                true
            } else {
                false
            }
        shouldUpdateUI.orAssign(isIconEnabledChanged)

        // Keys become enum names so that the delta map has the same string keys as the state built
        // in mapSettingsToFeatureSyncState.
        val oldButtonSettingsByName = oldSettings.buttons.mapKeys { it.key.name }
        val newButtonSettingsByName = newSettings.buttons.mapKeys { it.key.name }

        // A button missing from the old map compares against null, so buttons that are new in
        // newSettings count as changed.
        val changedButtons = newButtonSettingsByName.filter { (buttonName, new) ->
            val old = oldButtonSettingsByName[buttonName]
            old != new
        }
        val deletedButtons = oldButtonSettingsByName.filterKeys { buttonName ->
            !newButtonSettingsByName.containsKey(buttonName)
        }.mapValues { null as FloatingActionButtonSettings? }

        // The preference always receives the whole set of enabled names, but state.buttons gets
        // only the changed and deleted entries. If nothing is enabled, an empty set is stored, and
        // readPreferences later turns it into CREATE_CHAT.
        val isButtonsChanged =
            if (changedButtons.isNotEmpty() || deletedButtons.isNotEmpty()) {
                preferences.edit()
                    .putStringSet(
                        PreferenceKeys.enabledButtons,
                        newSettings.buttons
                            .values
                            .filter { it.isEnabled }
                            .map { it.buttonType }
                            .asSequence()
                            .mapNotNull { it.name }
                            .toSet()
                    )
                    .apply()
                // Deleted buttons are passed to the sync state as null entries
                stateLazy?.value?.buttons =
                    changedButtons.plus(deletedButtons)
                        .mapValues { (_, settings) ->
                            settings?.let {
                                FloatingActionButtonState(
                                    buttonType = it.buttonType.name,
                                    isEnabled = it.isEnabled
                                )
                            }
                        }
                true
            } else {
                false
            }
        shouldUpdateUI.orAssign(isButtonsChanged)
    }

    /**
     * Null fields in featureSyncState leave the matching setting untouched. Only non-null values
     * are applied.
     */
    override fun applyFromSync(
        oldSettings: AllDialogsTabSettings,
        featureSyncState: AllDialogsTabState
    ): AllDialogsTabSettings {
        var updatedSettings = oldSettings

        // Apply sync state to properties
        featureSyncState.isSettingsEnabled?.let {
            updatedSettings = updatedSettings.setSettingsEnabled(it)
        }

        featureSyncState.isIconEnabled?.let {
            updatedSettings = updatedSettings.setIconEnabled(it)
        }

        featureSyncState.buttons?.let { syncButtons ->
            var hasUnknownButtons = false
            // Null entries are skipped here, so a null sync entry neither removes nor alters a
            // button. A buttonType with no case-insensitive enum match is dropped and flags the
            // state for correction.
            syncButtons.mapNotNull { (_, syncObject) ->
                syncObject?.let {
                    FloatingActionButtonType.entries
                        .find { fabEntry -> equalsIgnoreCase(fabEntry.name, it.buttonType) }
                        ?.let { fab ->
                            fab to FloatingActionButtonSettings(
                                buttonType = fab,
                                isEnabled = it.isEnabled
                            )
                        }
                        ?: run {
                            hasUnknownButtons = true
                            null
                        }
                }
            }.toMap().let { buttons ->
                var mergedSettings = updatedSettings.mergeButtons(buttons)
                // The fallback depends on the merged buttons. If none of them is enabled after
                // the merge, CREATE_CHAT is forced on.
                val hasEnabledButtons = mergedSettings.buttons.values.any { it.isEnabled }
                // For example, if the sync disables CREATE_CHAT and no other button is enabled
                // after the merge, setEnabledButtons is called with CREATE_CHAT alone.
                if (!hasEnabledButtons) {
                    mergedSettings =
                        mergedSettings.setEnabledButtons(setOf(FloatingActionButtonType.CREATE_CHAT))
                }
                updatedSettings = mergedSettings

                // Push the corrected state back when the synced buttons were unknown or all disabled
                if (hasUnknownButtons || !hasEnabledButtons) {
                    applyNormalizedSyncState(mergedSettings)
                }
            }
        }

        return updatedSettings
    }

    /**
     * Each entry of settings.buttons yields exactly one state entry, keyed by its enum name. This
     * is the full state, not a delta as in diffSettings.
     */
    override fun mapSettingsToFeatureSyncState(settings: AllDialogsTabSettings): AllDialogsTabState {
        return AllDialogsTabState(
            isSettingsEnabled = settings.isSettingsEnabled,
            isIconEnabled = settings.isIconEnabled,
            buttons = settings.buttons.mapNotNull { (_, buttonSettings) ->
                buttonSettings.let {
                    it.buttonType.name to FloatingActionButtonState(
                        buttonType = it.buttonType.name,
                        isEnabled = it.isEnabled
                    )
                }
            }.toMap()
        )
    }

    /**
     * Posts dialogFiltersUpdated so that listeners of that notification refresh after a change.
     */
    override fun updateUI() {
        notificationCenter.postNotificationName(NotificationCenter.dialogFiltersUpdated)
    }

    override fun newFeatureSyncStateInstance() = AllDialogsTabState()
    /**
     * Attaches this feature's state to the shared SyncState, overwriting any earlier
     * allDialogsTabState.
     */
    override fun mergeWithSyncState(
        syncState: SyncState,
        featureSyncState: AllDialogsTabState
    ) {
        syncState.allDialogsTabState = featureSyncState
    }

    /**
     * Wraps the full normalized state in a new SyncState that holds only this feature and passes
     * it to the account slot's fork controller. Unknown or all-disabled buttons from the sync are
     * then replaced by the corrected set.
     */
    private fun applyNormalizedSyncState(settings: AllDialogsTabSettings) {
        SyncState().also {
            mergeWithSyncState(it, mapSettingsToFeatureSyncState(settings))
            accountSlot.forkController().applySyncState(it)
        }
    }

    /**
     * The stored key strings are the names already persisted, with the fork prefix added on first
     * use. Renaming them would make readPreferences fall back to defaults.
     */
    private object PreferenceKeys {
        val isSettingsEnabled by lazy { "allChatsTabEnabled".withForkPrefix() }
        val isIconEnabled by lazy { "iconInsteadAllChatsTabTitle".withForkPrefix() }
        val enabledButtons by lazy { "selectedAllChatsTabFabs".withForkPrefix() }
    }
}
