package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.model.settings.dialogs_sorting.DialogsSortingSettings
import com.dalsaLix.fork.recycler.item.DialogsSortingTabItem
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.ui.dialog.FloatingActionButtonsChooserDialog
import org.telegram.messenger.R

/**
 * The chat list's sorting tabs, for the main list and for the archive: sorting on or off, each tab
 * on or off, and the floating buttons that a tab shows.
 */
class DialogsSortingSettingsFragment : BaseAccountSettingsFragment() {

    private lateinit var settings: DialogsSortingSettings

    override fun getActionBarTitle() = forkString(R.string.sorting_by_default_alert_title)

    override fun readSettings() {
        settings = forkController.dialogsSortingManager.settings
    }

    override fun saveSettings() {
        forkController.dialogsSortingManager.setSettings(settings)
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        for (archive in listOf(false, true)) {
            items += HeaderCellItem(forkString(if (archive) R.string.folder_fab_settings_fab_archive else R.string.main_list))
            items += TextCheckCellItem(
                text = forkString(R.string.dialogs_sorting_settings_enable),
                isChecked = settings.isSettingsEnabled(archive),
                onClickAction = {
                    settings = settings.toggleSettingsEnabled(archive)
                    listView.updateItems()
                },
            )
            if (!settings.isSettingsEnabled(archive)) continue
            items += settings.getSortedTabs(archive).map { tab ->
                DialogsSortingTabItem(
                    tab = tab,
                    isEnabled = settings.isTabEnabled(tab),
                    buttons = settings.getEnabledButtons(tab),
                    onButtonsClickAction = {
                        showDialog(FloatingActionButtonsChooserDialog(context, settings.getEnabledButtons(tab)) {
                            settings = settings.setEnabledButtons(tab, it)
                            listView.updateItems()
                        })
                    },
                    onClickAction = { cell -> settings = settings.setTabEnabled(tab, cell.isChecked()) },
                )
            }
        }
    }
}
