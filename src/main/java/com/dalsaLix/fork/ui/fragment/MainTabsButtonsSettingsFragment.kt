/*
 * Lets the user edit the main tab bar for the current account: whether it shows, whether titles
 * are hidden, and which tabs are enabled and in what order. A local MainTabsSettings copy is
 * loaded in readSettings, is replaced by the value each edit returns, and is written back in
 * saveSettings. Drag reorders arrive through onReorder, because the fragment registers itself in
 * onViewReady. Row taps go through onTabRowClicked, which applies the required-tab and count
 * limits. Hiding the bar also turns on matching quick actions at once.
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.enums.MainTabType
import com.dalsaLix.fork.enums.SettingsTabItemType
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.mainTabsManager
import com.dalsaLix.fork.extensions.mainTabsSettings
import com.dalsaLix.fork.extensions.settingsTabManager
import com.dalsaLix.fork.extensions.settingsTabSettings
import com.dalsaLix.fork.model.settings.main_tabs.MainTabsSettings
import com.dalsaLix.fork.recycler.item.MainTabConfigItem
import com.dalsaLix.fork.recycler.item.base.DividerCellItem
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.common.ReorderDelegate
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.ui.view.SettingsTabConfigCell
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.Components.BulletinFactory

class MainTabsButtonsSettingsFragment : BaseAccountSettingsFragment(), ReorderDelegate {

    companion object {
        /**
         * The count of enabled toggleable tabs is checked against this limit, but the bulletin
         * text is formatted with this value plus 2, so it shows 5.
         */
        private const val MAX_VISIBLE_TABS = 3
    }

    /**
     * readSettings must assign this before fillItems, a click or saveSettings reads it, or the
     * lateinit access throws.
     */
    private lateinit var settings: MainTabsSettings

    override fun onViewReady() {
        listView.enableReorder(this)
    }

    override fun getActionBarTitle(): String {
        return forkString(R.string.settings_main_tabs_buttons)
    }

    override fun readSettings() {
        settings = currentAccount.mainTabsSettings()
    }

    override fun saveSettings() {
        currentAccount.mainTabsManager().setSettings(settings)
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        items.add(
            TextCheckCellItem(
                text = forkString(R.string.settings_main_tabs_show),
                isChecked = settings.isTabBarVisible,
                onClickAction = {
                    val wasVisible = settings.isTabBarVisible
                    settings = settings.setTabBarVisible(!wasVisible)

                    if (wasVisible) {
                        // Runs only when the bar goes from shown to hidden, after settings already
                        // holds the hidden state; showing the bar again changes no quick actions.
                        migrateEnabledTabsToQuickActions()
                        BulletinFactory.of(this)
                            .createSimpleBulletin(R.raw.info, forkString(R.string.main_tabs_hidden_toast))
                            .show()
                    }
                }
            )
        )

        items.add(
            TextCheckCellItem(
                text = forkString(R.string.settings_main_tabs_hide_titles),
                isChecked = settings.isTabTitlesHidden,
                onClickAction = { settings = settings.setTabTitlesHidden(!settings.isTabTitlesHidden) }
            )
        )

        items.add(DividerCellItem(false))

        items.add(HeaderCellItem(text = forkString(R.string.settings_main_tabs_buttons_header)))

        items.addAll(
            settings.getSortedTabs().map { tabType ->
                MainTabConfigItem(
                    tabType = tabType,
                    isChecked = settings.isTabEnabled(tabType),
                    onClickAction = { cell -> onTabRowClicked(tabType, cell) }
                )
            }
        )

        items.add(TextInfoPrivacyCellItem(forkString(R.string.settings_items_drag_and_drop_hint), false))
    }

    override fun onReorder(fromItem: SimpleItem, toItem: SimpleItem) {
        // A drag from or onto a row that is not a tab row, such as the header or the hint, is
        // ignored, so only two tab types are ever swapped.
        val fromTabType = (fromItem as? MainTabConfigItem)?.tabType ?: return
        val toTabType = (toItem as? MainTabConfigItem)?.tabType ?: return
        settings = settings.swapTabs(fromTabType, toTabType)
    }

    private fun onTabRowClicked(tabType: MainTabType, cell: SettingsTabConfigCell) {
        // Tabs that cannot be toggled only get an info bulletin, and their state is never changed
        // here.
        if (!tabType.canToggle) {
            BulletinFactory.of(this)
                .createSimpleBulletin(R.raw.info, forkString(R.string.main_tabs_required_tab_info))
                .show()
            return
        }

        val currentlyEnabled = settings.isTabEnabled(tabType)
        // Only enabling is limited: with 3 toggleable tabs on, turning on a fourth is refused,
        // while turning one off always goes through.
        if (!currentlyEnabled && settings.getEnabledToggleableTabsCount() >= MAX_VISIBLE_TABS) {
            BulletinFactory.of(this)
                .createSimpleBulletin(
                    R.raw.info,
                    LocaleController.formatStringInternal(R.string.main_tabs_max_count_info, MAX_VISIBLE_TABS + 2)
                )
                .show()
            return
        }

        // The check box is flipped on the cell directly and the settings copy is updated to match,
        // so the list is not rebuilt.
        cell.toggleCheckBox()
        settings = settings.toggleTabEnabled(tabType)
    }

    private fun migrateEnabledTabsToQuickActions() {
        // Tab types not listed here have no quick action and are skipped.
        val mapping = mapOf(
            MainTabType.WALLET to SettingsTabItemType.WALLET,
            MainTabType.TODO to SettingsTabItemType.TODO,
            MainTabType.AI to SettingsTabItemType.AI_CHAT,
            MainTabType.CONTACTS to SettingsTabItemType.CONTACTS,
            MainTabType.CALLS to SettingsTabItemType.CALLS
        )

        var tabSettings = currentAccount.settingsTabSettings()
        mapping.forEach { (mainTab, quickAction) ->
            if (settings.isTabEnabled(mainTab)) {
                // This only ever turns quick actions on; actions already enabled, and those whose
                // tab is off, are left as they are.
                tabSettings = tabSettings.setItemEnabled(quickAction, true)
            }
        }
        // Saved at once through the settings tab manager, apart from this fragment's saveSettings.
        currentAccount.settingsTabManager().setSettings(tabSettings)
    }
}
