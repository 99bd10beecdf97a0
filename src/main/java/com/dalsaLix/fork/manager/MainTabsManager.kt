/*
 * Keeps one account's main-tab layout in shared preferences and mirrors it into a sync state; the
 * layout is each tab's enabled flag and order, plus whether the tab bar is visible and whether
 * titles are hidden. readPreferences builds settings from the stored values, using per-tab
 * defaults for missing keys. diffSettings compares old and new settings, writes the changes back,
 * records them in the lazily obtained sync state, and flags a UI refresh that updateUI delivers as
 * a notification. In the other direction, applyFromSync folds incoming sync values into the
 * existing settings. mapSettingsToFeatureSyncState and mergeWithSyncState build the full outgoing
 * state and attach it.
 */
package com.dalsaLix.fork.manager

import androidx.core.content.edit

import com.dalsaLix.fork.enums.MainTabType
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.manager.base.SettingsSynchronizer
import com.dalsaLix.fork.model.settings.main_tabs.MainTabItemSettings
import com.dalsaLix.fork.model.settings.main_tabs.MainTabsSettings
import com.dalsaLix.fork.utils.BooleanWrapper
import com.dalsaLix.fork.utils.orAssign
import com.dalsaLix.storage.data.utils.extentions.equalsIgnoreCase
import com.dalsaLix.storage.domain.model.sync.SyncState
import com.dalsaLix.storage.domain.model.sync.main_tabs.MainTabItemState
import com.dalsaLix.storage.domain.model.sync.main_tabs.MainTabsState
import com.dalsaLix.utils.extentions.common.withForkPrefix

import org.telegram.messenger.NotificationCenter

class MainTabsManager(account: Int) :
    BaseAccountSettingsManager<MainTabsSettings, MainTabsState>(account), SettingsSynchronizer<MainTabsSettings, MainTabsState> {

    override val managerName = "mainTabs"

    object PreferenceKeys {
        /**
         * Keys embed the enum constant's name, so renaming a MainTabType constant leaves its
         * stored values under a key that is no longer read.
         */
        fun tabPosition(tabType: MainTabType) = "mainTab_${tabType.name}_position".withForkPrefix()
        fun isTabEnabled(tabType: MainTabType) = "mainTab_${tabType.name}_enabled".withForkPrefix()
        fun isTabBarVisible() = "mainTab_barVisible".withForkPrefix()
        fun isTabTitlesHidden() = "mainTab_titlesHidden".withForkPrefix()
    }

    public override fun readPreferences(): MainTabsSettings {
        val preferences = preferences

        // Only supportedItems are read; a missing key falls back to the tab type's
        // isEnabledByDefault and addingOrder.
        val allTabItemsSettings = MainTabType.supportedItems.associateWith { tab ->
            MainTabItemSettings(
                itemType = tab,
                isEnabled = preferences.getBoolean(PreferenceKeys.isTabEnabled(tab), tab.isEnabledByDefault),
                order = preferences.getInt(PreferenceKeys.tabPosition(tab), tab.addingOrder)
            )
        }

        // By default the bar is shown and titles are not hidden, unless stored otherwise.
        val isTabBarVisible = preferences.getBoolean(PreferenceKeys.isTabBarVisible(), true)
        val isTabTitlesHidden = preferences.getBoolean(PreferenceKeys.isTabTitlesHidden(), false)

        return MainTabsSettings(allTabItemsSettings, isTabBarVisible, isTabTitlesHidden)
    }

    override fun diffSettings(
        oldSettings: MainTabsSettings,
        newSettings: MainTabsSettings,
        stateLazy: Lazy<MainTabsState?>?,
        shouldUpdateUI: BooleanWrapper
    ) {

        // Keys are switched to enum names so the maps line up with the String-keyed items of
        // MainTabItemState.
        val oldSettingsMap = oldSettings.items.mapKeys {
            it.key.name
        }
        val newSettingsMap = newSettings.items.mapKeys {
            it.key.name
        }

        // An entry counts as added when its name is new or its settings differ by equality;
        // removedItems maps names absent from the new settings to null, and those nulls are
        // carried into the sync state.
        val addedItems = newSettingsMap.filter {
            oldSettingsMap.containsKey(it.key).not() || oldSettingsMap[it.key] != it.value
        }
        val removedItems = oldSettingsMap.filterKeys {
            newSettingsMap.containsKey(it).not()
        }.mapValues {
            null
        }

        // If there's no item in this difference, then nothing was changed.
        if (!addedItems.isNullOrEmpty() || !removedItems.isNullOrEmpty()) {
            // When anything changed, every tab in the new settings is rewritten, not only the
            // changed ones, with each value in its own edit.
            newSettingsMap.values.forEach {
                preferences.edit {
                    putBoolean(PreferenceKeys.isTabEnabled(it.itemType), it.isEnabled)
                }
                preferences.edit {
                    putInt(PreferenceKeys.tabPosition(it.itemType), it.order)
                }
            }

            // Only changed and removed entries replace the sync state's items. For example, if
            // just one tab's order changes, items holds only that tab, and a removed tab keeps a
            // null value.
            stateLazy?.value?.items = (addedItems + removedItems).mapValues {
                it.value?.let { changedTabItemSettings ->
                    MainTabItemState(
                        itemType = changedTabItemSettings.itemType.name,
                        isEnabled = changedTabItemSettings.isEnabled,
                        order = changedTabItemSettings.order
                    )
                }
            }

            shouldUpdateUI.orAssign(true)
        }


        // The two bar flags are compared, persisted and synced independently of the tab items and
        // of each other.
        if (oldSettings.isTabBarVisible != newSettings.isTabBarVisible) {
            preferences.edit { putBoolean(PreferenceKeys.isTabBarVisible(), newSettings.isTabBarVisible) }
            stateLazy?.value?.apply { isTabBarVisible = newSettings.isTabBarVisible }

            shouldUpdateUI.orAssign(true)
        }

        if (oldSettings.isTabTitlesHidden != newSettings.isTabTitlesHidden) {
            preferences.edit { putBoolean(PreferenceKeys.isTabTitlesHidden(), newSettings.isTabTitlesHidden) }
            stateLazy?.value?.apply { isTabTitlesHidden = newSettings.isTabTitlesHidden }

            shouldUpdateUI.orAssign(true)
        }
    }

    public override fun onReload() {}

    /**
     * Lists every key this manager reads or writes: two per supported tab plus the two bar flags.
     */
    override fun getPreferenceKeys(): List<String> =
        MainTabType.supportedItems.flatMap {
            listOf(
                PreferenceKeys.isTabEnabled(it),
                PreferenceKeys.tabPosition(it)
            )
        } + PreferenceKeys.isTabBarVisible() + PreferenceKeys.isTabTitlesHidden()

    /**
     * Builds the complete state rather than a diff; items whose settings value is null are skipped
     * by mapNotNull.
     */
    override fun mapSettingsToFeatureSyncState(settings: MainTabsSettings): MainTabsState =
        MainTabsState(settings.isTabBarVisible, settings.isTabTitlesHidden, settings.items.mapNotNull {
            it.value?.let { tabItemSettings ->
                tabItemSettings.itemType.name to
                    MainTabItemState(tabItemSettings.itemType.name, tabItemSettings.isEnabled, tabItemSettings.order)
            }
        }.toMap())

    override fun updateUI() {
        notificationCenter.postNotificationName(NotificationCenter.mainTabsSettingsChanged)
    }

    public override fun newFeatureSyncStateInstance(): MainTabsState = MainTabsState()

    override fun mergeWithSyncState(syncState: SyncState, featureSyncState: MainTabsState) {
        syncState.mainTabsState = featureSyncState
    }

    /**
     * A null field in the incoming state leaves the corresponding setting unchanged, so a partial
     * state only touches what it carries.
     */
    public override fun applyFromSync(
        oldSettings: MainTabsSettings,
        featureSyncState: MainTabsState
    ): MainTabsSettings {
        var currentSettings = oldSettings

        featureSyncState.isTabBarVisible?.let {
            currentSettings = currentSettings.setTabBarVisible(it)
        }
        featureSyncState.isTabTitlesHidden?.let {
            currentSettings = currentSettings.setTabTitlesHidden(it)
        }

        featureSyncState.items?.let { anItems ->
            currentSettings = currentSettings.mergeItems(
                anItems.mapNotNull { entry ->
                    val tabType = entry.value?.let { changedTabState ->
                        MainTabType.values().firstOrNull {
                            it.name equalsIgnoreCase changedTabState.itemType
                        }
                    }

                    tabType?.let {
                        it to MainTabItemSettings(tabType, entry.value!!.isEnabled, entry.value!!.order)
                    }
                }.toMap()
            )

        }

        return currentSettings
    }
}
