/*
 * Holds immutable sorting-tab settings kept separately for a main and an archive side, each with
 * its own on/off switch and a map of tab settings. Per-tab methods pick the side from
 * tabType.isArchive, while side-wide methods take an explicit archive flag. The private getTabs
 * and setTabs route both kinds of call to the matching field. Every change returns a new copy.
 * Display order comes from each tab's order value, not from map iteration order.
 */
package com.dalsaLix.fork.model.settings.dialogs_sorting

import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.enums.DialogsSortingTabType
import com.dalsaLix.fork.model.settings.base.ISettings

data class DialogsSortingSettings(
    val telegramDatabaseDeployVersion: Int,
    val isEnabledInMain: Boolean,
    val isEnabledInArchive: Boolean,
    val mainTabs: Map<DialogsSortingTabType, DialogsSortingTabSettings>,
    val archiveTabs: Map<DialogsSortingTabType, DialogsSortingTabSettings>
) : ISettings {

    /**
     * Overwrites the version field with the fixed value 12, whatever it held before.
     */
    fun actualizeDeployVersion(): DialogsSortingSettings {
        return copy(telegramDatabaseDeployVersion = 12)
    }

    fun setSettingsEnabled(
        archive: Boolean,
        isEnabled: Boolean
    ): DialogsSortingSettings = if (archive) {
        copy(isEnabledInArchive = isEnabled)
    } else {
        copy(isEnabledInMain = isEnabled)
    }

    /**
     * Reads the current switch for the chosen side and writes back its inverse.
     */
    fun toggleSettingsEnabled(archive: Boolean): DialogsSortingSettings {
        val isEnabled = isSettingsEnabled(archive)
        return setSettingsEnabled(
            archive = archive,
            isEnabled = !isEnabled
        )
    }

    /**
     * The side comes from the tab type itself, so a tab is only ever written into its own side's
     * map. If the type has no entry, the map is left as it was, but a new copy is still returned.
     */
    fun setTabEnabled(tabType: DialogsSortingTabType, isEnabled: Boolean): DialogsSortingSettings {
        val archive = tabType.isArchive
        val tabs = getTabs(archive).toMutableMap()

        tabs[tabType]?.let { tab ->
            tabs[tabType] = tab.setEnabled(isEnabled)
        }

        return setTabs(archive, tabs.toMap())
    }

    fun toggleTabEnabled(tabType: DialogsSortingTabType): DialogsSortingSettings {
        val isEnabled = isTabEnabled(tabType)
        return setTabEnabled(
            tabType = tabType,
            isEnabled = !isEnabled
        )
    }

    /**
     * Exchanges the order values of two tabs rather than moving map entries: if fromTab has order
     * 0 and toTab has order 2, they end up at 2 and 0. If either tab is missing, nothing changes.
     * Passing the same tab twice leaves its order as it was.
     */
    fun swapTabs(
        archive: Boolean,
        fromTab: DialogsSortingTabType,
        toTab: DialogsSortingTabType
    ): DialogsSortingSettings {
        val tabs = getTabs(archive).toMutableMap()

        val fromTabSettings = tabs[fromTab]
        val toTabSettings = tabs[toTab]

        if (fromTabSettings != null && toTabSettings != null) {
            // The original order must be saved first, because the next line replaces fromTab's
            // entry before toTab reads it.
            val fromTabOrder = fromTabSettings.order
            tabs[fromTab] = fromTabSettings.setOrder(toTabSettings.order)
            tabs[toTab] = toTabSettings.setOrder(fromTabOrder)
        }

        return setTabs(archive, tabs.toMap())
    }

    /**
     * Picks the side from tabType.isArchive; a tab type with no entry leaves the settings
     * unchanged.
     */
    fun setEnabledButtons(
        tabType: DialogsSortingTabType,
        enabledButtons: Set<FloatingActionButtonType>
    ): DialogsSortingSettings {
        val archive = tabType.isArchive
        val tabs = getTabs(archive).toMutableMap()

        tabs[tabType]?.let { tab ->
            tabs[tabType] = tab.setEnabledButtons(enabledButtons)
        }

        return setTabs(archive, tabs.toMap())
    }

    fun isSettingsEnabled(archive: Boolean): Boolean {
        return if (archive) {
            isEnabledInArchive
        } else {
            isEnabledInMain
        }
    }

    /**
     * A switched-off side reports 0 even if some of its tabs are flagged enabled. For example, a
     * switched-on side with three tabs, two of them enabled, gives 2.
     */
    fun getEnabledTabsCount(archive: Boolean): Int {
        if (!isSettingsEnabled(archive)) {
            return 0
        }

        val tabs = getTabs(archive)

        if (tabs.isEmpty()) {
            return 0
        }

        var counter = 0

        tabs.forEach { (_, tabSettings) ->
            if (tabSettings.isEnabled) {
                counter++
            }
        }

        return counter
    }

    /**
     * sortedBy is stable, so tabs with equal order keep the map's iteration order.
     */
    fun getEnabledTabs(archive: Boolean): List<DialogsSortingTabSettings> {
        return getTabs(archive = archive)
            .values
            .filter { it.isEnabled }
            .sortedBy { it.order }
    }

    /**
     * Selects tabs by their type's default flag, not by their current isEnabled value.
     */
    fun getTabsEnabledByDefault(archive: Boolean): List<DialogsSortingTabSettings> {
        return getTabs(archive = archive)
            .values
            .filter { it.tabType.isEnabledByDefault }
            .sortedBy { it.order }
    }

    fun getSortedTabs(archive: Boolean): List<DialogsSortingTabType> {
        return getTabs(archive = archive)
            .values
            .sortedBy { it.order }
            .map { it.tabType }
    }

    /**
     * Returns null when the type has no entry in its own side's map; the two callers below turn
     * that into an empty set or false.
     */
    fun getTab(tabType: DialogsSortingTabType): DialogsSortingTabSettings? {
        return getTabs(archive = tabType.isArchive)[tabType]
    }

    fun getEnabledButtons(tabType: DialogsSortingTabType): Set<FloatingActionButtonType> {
        return getTab(tabType)
            ?.enabledButtons
            ?: emptySet()
    }

    fun isTabEnabled(tabType: DialogsSortingTabType): Boolean {
        return getTab(tabType)?.isEnabled ?: false
    }

    /**
     * The archive flag, not each key's isArchive, chooses the target map. On duplicate keys,
     * entries from the argument replace the existing ones.
     */
    fun mergeTabs(
        archive: Boolean,
        map: Map<DialogsSortingTabType, DialogsSortingTabSettings>
    ): DialogsSortingSettings {
        return if (archive) {
            copy(archiveTabs = archiveTabs + map)
        } else {
            copy(mainTabs = mainTabs + map)
        }
    }

    /**
     * Replaces the whole map for one side and leaves the other side and both switches untouched.
     */
    private fun setTabs(
        archive: Boolean,
        tabs: Map<DialogsSortingTabType, DialogsSortingTabSettings>
    ): DialogsSortingSettings {
        return if (archive) {
            copy(archiveTabs = tabs)
        } else {
            copy(mainTabs = tabs)
        }
    }

    private fun getTabs(archive: Boolean): Map<DialogsSortingTabType, DialogsSortingTabSettings> {
        return if (archive) {
            archiveTabs
        } else {
            mainTabs
        }
    }
}
