/*
 * Keeps the chat list's folder tab options for one account in its preferences, and keeps each
 * folder's icon, hidden flag and buttons in a database table whose rows are keyed by userId and
 * filter id. readPreferences always leaves the customizations empty, and readDatabase then fills
 * them from this user's rows. diffSettings compares an old and a new FiltersSettings. It writes
 * each changed tab option to preferences, copies it into the lazily obtained FiltersState, and
 * raises shouldUpdateUI. Customization writes are handed to runOnBackground. lastTabId is only
 * ever written to preferences and is never synced.
 */
package com.dalsaLix.fork.manager

import androidx.core.content.edit
import androidx.sqlite.db.SimpleSQLiteQuery
import com.dalsaLix.fork.enums.FilterIconType
import com.dalsaLix.fork.enums.FilterTabUnreadIndicatorType
import com.dalsaLix.fork.enums.FilterTabWidthType
import com.dalsaLix.fork.extensions.runOnBackground
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.DatabaseReader
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.mapper.mapToDb
import com.dalsaLix.fork.mapper.mapToDomain
import com.dalsaLix.fork.model.settings.filters.FilterCustomizationSettings
import com.dalsaLix.fork.model.settings.filters.FiltersSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.storage.data.locale.db.dao.main.FilterCustomizationsDao
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.filters.FilterCustomizationState
import com.dalsaLix.storage.domain.model.sync.filters.FiltersState
import com.dalsaLix.utils.extentions.common.withForkPrefix
import org.koin.core.component.inject
import org.telegram.messenger.NotificationCenter

/**
 * The folder tabs of the chat list: how they show (preferences), and each folder's icon, hidden
 * state and floating buttons (table).
 */
class FiltersManager(accountSlot: Int) :
    BaseAccountSettingsManager<FiltersSettings, FiltersState>(accountSlot),
    DatabaseReader<FiltersSettings>, SettingsSynchronizer<FiltersSettings, FiltersState> {

    override val managerName: String = "filters"

    /**
     * Resolved through Koin on first use, so the table access is only set up once readDatabase,
     * clearDatabase or a customization change needs it.
     */
    private val dao: FilterCustomizationsDao by inject()

    /**
     * Lists every preference key this manager writes, including lastTabId, which sync never
     * carries. Customizations have no key here because they live in the table.
     */
    override fun getPreferenceKeys(): List<String> = listOf(
        PreferenceKeys.isTabsHidden,
        PreferenceKeys.areTabsAtLeftOfSorting,
        PreferenceKeys.isTabBarAtBottom,
        PreferenceKeys.tabUnreadIndicatorType,
        PreferenceKeys.tabWidthType,
        PreferenceKeys.isRememberLastTabEnabled,
        PreferenceKeys.lastTabId,
    )

    /**
     * Nothing is cached outside the preferences and the table, so a reload has nothing extra to
     * refresh.
     */
    override fun onReload() = Unit

    /**
     * Posts dialogFiltersUpdated on the account's notification center with no arguments.
     */
    override fun updateUI() {
        notificationCenter.postNotificationName(NotificationCenter.dialogFiltersUpdated)
    }

    /**
     * Every switch defaults to false and lastTabId defaults to 0. The two enum options fall back
     * through indicatorType and widthType when the stored name is missing or unknown.
     */
    override fun readPreferences() = FiltersSettings(
        isTabsHidden = preferences.getBoolean(PreferenceKeys.isTabsHidden, false),
        areTabsAtLeftOfSorting = preferences.getBoolean(PreferenceKeys.areTabsAtLeftOfSorting, false),
        isTabBarAtBottom = preferences.getBoolean(PreferenceKeys.isTabBarAtBottom, false),
        tabUnreadIndicatorType = indicatorType(preferences.getString(PreferenceKeys.tabUnreadIndicatorType, null)),
        tabWidthType = widthType(preferences.getString(PreferenceKeys.tabWidthType, null)),
        isRememberLastTabEnabled = preferences.getBoolean(PreferenceKeys.isRememberLastTabEnabled, false),
        lastTabId = preferences.getInt(PreferenceKeys.lastTabId, 0),
        customizations = emptyMap(),
    )

    /** NUMBER when the name matches no type. */
    private fun indicatorType(name: String?) =
        FilterTabUnreadIndicatorType.entries.firstOrNull { it.name.equalsIgnoreCase(name ?: "") } ?: FilterTabUnreadIndicatorType.NUMBER

    /** DEFAULT when the name matches no type. */
    private fun widthType(name: String?) =
        FilterTabWidthType.entries.firstOrNull { it.name.equalsIgnoreCase(name ?: "") } ?: FilterTabWidthType.DEFAULT

    /**
     * Takes settings already read from preferences and replaces only their customizations, so it
     * must run after readPreferences to produce a complete object.
     */
    override fun readDatabase(settings: FiltersSettings): FiltersSettings {
        // Only userId is bound as a parameter. The table name comes from the DAO and is spliced
        // into the text because SQL cannot bind identifiers.
        val rows = dao.getUserData(SimpleSQLiteQuery("SELECT * FROM ${dao.getTableName()} WHERE userId = ?", arrayOf(userId)))
        // Builds a map keyed by filterId. If two rows shared a filterId, the later row would
        // overwrite the earlier one in the map.
        return settings.copy(customizations = rows.associate { it.filterId to it.mapToDomain() })
    }

    override fun clearDatabase() {
        // Removes only the rows of the current userId, so other accounts' customizations in the
        // same table stay.
        dao.clearUserData(SimpleSQLiteQuery("DELETE FROM ${dao.getTableName()} WHERE userId = ?", arrayOf(userId)))
    }

    /**
     * Every tab option follows the same three steps: write the preference, copy the value into the
     * sync state if one is available, and raise the UI flag. Customizations follow at the end.
     */
    override fun diffSettings(
        oldSettings: FiltersSettings,
        newSettings: FiltersSettings,
        stateLazy: Lazy<FiltersState?>?,
        shouldUpdateUI: BooleanWrapper,
    ) {
        if (oldSettings.isTabsHidden != newSettings.isTabsHidden) {
            preferences.edit { putBoolean(PreferenceKeys.isTabsHidden, newSettings.isTabsHidden) }
            // The state is only touched inside a changed branch, so an unchanged diff never forces
            // stateLazy to compute its value. A null stateLazy or a null value skips the state
            // copy but not the preference write.
            stateLazy?.value?.setTabsHidden(newSettings.isTabsHidden)
            // orAssign only ever turns the flag on, so one change in any branch is enough for the
            // caller to redraw.
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.areTabsAtLeftOfSorting != newSettings.areTabsAtLeftOfSorting) {
            preferences.edit { putBoolean(PreferenceKeys.areTabsAtLeftOfSorting, newSettings.areTabsAtLeftOfSorting) }
            stateLazy?.value?.setAreTabsAtLeftOfSorting(newSettings.areTabsAtLeftOfSorting)
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.isTabBarAtBottom != newSettings.isTabBarAtBottom) {
            preferences.edit { putBoolean(PreferenceKeys.isTabBarAtBottom, newSettings.isTabBarAtBottom) }
            stateLazy?.value?.setTabBarAtBottom(newSettings.isTabBarAtBottom)
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.tabUnreadIndicatorType != newSettings.tabUnreadIndicatorType) {
            // The enum is stored by its name. indicatorType reads it back ignoring case, and any
            // name it does not recognise becomes NUMBER.
            preferences.edit { putString(PreferenceKeys.tabUnreadIndicatorType, newSettings.tabUnreadIndicatorType.name) }
            stateLazy?.value?.setTabUnreadIndicatorType(newSettings.tabUnreadIndicatorType.name)
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.tabWidthType != newSettings.tabWidthType) {
            preferences.edit { putString(PreferenceKeys.tabWidthType, newSettings.tabWidthType.name) }
            stateLazy?.value?.setTabWidthType(newSettings.tabWidthType.name)
            shouldUpdateUI.orAssign(true)
        }
        if (oldSettings.isRememberLastTabEnabled != newSettings.isRememberLastTabEnabled) {
            preferences.edit { putBoolean(PreferenceKeys.isRememberLastTabEnabled, newSettings.isRememberLastTabEnabled) }
            stateLazy?.value?.setRememberLastTabEnabled(newSettings.isRememberLastTabEnabled)
            shouldUpdateUI.orAssign(true)
        }
        // The last open tab is local to the device and draws nothing new.
        if (oldSettings.lastTabId != newSettings.lastTabId) {
            // This is written to preferences only. It neither sets the state nor raises the UI
            // flag.
            preferences.edit { putInt(PreferenceKeys.lastTabId, newSettings.lastTabId) }
        }

        val old = oldSettings.customizations
        val new = newSettings.customizations
        // A filter id missing from the old map compares null against its value, so additions count
        // as changes too. For example, old {1: A, 2: B} and new {2: B2, 3: C} gives changed {2:
        // B2, 3: C}.
        val changed = new.filter { old[it.key] != it.value }
        // Keys present before but gone now. In the same example the result is {1}.
        val removed = old.keys - new.keys
        // With no additions, edits or removals, the method returns here without touching the
        // table, the state or the UI flag.
        if (changed.isEmpty() && removed.isEmpty()) return

        // Copies userId into a local value, so the background block uses the value it had when
        // diffSettings ran.
        val userId = userId
        runOnBackground {
            if (removed.isNotEmpty()) {
                // Builds one placeholder per removed id and passes userId followed by the ids. For
                // example, removed {4, 7} gives "IN (?, ?)" with the arguments userId, 4, 7.
                dao.deleteUserDataByPrimaryKeys(
                    SimpleSQLiteQuery(
                        "DELETE FROM ${dao.getTableName()} WHERE userId = ? AND ${dao.getSubPrimaryKey()} IN (${removed.joinToString { "?" }})",
                        arrayOf<Any>(userId, *removed.toTypedArray()),
                    )
                )
            }
            // Every added or edited customization is passed with this userId. When only removals
            // happened, the list is empty.
            dao.insertOrReplace(changed.values.map { it.mapToDb(userId) })
        }
        // The remote map has no removal marker, so the whole map is sent.
        stateLazy?.value?.setCustomizations(new.mapValues { it.value.mapToState() })
        // The UI flag is raised as soon as the table work is handed off; it does not wait for the
        // writes to finish.
        shouldUpdateUI.orAssign(true)
    }

    /** Buttons go to sync as name to 1 (on) or 0 (off). */
    private fun FilterCustomizationSettings.mapToState() = FilterCustomizationState(
        filterId = filterId,
        tabIcon = tabIcon?.name,
        isTabHidden = isTabHidden,
        buttons = buttons.entries.associate { (type, button) -> type.name to if (button.isEnabled) 1 else 0 },
    )

    /**
     * Gives the base class an empty FiltersState to fill.
     */
    override fun newFeatureSyncStateInstance() = FiltersState()

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: FiltersState) {
        // Places this feature's state into the shared SyncState as its filtersState.
        syncState.filtersState = featureSyncState
    }

    /**
     * Builds a full state from settings. Every synced field is set, and lastTabId is left out,
     * matching diffSettings.
     */
    override fun mapSettingsToFeatureSyncState(settings: FiltersSettings) = FiltersState().apply {
        setTabsHidden(settings.isTabsHidden)
        setAreTabsAtLeftOfSorting(settings.areTabsAtLeftOfSorting)
        setTabBarAtBottom(settings.isTabBarAtBottom)
        setTabUnreadIndicatorType(settings.tabUnreadIndicatorType.name)
        setTabWidthType(settings.tabWidthType.name)
        setRememberLastTabEnabled(settings.isRememberLastTabEnabled)
        // Sends the whole customization map, as diffSettings does, so the remote side sees a
        // complete map.
        setCustomizations(settings.customizations.mapValues { it.value.mapToState() })
    }

    /** A null field keeps the local value; a remote customization map replaces the local one. */
    override fun applyFromSync(oldSettings: FiltersSettings, featureSyncState: FiltersState) = oldSettings.copy(
        isTabsHidden = featureSyncState.isTabsHidden() ?: oldSettings.isTabsHidden,
        areTabsAtLeftOfSorting = featureSyncState.getAreTabsAtLeftOfSorting() ?: oldSettings.areTabsAtLeftOfSorting,
        isTabBarAtBottom = featureSyncState.isTabBarAtBottom() ?: oldSettings.isTabBarAtBottom,
        tabUnreadIndicatorType = featureSyncState.getTabUnreadIndicatorType()?.let(::indicatorType) ?: oldSettings.tabUnreadIndicatorType,
        tabWidthType = featureSyncState.getTabWidthType()?.let(::widthType) ?: oldSettings.tabWidthType,
        isRememberLastTabEnabled = featureSyncState.isRememberLastTabEnabled() ?: oldSettings.isRememberLastTabEnabled,
        customizations = featureSyncState.getCustomizations()?.mapValues { (filterId, state) ->
            FilterCustomizationSettings.newInstance(filterId)
                .setTabIcon(FilterIconType.entries.firstOrNull { it.name.equalsIgnoreCase(state.tabIcon ?: "") })
                .setTabHidden(state.isTabHidden)
                .let { customization ->
                    customization.setEnabledButtons(
                        customization.buttons.keys.filter { state.buttons[it.name]?.let { value -> value != 0 } ?: false }.toSet()
                    )
                }
        } ?: oldSettings.customizations,
    )

    /**
     * Each key is built lazily, so withForkPrefix runs once per key, on first access.
     */
    object PreferenceKeys {
        val isTabsHidden by lazy { "filtersTabsHidden".withForkPrefix() }
        val areTabsAtLeftOfSorting by lazy { "filtersTabsAtLeftOfSorting".withForkPrefix() }
        val isTabBarAtBottom by lazy { "filtersTabBarAtBottom".withForkPrefix() }
        val tabUnreadIndicatorType by lazy { "filtersTabUnreadIndicatorType".withForkPrefix() }
        val tabWidthType by lazy { "filtersTabWidthType".withForkPrefix() }
        val isRememberLastTabEnabled by lazy { "filtersRememberLastTab".withForkPrefix() }
        // lastTabId is kept under its own key in the local preferences only; nothing in this file
        // sends it to sync.
        val lastTabId by lazy { "filtersLastTabId".withForkPrefix() }
    }
}
