package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.enums.MessageGestureType
import com.dalsaLix.fork.enums.MessageQuickAction
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.model.settings.quick_actions.QuickActionsSettings
import com.dalsaLix.fork.recycler.item.MessageOwnerChooserItem
import com.dalsaLix.fork.recycler.item.base.NotificationsCheckCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.utils.dialogs.createQuickActionChooserDialog
import org.telegram.messenger.R

/**
 * The quick actions of the gestures on messages, for one's own messages or for others' as the
 * chooser picks: each gesture on or off, and the action that it runs.
 */
class QuickActionsSettingsFragment(private var isOwnSelected: Boolean = true) : BaseAccountSettingsFragment() {

    private lateinit var settings: QuickActionsSettings

    override fun getActionBarTitle() = forkString(R.string.settings_quick_actions_title)

    override fun readSettings() {
        settings = forkController.quickActionsManager.settings
    }

    override fun saveSettings() {
        forkController.quickActionsManager.setSettings(settings)
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        items += MessageOwnerChooserItem(isOwnSelected) {
            isOwnSelected = it
            listView.updateItemsWithTabTransition()
        }
        val own = isOwnSelected
        items += MessageGestureType.entries.map { gesture ->
            NotificationsCheckCellItem(
                text = gesture.title,
                value = settings.getValueTitle(gesture, own),
                isChecked = settings.isEnabled(gesture, own),
                onCheckBoxToggleAction = {
                    settings = settings.toggleEnabled(gesture, own)
                    listView.updateItems()
                },
                onClickAction = {
                    showDialog(context.createQuickActionChooserDialog(
                        MessageQuickAction.entries.filter { it.isAvailableFor(own) },
                        settings.getAction(gesture, own),
                    ) { action ->
                        settings = settings.setAction(gesture, own, action).setEnabled(gesture, own, true)
                        listView.updateItems()
                    })
                },
            )
        }
    }
}
