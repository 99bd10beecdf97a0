/*
 * Shows the settings page for the all-chats tab, built around a master toggle. While that toggle
 * is off, the page shows only a hint. While it is on, the page adds an icon-instead-of-text toggle
 * and a floating action button chooser. Every edit replaces the settings copy, and the base class
 * saves it through allDialogsTabManager.
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.model.settings.all_dialogs_tab.AllDialogsTabSettings
import com.dalsaLix.fork.recycler.item.FloatingActionButtonsItem
import com.dalsaLix.fork.recycler.item.base.DividerCellItem
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.ui.dialog.FloatingActionButtonsChooserDialog
import org.telegram.messenger.R

class AllDialogsTabSettingsFragment : BaseAccountSettingsFragment() {

    private lateinit var settings: AllDialogsTabSettings

    override fun getActionBarTitle() =
        forkString(R.string.folder_tabs_all_chats_tab_settings_item_title)

    override fun readSettings() {
        settings = allDialogsTabSettings
    }

    override fun saveSettings() {
        allDialogsTabManager.setSettings(settings)
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        // Rebuilding the list after the toggle makes the dependent rows appear or vanish at once.
        items += TextCheckCellItem(
            isFeatureToggle = true,
            text = forkString(R.string.all_chats_tab_settings_enable_item_title),
            isChecked = settings.isSettingsEnabled,
            onClickAction = {
                settings = settings.toggleSettingsEnabled()

                listView.updateItems()
            },
        )
        // Hint text is passed only while the feature is off; when it is on the cell gets null.
        TextInfoPrivacyCellItem(
            if (settings.isSettingsEnabled) null else forkString(R.string.all_chats_tab_settings_enable_item_hint),
            false,
        ).let(items::add)

        // Early return leaves every row below out of the list while the feature is disabled.
        if (!settings.isSettingsEnabled) return

        items += HeaderCellItem(
            text = forkString(R.string.all_chats_tab_settings_icon_instead_text_header),
        )
        // This toggle changes only the copy and rebuilds no rows, since no other row depends on
        // it.
        TextCheckCellItem(
            text = forkString(R.string.all_chats_tab_settings_icon_instead_text_item_title),
            isChecked = settings.isIconEnabled,
            onClickAction = { settings = settings.toggleIconEnabled() },
        ).let(items::add)

        DividerCellItem(false).let(items::add)
        // The chooser starts from the current enabled buttons; on save the copy takes the returned
        // buttons and the list is rebuilt so this row shows them.
        FloatingActionButtonsItem(
            buttons = settings.enabledButtons,
            onClickAction = {
                FloatingActionButtonsChooserDialog(
                    context = context,
                    enabledButtons = settings.enabledButtons,
                    onSaveListener = {
                        settings = settings.setEnabledButtons(it)
                        listView.updateItems()
                    }
                ).let { dialog -> showDialog(dialog) }
            }
        ).let(items::add)
        items += TextInfoPrivacyCellItem(
            forkString(R.string.create_folder_change_fab_section_description),
            false,
        )
    }
}
