/*
 * Keeps the panel settings of one account in its preferences: two global switches, plus an enabled
 * flag and a set of enabled button names for each MultiPanelDialogType. readPreferences turns
 * those keys into MultiPanelSettings, and diffSettings writes back only what changed. Changed
 * values are mirrored into the lazily obtained MultiPanelState, whose per-type enabled flags sit
 * in separate fields reached through setDialogTypeEnabled and isDialogTypeEnabled.
 * mapSettingsToFeatureSyncState sends every dialog type, while applyFromSync only updates dialog
 * types and buttons that already exist locally.
 */
package com.dalsaLix.fork.manager

import androidx.core.content.edit
import com.dalsaLix.fork.enums.MultiPanelButtonType
import com.dalsaLix.fork.enums.MultiPanelDialogType
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.multi_panel.MultiPanelButtonSettings
import com.dalsaLix.fork.model.settings.multi_panel.MultiPanelDialogTypeSettings
import com.dalsaLix.fork.model.settings.multi_panel.MultiPanelSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.multi_panel.MultiPanelDialogTypeState
import com.dalsaLix.storage.domain.model.sync.multi_panel.MultiPanelState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import org.telegram.messenger.NotificationCenter

/**
 * The panel shown over a chat while messages are selected: on or off, hidden on scroll, and per
 * dialog type whether it shows and which buttons it has. All in the account preferences.
 */
class MultiPanelManager(accountSlot: Int) :
    BaseAccountSettingsManager<MultiPanelSettings, MultiPanelState>(accountSlot),
    SettingsSynchronizer<MultiPanelSettings, MultiPanelState> {

    override val managerName: String = "multiPanel"

    /**
     * There are two fixed keys plus two keys per dialog type. The exhaustive whens below cover
     * five types, which gives 12 keys.
     */
    override fun getPreferenceKeys(): List<String> = listOf(
        PreferenceKeys.isSettingsEnabled,
        PreferenceKeys.isHideOnScrollEnabled,
    ) + MultiPanelDialogType.entries.flatMap {
        listOf(PreferenceKeys.isDialogTypeEnabled(it), PreferenceKeys.enabledButtons(it))
    }

    override fun onReload() = Unit

    override fun updateUI() {
        // Posts updateInterfaces with the argument 0.
        notificationCenter.postNotificationName(NotificationCenter.updateInterfaces, 0)
    }

    /** Every dialog type and button is on until stored otherwise. */
    override fun readPreferences() = MultiPanelSettings(
        isSettingsEnabled = preferences.getBoolean(PreferenceKeys.isSettingsEnabled, true),
        isHideOnScrollEnabled = preferences.getBoolean(PreferenceKeys.isHideOnScrollEnabled, false),
        dialogTypes = MultiPanelDialogType.entries.associateWith { dialogType ->
            val enabledButtons = preferences.getStringSet(PreferenceKeys.enabledButtons(dialogType), null)
                ?.let(::parseButtons) ?: dialogType.buttons.toSet()
            // A stored set makes a button enabled only if its name is in the set, so an empty
            // stored set turns every button of that type off. Button names that don't belong to
            // this type's buttons are dropped.
            MultiPanelDialogTypeSettings(
                dialogType = dialogType,
                isEnabled = preferences.getBoolean(PreferenceKeys.isDialogTypeEnabled(dialogType), true),
                buttons = dialogType.buttons.associateWith { MultiPanelButtonSettings(it, it in enabledButtons) },
            )
        },
    )

    /**
     * Matches each name to a MultiPanelButtonType ignoring case. Unknown names are dropped, and
     * duplicates collapse in the resulting set.
     */
    private fun parseButtons(names: Collection<String>): Set<MultiPanelButtonType> =
        names.mapNotNull { name -> MultiPanelButtonType.entries.firstOrNull { it.name.equalsIgnoreCase(name) } }.toSet()

    override fun diffSettings(
        oldSettings: MultiPanelSettings,
        newSettings: MultiPanelSettings,
        stateLazy: Lazy<MultiPanelState?>?,
        shouldUpdateUI: BooleanWrapper,
    ) {
        // The two global switches each write their key, copy the value into the state and raise
        // the UI flag.
        if (oldSettings.isSettingsEnabled != newSettings.isSettingsEnabled) {
            preferences.edit { putBoolean(PreferenceKeys.isSettingsEnabled, newSettings.isSettingsEnabled) }
            stateLazy?.value?.setSettingsEnabled(newSettings.isSettingsEnabled)
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.isHideOnScrollEnabled != newSettings.isHideOnScrollEnabled) {
            preferences.edit { putBoolean(PreferenceKeys.isHideOnScrollEnabled, newSettings.isHideOnScrollEnabled) }
            stateLazy?.value?.setHideOnScrollEnabled(newSettings.isHideOnScrollEnabled)
            shouldUpdateUI.orAssign(true)
        }
        // A dialog type counts as changed when its whole settings value differs from the old one,
        // whether that is the enabled flag or any button.
        val changedTypes = newSettings.dialogTypes.filter { oldSettings.dialogTypes[it.key] != it.value }
        // This early return comes after the global switches, so their writes and UI flag still
        // stand when no dialog type changed.
        if (changedTypes.isEmpty()) return
        // One edit writes both keys of every changed type, even when only one of the two differs.
        preferences.edit {
            changedTypes.forEach { (dialogType, value) ->
                putBoolean(PreferenceKeys.isDialogTypeEnabled(dialogType), value.isEnabled)
                // Stores the names of the enabled buttons. A type with every button off stores an
                // empty set, which readPreferences reads back as all off rather than the default
                // of all on.
                putStringSet(PreferenceKeys.enabledButtons(dialogType), value.getEnabledButtons().map { it.name }.toSet())
            }
        }
        // The state is only read when some dialog type changed, so an unchanged dialog-type diff
        // does not force stateLazy to compute.
        stateLazy?.value?.let { state ->
            changedTypes.forEach { (dialogType, value) -> state.setDialogTypeEnabled(dialogType, value.isEnabled) }
            // Passes only the changed types, keyed by enum name. mapSettingsToFeatureSyncState, in
            // contrast, sends every type.
            state.setDialogTypes(changedTypes.mapKeys { it.key.name }.mapValues { it.value.mapToState() })
        }
        shouldUpdateUI.orAssign(true)
    }

    /**
     * The when has no else, so adding a MultiPanelDialogType entry will not compile until it gets
     * its own state setter here.
     */
    private fun MultiPanelState.setDialogTypeEnabled(dialogType: MultiPanelDialogType, isEnabled: Boolean) = when (dialogType) {
        MultiPanelDialogType.CHAT -> setEnabledInPrivateChats(isEnabled)
        MultiPanelDialogType.GROUP -> setEnabledInGroups(isEnabled)
        MultiPanelDialogType.CHANNEL -> setEnabledInChannels(isEnabled)
        MultiPanelDialogType.BOT -> setEnabledInBots(isEnabled)
        MultiPanelDialogType.TOPIC -> setEnabledInTopics(isEnabled)
    }

    /**
     * Returns whatever the state holds for that type. A null value tells applyFromSync to keep the
     * local flag.
     */
    private fun MultiPanelState.isDialogTypeEnabled(dialogType: MultiPanelDialogType): Boolean? = when (dialogType) {
        MultiPanelDialogType.CHAT -> isEnabledInPrivateChats()
        MultiPanelDialogType.GROUP -> isEnabledInGroups()
        MultiPanelDialogType.CHANNEL -> isEnabledInChannels()
        MultiPanelDialogType.BOT -> isEnabledInBots()
        MultiPanelDialogType.TOPIC -> isEnabledInTopics()
    }

    /** Buttons go to sync as name to 1 (on) or 0 (off). */
    private fun MultiPanelDialogTypeSettings.mapToState() = MultiPanelDialogTypeState(
        dialogType = dialogType.name,
        buttons = buttons.entries.associate { (type, button) -> type.name to if (button.isEnabled) 1 else 0 },
    )

    /**
     * Gives the base class an empty MultiPanelState to fill.
     */
    override fun newFeatureSyncStateInstance() = MultiPanelState()

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: MultiPanelState) {
        // Places this feature's state into the shared SyncState as its multiPanelState.
        syncState.multiPanelState = featureSyncState
    }

    /**
     * Builds a full snapshot: both switches, each type's enabled flag, and every type's buttons as
     * 1 or 0.
     */
    override fun mapSettingsToFeatureSyncState(settings: MultiPanelSettings) = MultiPanelState().apply {
        setSettingsEnabled(settings.isSettingsEnabled)
        setHideOnScrollEnabled(settings.isHideOnScrollEnabled)
        settings.dialogTypes.forEach { (dialogType, value) -> setDialogTypeEnabled(dialogType, value.isEnabled) }
        setDialogTypes(settings.dialogTypes.mapKeys { it.key.name }.mapValues { it.value.mapToState() })
    }

    /** A null field keeps the local value; dialog types and buttons missing remotely keep theirs. */
    override fun applyFromSync(oldSettings: MultiPanelSettings, featureSyncState: MultiPanelState): MultiPanelSettings {
        // With no remote dialog types this is an empty map, so every button keeps its local value.
        val remoteTypes = featureSyncState.getDialogTypes().orEmpty()
        return oldSettings.copy(
            isSettingsEnabled = featureSyncState.isSettingsEnabled() ?: oldSettings.isSettingsEnabled,
            isHideOnScrollEnabled = featureSyncState.isHideOnScrollEnabled() ?: oldSettings.isHideOnScrollEnabled,
            dialogTypes = oldSettings.dialogTypes.mapValues { (dialogType, value) ->
                val remoteButtons = remoteTypes.values.firstOrNull { it.dialogType.equalsIgnoreCase(dialogType.name) }?.buttons.orEmpty()
                // Only types already present locally are updated. A remote button value counts as
                // on for any number other than 0, and a button missing remotely keeps its local
                // setting.
                value.copy(
                    isEnabled = featureSyncState.isDialogTypeEnabled(dialogType) ?: value.isEnabled,
                    buttons = value.buttons.mapValues { (type, button) ->
                        remoteButtons[type.name]?.let { button.setEnabled(it != 0) } ?: button
                    },
                )
            },
        )
    }

    /**
     * The two fixed keys are built lazily once, on first access.
     */
    object PreferenceKeys {
        val isSettingsEnabled by lazy { "multiPanelEnabled".withForkPrefix() }
        val isHideOnScrollEnabled by lazy { "multiPanelHideOnScroll".withForkPrefix() }
        /**
         * Built on every call from the enum name, so renaming a MultiPanelDialogType entry moves
         * its stored key.
         */
        fun isDialogTypeEnabled(dialogType: MultiPanelDialogType) = "multiPanel_${dialogType.name}_enabled".withForkPrefix()
        fun enabledButtons(dialogType: MultiPanelDialogType) = "multiPanel_${dialogType.name}_buttons".withForkPrefix()
    }
}
