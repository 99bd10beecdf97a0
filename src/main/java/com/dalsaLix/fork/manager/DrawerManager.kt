/*
 * Stores the side menu's header options and per-item visibility in the account preferences, and
 * mirrors them into the drawer sync state. readPreferences builds the settings, using defaults for
 * missing keys and turning stored type names back into enum values. diffSettings compares old and
 * new settings field by field, and writes only changed values to both the preferences and the sync
 * state. applyFromSync lays a remote state over the local settings. Enum values are stored and
 * synced by name, and a name matching no constant falls back to a fixed default.
 */
package com.dalsaLix.fork.manager

import androidx.core.content.edit
import com.dalsaLix.fork.enums.DrawerHolidayType
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.drawer.DrawerItemSettings
import com.dalsaLix.fork.model.settings.drawer.DrawerSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.drawer.DrawerState
import com.dalsaLix.ui.drawer.DrawerHeaderSubtitleType
import com.dalsaLix.ui.drawer.DrawerHeaderTitleType
import com.dalsaLix.ui.drawer.DrawerItemType
import com.dalsaLix.utils.extentions.common.withForkPrefix
import org.telegram.messenger.NotificationCenter

/**
 * The side menu: its header and which items it lists. All in the account preferences.
 */
class DrawerManager(accountSlot: Int) :
    BaseAccountSettingsManager<DrawerSettings, DrawerState>(accountSlot),
    SettingsSynchronizer<DrawerSettings, DrawerState> {

    /**
     * Name of this manager as the base class sees it.
     */
    override val managerName: String = "drawer"

    /**
     * Seven header keys plus one key per DrawerItemType entry. With five item types the list holds
     * twelve keys.
     */
    override fun getPreferenceKeys(): List<String> = listOf(
        PreferenceKeys.isHeaderTitleVisible,
        PreferenceKeys.headerTitleType,
        PreferenceKeys.isHeaderSubtitleVisible,
        PreferenceKeys.headerSubtitleType,
        PreferenceKeys.isHeaderUserAvatarVisible,
        PreferenceKeys.isHeaderArchiveButtonVisible,
        PreferenceKeys.holidayType,
    ) + DrawerItemType.entries.map(PreferenceKeys::isItemEnabled)

    /**
     * Nothing to redo on reload; the settings are read from preferences on demand.
     */
    override fun onReload() = Unit

    override fun updateUI() {
        // Any drawer change posts mainUserInfoChanged to the account's notification center.
        notificationCenter.postNotificationName(NotificationCenter.mainUserInfoChanged)
    }

    /**
     * Every header flag defaults to true. A missing type name reaches the matchers as null, is
     * compared as an empty string, and so falls back to the default.
     */
    override fun readPreferences() = DrawerSettings(
        isHeaderTitleVisible = preferences.getBoolean(PreferenceKeys.isHeaderTitleVisible, true),
        headerTitleType = titleType(preferences.getString(PreferenceKeys.headerTitleType, null)),
        isHeaderSubtitleVisible = preferences.getBoolean(PreferenceKeys.isHeaderSubtitleVisible, true),
        headerSubtitleType = subtitleType(preferences.getString(PreferenceKeys.headerSubtitleType, null)),
        isHeaderUserAvatarVisible = preferences.getBoolean(PreferenceKeys.isHeaderUserAvatarVisible, true),
        isHeaderArchiveButtonVisible = preferences.getBoolean(PreferenceKeys.isHeaderArchiveButtonVisible, true),
        holidayType = holidayType(preferences.getString(PreferenceKeys.holidayType, null)),
        items = DrawerItemType.entries.associateWith {
            // An item with no stored value uses its own isEnabledByDefault.
            DrawerItemSettings(it, preferences.getBoolean(PreferenceKeys.isItemEnabled(it), it.isEnabledByDefault))
        },
    )

    /** NAME when the name matches no type. */
    private fun titleType(name: String?) =
        DrawerHeaderTitleType.entries.firstOrNull { it.name.equalsIgnoreCase(name ?: "") } ?: DrawerHeaderTitleType.NAME

    /** PHONE when the name matches no type. */
    private fun subtitleType(name: String?) =
        DrawerHeaderSubtitleType.entries.firstOrNull { it.name.equalsIgnoreCase(name ?: "") } ?: DrawerHeaderSubtitleType.PHONE

    /** NONE when the name matches no type. */
    private fun holidayType(name: String?) =
        DrawerHolidayType.entries.firstOrNull { it.name.equalsIgnoreCase(name ?: "") } ?: DrawerHolidayType.NONE

    /**
     * Each changed field is written to preferences, copied into the sync state, and flags the UI.
     * An unchanged field touches none of the three.
     */
    override fun diffSettings(
        oldSettings: DrawerSettings,
        newSettings: DrawerSettings,
        stateLazy: Lazy<DrawerState?>?,
        shouldUpdateUI: BooleanWrapper,
    ) {
        // Wraps the lazy in a function so the sync state is only made when some field really
        // changed. If nothing changed it is never read.
        val state = stateLazy?.let { lazy -> { lazy.value } }
        // Each block follows one pattern: save the new value, copy it into the sync state, raise
        // the UI flag.
        if (oldSettings.isHeaderTitleVisible != newSettings.isHeaderTitleVisible) {
            // Each changed field is its own preferences edit.
            preferences.edit { putBoolean(PreferenceKeys.isHeaderTitleVisible, newSettings.isHeaderTitleVisible) }
            // With no sync state given, state is null, and only the preference is written.
            state?.invoke()?.isHeaderTitleVisible = newSettings.isHeaderTitleVisible
            // orAssign(true) leaves the flag true whatever it held before, so one changed field is
            // enough for a redraw.
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.headerTitleType != newSettings.headerTitleType) {
            // Saved by enum name, which readPreferences matches ignoring case.
            preferences.edit { putString(PreferenceKeys.headerTitleType, newSettings.headerTitleType.name) }
            // The sync state carries the same name string as the preference.
            state?.invoke()?.headerTitleType = newSettings.headerTitleType.name
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.isHeaderSubtitleVisible != newSettings.isHeaderSubtitleVisible) {
            preferences.edit { putBoolean(PreferenceKeys.isHeaderSubtitleVisible, newSettings.isHeaderSubtitleVisible) }
            state?.invoke()?.isHeaderSubtitleVisible = newSettings.isHeaderSubtitleVisible
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.headerSubtitleType != newSettings.headerSubtitleType) {
            // Saved and synced by name, like the title type.
            preferences.edit { putString(PreferenceKeys.headerSubtitleType, newSettings.headerSubtitleType.name) }
            state?.invoke()?.headerSubtitleType = newSettings.headerSubtitleType.name
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.isHeaderUserAvatarVisible != newSettings.isHeaderUserAvatarVisible) {
            preferences.edit { putBoolean(PreferenceKeys.isHeaderUserAvatarVisible, newSettings.isHeaderUserAvatarVisible) }
            state?.invoke()?.isHeaderUserAvatarVisible = newSettings.isHeaderUserAvatarVisible
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.isHeaderArchiveButtonVisible != newSettings.isHeaderArchiveButtonVisible) {
            preferences.edit { putBoolean(PreferenceKeys.isHeaderArchiveButtonVisible, newSettings.isHeaderArchiveButtonVisible) }
            state?.invoke()?.isHeaderArchiveButtonVisible = newSettings.isHeaderArchiveButtonVisible
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.holidayType != newSettings.holidayType) {
            // Saved by name. An unknown name read back later becomes NONE.
            preferences.edit { putString(PreferenceKeys.holidayType, newSettings.holidayType.name) }
            state?.invoke()?.holidayType = newSettings.holidayType.name
            shouldUpdateUI.orAssign(true)
        }
        // An item counts as changed when its settings differ from the old entry, or when the old
        // map has none. For old {A on, B on} and new {A on, B off}, only B is changed.
        val changedItems = newSettings.items.filter { oldSettings.items[it.key] != it.value }
        if (changedItems.isNotEmpty()) {
            // All changed items go in a single edit.
            preferences.edit { changedItems.forEach { (type, item) -> putBoolean(PreferenceKeys.isItemEnabled(type), item.isEnabled) } }
            // The sync state gets only the changed items, by type name. This map replaces whatever
            // items it held.
            state?.invoke()?.items = changedItems.entries.associate { (type, item) -> type.name to item.isEnabled }
            shouldUpdateUI.orAssign(true)
        }
    }

    /**
     * An empty state, filled by diffSettings.
     */
    override fun newFeatureSyncStateInstance() = DrawerState()

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: DrawerState) {
        // Puts the drawer part into the shared sync state.
        syncState.drawerState = featureSyncState
    }

    /**
     * Unlike diffSettings, this sends every field and every item, not only the changed ones.
     */
    override fun mapSettingsToFeatureSyncState(settings: DrawerSettings) = DrawerState(
        isHeaderTitleVisible = settings.isHeaderTitleVisible,
        headerTitleType = settings.headerTitleType.name,
        isHeaderSubtitleVisible = settings.isHeaderSubtitleVisible,
        headerSubtitleType = settings.headerSubtitleType.name,
        isHeaderUserAvatarVisible = settings.isHeaderUserAvatarVisible,
        isHeaderArchiveButtonVisible = settings.isHeaderArchiveButtonVisible,
        holidayType = settings.holidayType.name,
        items = settings.items.entries.associate { (type, item) -> type.name to item.isEnabled },
    )

    /** A null field keeps the local value; items missing remotely keep theirs. */
    override fun applyFromSync(oldSettings: DrawerSettings, featureSyncState: DrawerState) = oldSettings.copy(
        isHeaderTitleVisible = featureSyncState.isHeaderTitleVisible ?: oldSettings.isHeaderTitleVisible,
        headerTitleType = featureSyncState.headerTitleType?.let(::titleType) ?: oldSettings.headerTitleType,
        isHeaderSubtitleVisible = featureSyncState.isHeaderSubtitleVisible ?: oldSettings.isHeaderSubtitleVisible,
        headerSubtitleType = featureSyncState.headerSubtitleType?.let(::subtitleType) ?: oldSettings.headerSubtitleType,
        isHeaderUserAvatarVisible = featureSyncState.isHeaderUserAvatarVisible ?: oldSettings.isHeaderUserAvatarVisible,
        isHeaderArchiveButtonVisible = featureSyncState.isHeaderArchiveButtonVisible ?: oldSettings.isHeaderArchiveButtonVisible,
        holidayType = featureSyncState.holidayType?.let(::holidayType) ?: oldSettings.holidayType,
    ).mergeItems(
        featureSyncState.items.orEmpty().mapNotNull { (name, isEnabled) ->
            val type = DrawerItemType.entries.firstOrNull { it.name.equalsIgnoreCase(name.toString()) }
            // A remote item is kept only when its name matches a DrawerItemType ignoring case and
            // its value is a Boolean. An entry whose value is the string "true" is dropped, and
            // mergeItems gets only the kept entries.
            if (type != null && isEnabled is Boolean) type to DrawerItemSettings(type, isEnabled) else null
        }.toMap()
    )

    /**
     * Each key string is built once, on first access, by withForkPrefix.
     */
    object PreferenceKeys {
        val isHeaderTitleVisible by lazy { "drawerHeaderTitleVisible".withForkPrefix() }
        val headerTitleType by lazy { "drawerHeaderTitleType".withForkPrefix() }
        val isHeaderSubtitleVisible by lazy { "drawerHeaderSubtitleVisible".withForkPrefix() }
        val headerSubtitleType by lazy { "drawerHeaderSubtitleType".withForkPrefix() }
        val isHeaderUserAvatarVisible by lazy { "drawerHeaderUserAvatarVisible".withForkPrefix() }
        val isHeaderArchiveButtonVisible by lazy { "drawerHeaderArchiveButtonVisible".withForkPrefix() }
        val holidayType by lazy { "drawerHolidayType".withForkPrefix() }
        // Builds a new string on every call, one distinct key per item type.
        fun isItemEnabled(itemType: DrawerItemType) = "drawerItem_${itemType.name}_enabled".withForkPrefix()
    }
}
