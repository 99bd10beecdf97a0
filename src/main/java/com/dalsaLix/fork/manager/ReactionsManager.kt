/*
 * Stores one account's reaction settings in preferences and converts them to and from a sync
 * state. The settings are a master switch, a quick-reaction flag and per-dialog-type enablement.
 * readPreferences builds a ReactionsSettings snapshot. diffSettings writes only changed fields
 * back and mirrors them into a lazily obtained ReactionsState. applyFromSync overlays the non-null
 * fields of an incoming state onto current settings, and mapSettingsToFeatureSyncState produces a
 * full state. In the sync state, dialog types are keyed by enum name and matched
 * case-insensitively when read back.
 */
package com.dalsaLix.fork.manager

import com.dalsaLix.fork.enums.ReactionsDialogType
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.reactions.ReactionsDialogTypeSettings
import com.dalsaLix.fork.model.settings.reactions.ReactionsSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.reactions.ReactionsDialogTypeState
import com.dalsaLix.storage.domain.model.sync.reactions.ReactionsState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import kotlin.Lazy

class ReactionsManager(
    accountId: Int
) : BaseAccountSettingsManager<ReactionsSettings, ReactionsState>(accountId),
    SettingsSynchronizer<ReactionsSettings, ReactionsState> {

    override fun readPreferences(): ReactionsSettings {
        val preferences = preferences
        val appPreferences = appPreferences

        // Account preferences win only when they actually contain the key; otherwise the value
        // comes from appPreferences (or the account preferences if that is null), defaulting to
        // true.
        val isSettingsEnabled = PreferenceKeys.isSettingsEnabled.let { prefKey ->
            (preferences.takeIf { it.contains(prefKey) }?.getBoolean(prefKey, false) ?: null)
            ?: (appPreferences ?: preferences).getBoolean(prefKey, true)
        }
        val isQuickEnabled =
            preferences.getBoolean(PreferenceKeys.isQuickEnabled, true)
        val enabledDialogTypesPrefKey = PreferenceKeys.enabledDialogTypes
        // Lookup falls back from account preferences to app preferences to "all types enabled".
        // Every enum entry gets a settings object, so a stored set naming one type yields one
        // enabled entry and all others disabled.
        val enabledDialogTypes = (preferences.getStringSet(enabledDialogTypesPrefKey, null)?.parse()
            ?: (appPreferences ?: preferences).getStringSet(enabledDialogTypesPrefKey, null)?.parse()
            ?: ReactionsDialogType.entries.toSet()
        ).let { enabledTypes ->
            ReactionsDialogType.entries.associateWith { type ->
                 ReactionsDialogTypeSettings(type, enabledTypes.contains(type))
            }
        }
        return ReactionsSettings(
            isSettingsEnabled = isSettingsEnabled,
            isQuickEnabled = isQuickEnabled,
            dialogTypes = enabledDialogTypes
        )
    }

    override fun diffSettings(
        oldSettings: ReactionsSettings,
        newSettings: ReactionsSettings,
        stateLazy: Lazy<ReactionsState?>?,
        shouldUpdateUI: BooleanWrapper
    ) {
        // Each flag is persisted only when it differs, and stateLazy.value is read only inside
        // such a branch.
        if (oldSettings.isSettingsEnabled != newSettings.isSettingsEnabled) {
            preferences.edit()
                .putBoolean(PreferenceKeys.isSettingsEnabled, newSettings.isSettingsEnabled)
                .apply()
            stateLazy?.value?.apply {
                isSettingsEnabled = newSettings.isSettingsEnabled
            }
        }
        if (oldSettings.isQuickEnabled != newSettings.isQuickEnabled) {
            preferences.edit()
                .putBoolean(PreferenceKeys.isQuickEnabled, newSettings.isQuickEnabled)
                .apply()
            stateLazy?.value?.apply {
                isQuickEnabled = newSettings.isQuickEnabled
            }
        }
        // dialog types are compared by enum name, as they are keyed in the sync state
        val ol = oldSettings.dialogTypes.mapKeys { it.key.name }
        val new = newSettings.dialogTypes.mapKeys { it.key.name }
        // A type counts as updated when it is new or its settings compare unequal with !=.
        val updatedDialogTypes = new.filter {
            !ol.containsKey(it.key) || ol[it.key] != it.value
        }
        // Keys missing from the new map are kept with null values so they can be recorded as
        // removals in the state.
        val removedDialogTypes = ol.filter { !new.containsKey(it.key) }
            .mapValues { null }
        if (updatedDialogTypes.isEmpty() && removedDialogTypes.isEmpty()) {
            return
        }
        // The stored set is rebuilt from all enabled entries of the new map, not just the changed
        // ones.
        preferences.edit()
            .putStringSet(
                PreferenceKeys.enabledDialogTypes,
                new.values.filter { it.isEnabled }
                    .map { it.dialogType.name }
                    .toSet()
            )
            .apply()
        // The state's dialogTypes receives only the delta. For example, enabling one type while
        // another disappears yields one ReactionsDialogTypeState and one null entry.
        stateLazy?.value?.apply {
            dialogTypes = (updatedDialogTypes + removedDialogTypes)
                .mapValues { (_, settings) ->
                    settings?.let {
                        ReactionsDialogTypeState(
                            dialogType = it.dialogType.name,
                            isEnabled = it.isEnabled
                        )
                    }
                }
        }
    }

    /**
     * Null fields in the sync state leave the current value untouched. Dialog type entries with a
     * null DTO, a null name or a name matching no enum entry are dropped before merging.
     */
    override fun applyFromSync(
        oldSettings: ReactionsSettings,
        featureSyncState: ReactionsState
    ): ReactionsSettings {
        var settings = oldSettings
        featureSyncState.isSettingsEnabled?.let {
            settings = settings.setSettingsEnabled(it)
        }
        featureSyncState.isQuickEnabled?.let {
            settings = settings.setQuickEnabled(it)
        }
        featureSyncState.dialogTypes?.let { dialogTypes ->
            settings = settings.mergeDialogTypes(
                dialogTypes
                    .mapNotNull { (_, dto) ->
                        val rawDialogType = dto?.dialogType ?: return@mapNotNull null
                        ReactionsDialogType.entries
                            .firstOrNull { it.name.equalsIgnoreCase(rawDialogType) }
                            ?.let { it to ReactionsDialogTypeSettings(it, dto.isEnabled) }
                    }
                    .toMap()
            )
        }
        return settings
    }

    /**
     * Unlike diffSettings, this emits the complete settings, skipping map entries whose value is
     * null.
     */
    override fun mapSettingsToFeatureSyncState(settings: ReactionsSettings): ReactionsState {

        return ReactionsState(
            isSettingsEnabled = settings.isSettingsEnabled,
            isQuickEnabled = settings.isQuickEnabled,
            dialogTypes = settings.dialogTypes
                .mapNotNull {
                    val dialogType = it.value?.dialogType?.name  ?: return@mapNotNull null
                    dialogType to ReactionsDialogTypeState(
                        dialogType = dialogType,
                        isEnabled = it.value!!.isEnabled
                    )
                }
                .toMap()
        )
    }

    override fun newFeatureSyncStateInstance(): ReactionsState {
        return ReactionsState()
    }

    /**
     * Attaches this feature's state to the shared sync state object.
     */
    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: ReactionsState) {
        syncState.reactionsState = featureSyncState
    }

    override val managerName = "reactions"

    override fun onReload() {
        // not required
    }

    override fun updateUI() {
        // not required
    }

    /**
     * These are the same three keys read and written above.
     */
    override fun getPreferenceKeys(): List<String> {
        return listOf(
            PreferenceKeys.isSettingsEnabled,
            PreferenceKeys.isQuickEnabled,
            PreferenceKeys.enabledDialogTypes,
        )
    }

    /**
     * Each key is built once, on first access, by adding the fork prefix.
     */
    object PreferenceKeys {
        val isSettingsEnabled by lazy { "reactionsEnabled".withForkPrefix() }
        val isQuickEnabled by lazy { "quickReactionEnabled".withForkPrefix() }
        val enabledDialogTypes by lazy { "messagePopupReactionsEnabledDialogTypes".withForkPrefix() }
    }
}

/**
 * Names are matched case-insensitively and unknown ones discarded. A stored empty set therefore
 * parses to an empty, non-null set, which disables every type instead of falling back to defaults.
 */
private fun Set<String>.parse() = mapNotNull { rawDialogType ->
    ReactionsDialogType.entries.firstOrNull { it.name.equalsIgnoreCase(rawDialogType) }
}.toSet()
