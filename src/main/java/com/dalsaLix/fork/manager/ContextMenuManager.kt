/*
 * Keeps context menu settings: which message popup items and photo viewer menu items are enabled,
 * plus an aggregator flag. readPreferences builds a ContextMenuSettings from the account
 * preferences. diffSettings compares an old and a new snapshot, writes only the changed sections
 * back, copies the changes into the sync state and ORs a flag into shouldUpdateUI.
 * mapSettingsToFeatureSyncState and applyFromSync convert between settings and ContextMenuState,
 * keyed by enum name. mergeWithSyncState attaches that state to the shared SyncState.
 */
package com.dalsaLix.fork.manager

import com.dalsaLix.fork.enums.MessagePopupItemType
import com.dalsaLix.fork.enums.PhotoViewerMenuItemType
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.context_menu.ContextMenuSettings
import com.dalsaLix.fork.model.settings.context_menu.MessagePopupItemSettings
import com.dalsaLix.fork.model.settings.context_menu.PhotoViewerMenuItemSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.context_menu.ContextMenuState
import com.dalsaLix.storage.domain.model.sync.context_menu.MessagePopupItemState
import com.dalsaLix.storage.domain.model.sync.context_menu.PhotoViewerMenuItemState
import com.dalsaLix.utils.extentions.common.withForkPrefix

@Suppress("SpellCheckingInspection")
class ContextMenuManager(managerType: Int) : BaseAccountSettingsManager<ContextMenuSettings, ContextMenuState>(managerType), SettingsSynchronizer<ContextMenuSettings, ContextMenuState> {

    /**
     * Each key gets the fork prefix and is built lazily on first access. The per-item message
     * popup key contains the enum entry's name, so renaming an entry loses the value stored under
     * the old key.
     */
    object PreferenceKeys {
        val isMessagePopupAggregatorEnabled by lazy { "isMessagePopupAggregatorEnabled".withForkPrefix() }
        val enabledMessagePopupItems by lazy { "messagePopupItems".withForkPrefix() }
        val enabledPhotoViewerMenuItems by lazy { "photoViewerMenuItems".withForkPrefix() }

        fun isMessagePopupItemEnabled(item: MessagePopupItemType) =
            "isMessagePopupItem_${item.name}_enabled".withForkPrefix()
    }

    override val managerName: String get() {
        return "contextMenu"
    }

    override fun onReload() {
    }

    override fun updateUI() {
        // nothing to do
    }

    /**
     * The aggregator defaults to enabled when nothing is stored. Every MessagePopupItemType and
     * every PhotoViewerMenuItemType gets an entry, so the maps are always complete.
     */
    override fun readPreferences(): ContextMenuSettings {
        val weakPreferences = preferences

        val isMessagePopupAggregatorEnabled = weakPreferences.getBoolean(PreferenceKeys.isMessagePopupAggregatorEnabled, true)

        val messagePopupItems = mutableMapOf<MessagePopupItemType, MessagePopupItemSettings>()
        for (itemType in MessagePopupItemType.entries) {
            val preferenceKey = PreferenceKeys.isMessagePopupItemEnabled(itemType)
            // The string set under enabledMessagePopupItems only supplies the default for each
            // per-item boolean. Names match case-insensitively and unknown names are dropped. When
            // the set is absent, every type counts as listed.
            val enabledItemsNames = weakPreferences.getStringSet(PreferenceKeys.enabledMessagePopupItems, null)
                ?.map { name -> MessagePopupItemType.entries.find { it.name.equalsIgnoreCase(name) } }
                ?.filterNotNull()
                ?.toSet() ?: MessagePopupItemType.entries.toSet()

            // A stored per-item boolean always wins. Without one, a type is enabled if the set
            // lists it, or if it is both new and enabled by default. Example: the set is {A} and
            // type B has no key; B is enabled only when B.isNew and B.isEnabledByDefault are both
            // true.
            val isEnabled = weakPreferences.getBoolean(preferenceKey, enabledItemsNames.contains(itemType) || (itemType.isNew && itemType.isEnabledByDefault))
            messagePopupItems[itemType] = MessagePopupItemSettings(itemType, isEnabled)
        }

        // appPreferences may be null, and then the lookup below falls back to the account
        // preferences a second time.
        val enabledPhotoViewerMenuItemsPreferences = appPreferences

        // Falls back to the app-wide preferences when the account ones have no value
        val enabledPhotoViewerItemsNames = weakPreferences.getStringSet(PreferenceKeys.enabledPhotoViewerMenuItems, null)
            ?.map { name -> PhotoViewerMenuItemType.entries.find { it.name.equalsIgnoreCase(name) } }
            ?.filterNotNull()
            ?.toSet()
                ?: (enabledPhotoViewerMenuItemsPreferences ?: weakPreferences).getStringSet(PreferenceKeys.enabledPhotoViewerMenuItems, null)
                    ?.map { name -> PhotoViewerMenuItemType.entries.find { it.name.equalsIgnoreCase(name) } }
                    ?.filterNotNull()
                    ?.toSet()
                ?: PhotoViewerMenuItemType.entries.toSet()

        // The enabled set is resolved in this order: account preferences, then the app-wide or
        // account preferences, then all types. A stored empty set therefore disables every photo
        // viewer item, while a missing set enables them all.
        val photoViewerMenuItems = PhotoViewerMenuItemType.entries.associateWith { itemType ->
            PhotoViewerMenuItemSettings(itemType, enabledPhotoViewerItemsNames.contains(itemType))
        }

        return ContextMenuSettings(
            isMessagePopupAggregatorEnabled = isMessagePopupAggregatorEnabled,
            messagePopupItems = messagePopupItems,
            photoViewerMenuItems = photoViewerMenuItems
        )
    }

    /**
     * The three sections are independent, and each writes preferences only when it detects a
     * change. stateLazy.value is read only inside the change branches, so no sync state is created
     * when nothing differs.
     */
    override fun diffSettings(
        oldSettings: ContextMenuSettings,
        newSettings: ContextMenuSettings,
        stateLazy: Lazy<ContextMenuState?>?,
        shouldUpdateUI: BooleanWrapper
    ) {
        val newMessagePopupAggregatorEnabled = newSettings.isMessagePopupAggregatorEnabled
        val shouldUpdateMessagePopupAggregator = if (oldSettings.isMessagePopupAggregatorEnabled != newMessagePopupAggregatorEnabled) {
            val editor = preferences.edit()
            editor.putBoolean(PreferenceKeys.isMessagePopupAggregatorEnabled, newMessagePopupAggregatorEnabled)
            editor.apply()
            // The flag is copied into the state only when the lazy state exists and yields a
            // non-null value.
            stateLazy?.value?.isMessagePopupAggregatorEnabled = newMessagePopupAggregatorEnabled
            true
        } else {
            false
        }
        shouldUpdateUI.orAssign(shouldUpdateMessagePopupAggregator)

        // Keys become enum names so they match the name-keyed state maps. Edited means new or
        // changed entries. Removed means old keys missing from the new map, with their value set
        // to null.
        val oldMessagePopupItems = oldSettings.messagePopupItems.mapKeys { it.key.name }
        val newMessagePopupItems = newSettings.messagePopupItems.mapKeys { it.key.name }
        val editedMessagePopupItems = newMessagePopupItems.filter { (key, value) ->
            !(oldMessagePopupItems.containsKey(key) && oldMessagePopupItems[key] == value)
        }
        val removedMessagePopupItems: Map<String, MessagePopupItemSettings?> = oldMessagePopupItems
            .filterKeys { !newMessagePopupItems.containsKey(it) }
            .mapValues { null }
        val shouldUpdateMessagePopupItems = if (!removedMessagePopupItems.isEmpty() || !editedMessagePopupItems.isEmpty()) {
            // Once anything changed, every item in the new settings is rewritten, not just the
            // edited ones. Each write uses its own editor and apply. Removed items keep whatever
            // boolean was stored for them.
            for (messagePopupItem in newMessagePopupItems.values) {
                val preferencesKey = PreferenceKeys.isMessagePopupItemEnabled(messagePopupItem.itemType)
                val editor = preferences.edit()
                editor.putBoolean(preferencesKey, messagePopupItem.isEnabled)
                editor.apply()
            }
            // The state receives only the delta. Example: old {A:on, B:on} and new {A:off} give
            // {A: state(off), B: null}.
            stateLazy?.value?.messagePopupItems = (editedMessagePopupItems + removedMessagePopupItems).mapValues { (_, settings) -> settings?.let { MessagePopupItemState(it.itemType.name, it.isEnabled) } }
            true
        } else {
            false
        }
        shouldUpdateUI.orAssign(shouldUpdateMessagePopupItems)

        val oldPhotoViewerMenuItems = oldSettings.photoViewerMenuItems.mapKeys { it.key.name }
        val newPhotoViewerMenuItems = newSettings.photoViewerMenuItems.mapKeys { it.key.name }
        val editedPhotoViewerMenuItems = newPhotoViewerMenuItems.filter { (key, value) ->
            !(oldPhotoViewerMenuItems.containsKey(key) && oldPhotoViewerMenuItems[key] == value)
        }
        val removedPhotoViewerMenuItems: Map<String, PhotoViewerMenuItemSettings?> = oldPhotoViewerMenuItems
            .filterKeys { !newPhotoViewerMenuItems.containsKey(it) }
            .mapValues { null }
        val shouldUpdatePhotoViewerMenuItems = if (!removedPhotoViewerMenuItems.isEmpty() || !editedPhotoViewerMenuItems.isEmpty()) {
            // The full set of enabled names is stored in the account preferences. readPreferences
            // checks this key first, so it overrides any app-wide value. Example: {X:on, Y:off} is
            // stored as {"X"}.
            val enabledPhotoViewerMenuItems = newPhotoViewerMenuItems.values.filter { it.isEnabled }.map { it.itemType }.mapNotNull { it?.name }.toSet()
            val editor = preferences.edit()
            editor.putStringSet(PreferenceKeys.enabledPhotoViewerMenuItems, enabledPhotoViewerMenuItems)
            editor.apply()
            stateLazy?.value?.photoViewerMenuItems = (editedPhotoViewerMenuItems + removedPhotoViewerMenuItems).mapValues { (_, settings) -> settings?.let { PhotoViewerMenuItemState(it.itemType.name, it.isEnabled) } }

            true
        } else {
            false
        }
        shouldUpdateUI.orAssign(shouldUpdatePhotoViewerMenuItems)
    }

    /**
     * The list holds the three fixed keys plus one isMessagePopupItemEnabled key for each
     * MessagePopupItemType.
     */
    override fun getPreferenceKeys(): List<String> {
        return listOf(
            PreferenceKeys.isMessagePopupAggregatorEnabled,
            PreferenceKeys.enabledMessagePopupItems,
            PreferenceKeys.enabledPhotoViewerMenuItems
        ) + MessagePopupItemType.entries.map { PreferenceKeys.isMessagePopupItemEnabled(it) }
    }

    override fun newFeatureSyncStateInstance(): ContextMenuState {
        return ContextMenuState()
    }

    /**
     * Unlike diffSettings, this produces a full snapshot of every item, keyed by enum name, with
     * null item settings skipped.
     */
    override fun mapSettingsToFeatureSyncState(settings: ContextMenuSettings): ContextMenuState {
        return ContextMenuState(
            isMessagePopupAggregatorEnabled = settings.isMessagePopupAggregatorEnabled,
            messagePopupItems = settings.messagePopupItems.mapNotNull { (_, itemSettings) ->
                itemSettings?.let { it.itemType.name to MessagePopupItemState(it.itemType.name, it.isEnabled) }
            }.toMap(),
            photoViewerMenuItems = settings.photoViewerMenuItems.mapNotNull { (_, itemSettings) ->
                itemSettings?.let { it.itemType.name to PhotoViewerMenuItemState(it.itemType.name, it.isEnabled) }
            }.toMap()
        )
    }

    /**
     * A null field in the sync state leaves that part of the settings unchanged. Each non-null
     * section is passed to the settings' merge methods.
     */
    override fun applyFromSync(oldSettings: ContextMenuSettings, featureSyncState: ContextMenuState): ContextMenuSettings {
        var newSettings = oldSettings

        featureSyncState.isMessagePopupAggregatorEnabled?.let { messagePopupAggregatorEnabled ->
            newSettings = newSettings.setMessagePopupAggregatorEnabled(messagePopupAggregatorEnabled)
        }

        featureSyncState.messagePopupItems?.mapNotNull { (_, itemState) ->
            itemState?.let {
                // A name that matches no current enum entry, ignoring case, turns into null and is
                // dropped by mapNotNull, so unknown items from another client are ignored.
                val itemType = MessagePopupItemType.entries.firstOrNull { type -> type.name.equalsIgnoreCase(itemState.itemType) } ?: return@let null
                itemType to MessagePopupItemSettings(itemType, itemState.isEnabled)
            }
        }?.toMap()?.let { messagePopupItems ->
            newSettings = newSettings.mergeMessagePopupItems(messagePopupItems)
        }

        featureSyncState.photoViewerMenuItems?.mapNotNull { (_, itemState) ->
            itemState?.let {
                // The same as for message popup items: photo viewer names that match no enum entry
                // are dropped.
                val itemType = PhotoViewerMenuItemType.entries.firstOrNull { type -> type.name.equalsIgnoreCase(itemState.itemType) } ?: return@let null
                itemType to PhotoViewerMenuItemSettings(itemType, itemState.isEnabled)
            }
        }?.toMap()?.let { photoViewerMenuItems ->
            newSettings = newSettings.mergePhotoViewerMenuItems(photoViewerMenuItems)
        }

        return newSettings
    }

    /**
     * This replaces the context menu part of the overall sync state with the given feature state.
     */
    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: ContextMenuState) {
        syncState.contextMenuState = featureSyncState
    }
}
