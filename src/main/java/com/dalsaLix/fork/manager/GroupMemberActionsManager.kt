/*
 * Keeps per-account settings for the group member action menu: whether the menu is on, whether a
 * tap opens it, and which action item types are enabled. readPreferences builds the settings from
 * account preferences, falls back to app-wide preferences, and then falls back to defaults.
 * diffSettings writes back only the fields that changed and copies them into a sync state that is
 * built lazily. For sync, mapSettingsToFeatureSyncState turns settings into a state keyed by item
 * type name, applyFromSync lays the non-null parts of an incoming state over old settings, and
 * mergeWithSyncState stores the state in the shared SyncState.
 */
package com.dalsaLix.fork.manager

import androidx.core.content.edit
import com.dalsaLix.fork.enums.GroupMemberActionItemType
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.base.ISettings
import com.dalsaLix.fork.model.settings.group_member_actions.GroupMemberActionItemSettings
import com.dalsaLix.fork.model.settings.group_member_actions.GroupMemberActionsSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.Differ
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState
import com.dalsaLix.storage.domain.model.sync.group_member_actions.GroupMemberActionItemState
import com.dalsaLix.storage.domain.model.sync.group_member_actions.GroupMemberActionsState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import kotlin.Lazy

class GroupMemberActionsManager(managerType: Int) : BaseAccountSettingsManager<GroupMemberActionsSettings, GroupMemberActionsState>(managerType),
    SettingsSynchronizer<GroupMemberActionsSettings, GroupMemberActionsState> {

    override val managerName: String
        get() = "groupMemberActions"

    override fun getPreferenceKeys(): List<String> =
            with(PreferenceKeys) {
                listOf(
                    isSettingsEnabled,
                    shouldOpenOnClick,
                    enabledItems
                )
            }

    /**
     * Items are keyed by the enum name string, the same form applyFromSync parses back. Entries
     * whose settings value is null are dropped.
     */
    override fun mapSettingsToFeatureSyncState(settings: GroupMemberActionsSettings): GroupMemberActionsState =
        GroupMemberActionsState(
            isSettingsEnabled = settings.isSettingsEnabled,
            shouldOpenOnClick = settings.shouldOpenOnClick,
            items = settings.items.mapNotNull { (_, value) ->
                value?.let {
                    val itemTypeName = it.itemType.name
                    itemTypeName to GroupMemberActionItemState(
                        itemType = itemTypeName,
                        isEnabled = it.isEnabled
                    )
                }
            }.toMap()
        )

    override fun newFeatureSyncStateInstance(): GroupMemberActionsState =
        GroupMemberActionsState()

    override fun applyFromSync(
        oldSettings: GroupMemberActionsSettings,
        featureSyncState: GroupMemberActionsState,
    ): GroupMemberActionsSettings {
        var newSettings = oldSettings
        // A null field in the incoming state leaves the old value in place, so a partial state
        // changes only what it carries.
        featureSyncState.isSettingsEnabled?.let {
            newSettings = newSettings.setSettingsEnabled(it)
        }
        featureSyncState.shouldOpenOnClick?.let {
            newSettings = newSettings.setOpenOnClick(it)
        }

        // Names are matched to item types ignoring case. Null entries and names matching no type
        // are skipped instead of failing. If items itself is null, mergeItems is not called. If
        // every name is unknown, an empty map is still passed.
        featureSyncState.items?.mapNotNull { (_, value) ->
            value?.let { state ->
                GroupMemberActionItemType.entries
                    .firstOrNull { it.name equalsIgnoreCase state.itemType }?.let { type ->
                        type to GroupMemberActionItemSettings(
                            itemType = type,
                            isEnabled = state.isEnabled
                        )
                    }
            }
        }?.let {
            newSettings = newSettings.mergeItems(it.toMap())
        }

        return newSettings
    }

    override fun onReload() = Unit

    override fun updateUI() = Unit

    override fun readPreferences(): GroupMemberActionsSettings {
        // Account value first, then the app-wide value, then the default
        val hasProperPreference = preferences.takeIf {
            // The account value is used only when the account actually stores the key. Otherwise
            // the app-wide value is read with a default of true. When appPreferences is null, this
            // reads the account preferences again, and because they lack the key the result is
            // true.
            it.contains(PreferenceKeys.isSettingsEnabled)
        }

        val isSettingsEnabled = hasProperPreference?.getBoolean(
            PreferenceKeys.isSettingsEnabled,
            false,
        ) ?: (appPreferences ?: preferences).getBoolean(
            PreferenceKeys.isSettingsEnabled,
            true,
        )

        // Unlike isSettingsEnabled, the fallback default here is false.
        val shouldOpenOnClick = if (preferences.contains(PreferenceKeys.shouldOpenOnClick)) {
            preferences.getBoolean(PreferenceKeys.shouldOpenOnClick, false)
        } else {
            (appPreferences ?: preferences).getBoolean(
                PreferenceKeys.shouldOpenOnClick,
                false,
            )
        }

        // A stored set with only unknown names parses to an empty set, and so does an empty stored
        // set. Neither falls back, and both leave every item disabled. Only a set missing at both
        // levels enables all types.
        val enabledItemTypes = preferences.getStringSet(PreferenceKeys.enabledItems, null)
            ?.parseItemTypes()
            ?: (appPreferences ?: preferences).getStringSet(
                PreferenceKeys.enabledItems,
                null,
            )?.parseItemTypes()
            ?: GroupMemberActionItemType.entries.toSet()

        // Every item type gets an entry, so the map always holds all types, each marked enabled or
        // not.
        val items = GroupMemberActionItemType.entries.associateWith { type ->
            GroupMemberActionItemSettings(
                itemType = type,
                isEnabled = type in enabledItemTypes,
            )
        }

        return GroupMemberActionsSettings(
            isSettingsEnabled = isSettingsEnabled,
            shouldOpenOnClick = shouldOpenOnClick,
            items = items
        )
    }

    /**
     * Each field is written to preferences and to the sync state only when it differs. Reading
     * stateLazy.value builds the state, so an unchanged call never creates it.
     */
    override fun diffSettings(
        oldSettings: GroupMemberActionsSettings,
        newSettings: GroupMemberActionsSettings,
        stateLazy: Lazy<GroupMemberActionsState?>?,
        shouldUpdateUI: BooleanWrapper,
    ) {
        // Each block returns true only when it wrote a change, and that result is passed to
        // shouldUpdateUI through orAssign.
        shouldUpdateUI orAssign with(Differ) {
            if (oldSettings.isSettingsEnabled != newSettings.isSettingsEnabled) {
                preferences.edit {
                    putBoolean(
                        PreferenceKeys.isSettingsEnabled,
                        newSettings.isSettingsEnabled,
                    )
                }

                stateLazy?.value?.isSettingsEnabled = newSettings.isSettingsEnabled
                true
            } else false
        }

        shouldUpdateUI orAssign with(Differ) {
            if (oldSettings.shouldOpenOnClick != newSettings.shouldOpenOnClick) {
                preferences.edit {
                    putBoolean(
                        PreferenceKeys.shouldOpenOnClick,
                        newSettings.shouldOpenOnClick,
                    )
                }

                stateLazy?.value?.shouldOpenOnClick = newSettings.shouldOpenOnClick
                true
            } else false
        }

        // Keys are compared as name strings so they line up with the name-keyed items map of the
        // sync state.
        val oldItems = oldSettings.items.mapKeys { it.key.name }
        val newItems = newSettings.items.mapKeys { it.key.name }

        // Example: old {A on, B off} and new {A on, B on} give changedItems {B} and no entries in
        // oldItemKeys.
        val changedItems = newItems.filter {
            !oldItems.containsKey(it.key) || oldItems[it.key] != it.value
        }

        // Holds the entries whose type appears only in the old map.
        val oldItemKeys = oldItems.filterKeys { key -> !newItems.containsKey(key) }

        shouldUpdateUI orAssign with(Differ) {
            if (changedItems.isNotEmpty() || oldItemKeys.isNotEmpty()) {
                // The whole enabled set is rewritten, not only the changed items. In the example
                // above, the stored set becomes {"A", "B"}.
                preferences.edit {
                    putStringSet(
                        PreferenceKeys.enabledItems,
                        newItems.values.filter { it.isEnabled }.map { it.itemType }.mapNotNull { it?.name }.toSet()
                    )
                }

                stateLazy?.value?.let { state ->
                    state.items = (changedItems + oldItemKeys.mapValues { null }).mapValues {
                        it.value?.let { item ->
                            GroupMemberActionItemState(
                                itemType = item.itemType.name,
                                isEnabled = item.isEnabled
                            )
                        }
                    }
                }
                true
            } else false
        }
    }

    /**
     * Unknown strings are dropped, and names that differ only in case collapse into one type.
     */
    private fun Set<String>.parseItemTypes(): Set<GroupMemberActionItemType> =
        mapNotNull { raw ->
            GroupMemberActionItemType.entries.firstOrNull { it.name equalsIgnoreCase raw }
        }.toSet()

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: GroupMemberActionsState) {
        syncState.groupMemberActionsState = featureSyncState
    }

    /**
     * Each key string is built with withForkPrefix on first use and then reused by reads, writes
     * and getPreferenceKeys.
     */
    object PreferenceKeys {

        val isSettingsEnabled by lazy {
            "extendedAvatarPreviewer".withForkPrefix()
        }

        val shouldOpenOnClick by lazy {
            "extendedAvatarPreviewerByTap".withForkPrefix()
        }

        val enabledItems by lazy {
            "extendedAvatarPreviewerItems".withForkPrefix()
        }
    }
}
