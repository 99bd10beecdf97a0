/*
 * Keeps the settings-tab item list per account, with each item's enabled flag and position, and
 * syncs it with a feature sync state. Two preference keys per item type hold the data;
 * readPreferences builds two maps from SettingsTabItemType.getItems(false) and getItems(true).
 * diffSettings compares old and new items by enum name, persists them, and puts only the changed
 * or removed ones into the sync state. mapSettingsToFeatureSyncState produces a full snapshot for
 * sync. applyFromSync turns received states back into settings and hands them to mergeItems. A
 * change notifies the UI through NotificationCenter.settingsTabItemsChanged.
 */
package com.dalsaLix.fork.manager

import androidx.core.content.edit
import com.dalsaLix.fork.enums.SettingsTabItemType
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.settings_tab.SettingsTabItemSettings
import com.dalsaLix.fork.model.settings.settings_tab.SettingsTabSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.base.IFeatureSyncState
import com.dalsaLix.storage.domain.model.sync.settings_tab.SettingsTabItemState
import com.dalsaLix.storage.domain.model.sync.settings_tab.SettingsTabState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import org.telegram.messenger.NotificationCenter

class SettingsTabManager(account: Int) : BaseAccountSettingsManager<SettingsTabSettings, SettingsTabState>(account), SettingsSynchronizer<SettingsTabSettings, SettingsTabState> {

    object PreferenceKeys {
        fun itemPosition(itemType: SettingsTabItemType): String
            = "settingsTabItem_${itemType.name}_position".withForkPrefix()

        fun isItemEnabled(itemType: SettingsTabItemType): String
            = "settingsTabItem_${itemType.name}_enabled".withForkPrefix()
    }

    override val managerName: String
        get() = "settingsTab"

    override fun readPreferences(): SettingsTabSettings = SettingsTabSettings(
        readItems(false),
        readItems(true)
    )

    /**
     * Lists both keys for every enum entry, including entries that getItems may leave out of
     * either map.
     */
    override fun getPreferenceKeys(): List<String> = SettingsTabItemType.entries
        .flatMap {
            listOf(
                PreferenceKeys.isItemEnabled(it),
                PreferenceKeys.itemPosition(it)
            )
        }

    /**
     * Items never saved take their default from isEnabledByDefault and addingOrder on the item
     * type.
     */
    private fun readItems(isShortcut: Boolean): Map<SettingsTabItemType, SettingsTabItemSettings>
        = SettingsTabItemType.Companion.getItems(isShortcut)
            .associateWith { itemType ->
                SettingsTabItemSettings(
                    itemType = itemType,
                    isEnabled = preferences.getBoolean(
                        PreferenceKeys.isItemEnabled(itemType),
                        itemType.isEnabledByDefault
                    ),
                    order = preferences.getInt(
                        PreferenceKeys.itemPosition(itemType),
                        itemType.addingOrder
                    )
                )
            }

    override fun diffSettings(
        oldSettings: SettingsTabSettings,
        newSettings: SettingsTabSettings,
        stateLazy: Lazy<SettingsTabState?>?,
        shouldUpdateUI: BooleanWrapper
    ) {
        // Both maps are merged and keyed by enum name, and when a type appears in both, the entry
        // from features wins.
        val oldItems = (oldSettings.shortcuts + oldSettings.features)
            .mapKeys { (itemType, _) -> itemType.name }
        val newItems = (newSettings.shortcuts + newSettings.features)
            .mapKeys { (itemType, _) -> itemType.name }

        // An item is kept when it is new or differs by equality from its old entry.
        val itemsToApply = newItems
            .filter { (id, item) -> !(oldItems.containsKey(id) && oldItems[id] == item) }
        // Items that disappeared are sent to sync as null entries
        val itemsToReset = oldItems
            .filterKeys { !newItems.containsKey(it) }
            .mapValues { null }

        // Example: old {A enabled order 1, B}, new {A disabled order 1} gives itemsToApply {A} and
        // itemsToReset {B: null}, so isChanged is true.
        val isChanged = itemsToApply.isNotEmpty() || itemsToReset.isNotEmpty()

        if (isChanged) {
            // Once anything changed, every current item is written again, not only the changed
            // ones, each in two separate edit calls; keys of removed items are not deleted here.
            for ((_, newItemSettings) in newItems) {
                preferences.edit {
                    putBoolean(
                        PreferenceKeys.isItemEnabled(newItemSettings.itemType),
                        newItemSettings.isEnabled
                    )
                }
                preferences.edit {
                    putInt(
                        PreferenceKeys.itemPosition(newItemSettings.itemType),
                        newItemSettings.order
                    )
                }
            }
            (stateLazy?.value as SettingsTabState?)?.items = (itemsToApply + itemsToReset)
                .mapValues { (_, newItemSettings) ->
                    newItemSettings?.run {
                        SettingsTabItemState(
                            itemType = itemType.name,
                            isEnabled = isEnabled,
                            order = order
                        )
                    }
                }
        }

        shouldUpdateUI orAssign isChanged
    }

    override fun updateUI() {
        notificationCenter.postNotificationName(NotificationCenter.settingsTabItemsChanged)
    }

    override fun mapSettingsToFeatureSyncState(settings: SettingsTabSettings): SettingsTabState {
        // Unlike the delta in diffSettings, this is a full snapshot of every item keyed by its
        // enum name; entries with null settings are dropped.
        return SettingsTabState((settings.shortcuts + settings.features).mapNotNull { (_, itemSettings) ->
            itemSettings?.let {
                val itemTypeName = it.itemType.name
                itemTypeName to SettingsTabItemState(
                    itemType = itemTypeName,
                    isEnabled = it.isEnabled,
                    order = it.order
                )
            }
        }.toMap())
    }

    override fun newFeatureSyncStateInstance(): SettingsTabState = SettingsTabState()

    override fun applyFromSync(oldSettings: SettingsTabSettings, featureSyncState: SettingsTabState): SettingsTabSettings {
        // A state without an items map leaves the settings exactly as they were.
        val items = featureSyncState.items ?: return oldSettings

        // Each non-null state item is matched to an enum entry by name, ignoring case; null
        // entries and names matching no entry are dropped before mergeItems gets the map.
        return oldSettings.mergeItems(items.mapNotNull { (_, stateItem) ->
            stateItem?.let { state ->
                SettingsTabItemType.values().find { it.name equalsIgnoreCase state.itemType }?.let { type ->
                    type to SettingsTabItemSettings(
                        itemType = type,
                        isEnabled = state.isEnabled,
                        order = state.order
                    )
                }
            }
        }.toMap())
    }

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: SettingsTabState) {
        // The whole feature state replaces settingsTabState on the shared sync state.
        syncState.settingsTabState = featureSyncState
    }

    override fun onReload() {}
}
