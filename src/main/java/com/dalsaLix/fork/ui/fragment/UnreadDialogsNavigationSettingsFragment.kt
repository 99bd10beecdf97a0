package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.enums.UnreadDialogType
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.model.settings.unread_dialogs_navigation.UnreadDialogsNavigationSettings
import com.dalsaLix.fork.recycler.item.base.CheckBoxCellItem
import com.dalsaLix.fork.recycler.item.base.DividerCellItem
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks.Callback1
import org.telegram.messenger.R

/**
 * Swiping to the next unread chat: on or off, whether the archive counts, and which kinds of
 * chats it visits.
 */
class UnreadDialogsNavigationSettingsFragment : BaseAccountSettingsFragment() {

    private lateinit var settings: UnreadDialogsNavigationSettings

    override fun getActionBarTitle(): String = forkString(R.string.settings_interface_swipe_to_next_unread_dialog)

    override fun readSettings() {
        settings = unreadDialogsNavigationSettings
    }

    override fun saveSettings() {
        unreadDialogsNavigationManager.setSettings(settings)
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        items += TextCheckCellItem(
            isFeatureToggle = true,
            text = forkString(R.string.settings_interface_swipe_to_next_unread_dialog),
            isChecked = settings.isSettingsEnabled,
            onClickAction = Callback1 {
                settings = settings.toggleSettingsEnabled()
                listView.updateItems()
            },
        )
        if (!settings.isSettingsEnabled) return

        items += DividerCellItem()
        items += TextCheckCellItem(
            text = forkString(R.string.swipe_to_next_unread_dialog_consider_archive),
            isChecked = settings.shouldNavigateToArchive,
            onClickAction = Callback1 { settings = settings.toggleNavigateToArchive() },
        )
        items += DividerCellItem()
        items += HeaderCellItem(forkString(R.string.swipe_to_next_unread_dialog_types))
        UnreadDialogType.entries.forEach { type ->
            items += CheckBoxCellItem(
                text = type.title,
                isChecked = settings.isDialogTypeEnabled(type),
                onClickAction = Callback1 { settings = settings.toggleDialogTypeEnabled(type) },
            )
        }
    }
}
