package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.enums.RecentDialogType
import com.dalsaLix.fork.enums.RecentDialogsBadgeType
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.model.settings.recent_dialogs.RecentDialogsSettings
import com.dalsaLix.fork.recycler.item.base.CheckBoxCellItem
import com.dalsaLix.fork.recycler.item.base.DividerCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCell2Item
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.storage.data.utils.extentions.addAll
import org.telegram.messenger.R

class RecentDialogsSettingsFragment : BaseAccountSettingsFragment() {
    /**
     * Assigned only in readSettings, so fillItems and the click handlers must not run before it.
     * Each toggle returns a new value that is reassigned here, and nothing is saved until
     * saveSettings.
     */
    private lateinit var settings: RecentDialogsSettings
    /**
     * Expansion state lives only in this fragment and is never written to settings, so it survives
     * list rebuilds but not a new fragment.
     */
    private var isDialogTypesExpanded = false
    private var isBadgesExpanded = false

    override fun getActionBarTitle(): String {
        return forkString(R.string.settings_interface_recent_chats)
    }

    override fun readSettings() {
        settings = recentDialogsSettings
    }

    override fun saveSettings() {
        recentDialogsManager.setSettings(settings)
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        items.addAll(
            TextCheckCellItem(
                isTextAndValueLayout = true,
                text = forkString(R.string.settings_interface_recent_chats),
                isChecked = settings.isSettingsEnabled,
                onItemClick = Callback1 {
                    // Rebuild so the hint row and every dependent row reflect the new state.
                    settings = settings.toggleSettingsEnabled()
                    listView.updateItems()
                },
            ),
            TextInfoPrivacyCellItem(
                text = if (settings.isSettingsEnabled) {
                    null
                } else {
                    forkString(R.string.recent_chats_hint)
                },
                false,
            ),
        )
        // The rows below exist only while the feature is on, so turning it off or on must rebuild
        // the list to hide or show them.
        if (settings.isSettingsEnabled) {
            items.addAll(
                TextCheckCellItem(
                    text = forkString(R.string.swipe_to_next_unread_dialog_consider_archive),
                    isChecked = settings.shouldSaveArchivedDialogs,
                    onItemClick = Callback1 {
                        settings = settings.toggleShouldSaveArchivedDialogs()
                    },
                ),
                TextCheckCell2Item(
                    titleText = forkString(R.string.swipe_to_next_unread_dialog_types),
                    isSettingsEnabled = settings.isAnyDialogTypeEnabled,
                    isExpanded = isDialogTypesExpanded,
                    enabledValuesCount = settings.enabledDialogTypesCount,
                    totalValuesCount = settings.totalDialogTypesCount,
                    onToggleClicked = Callback1 {
                        // Switches every dialog type at once, then rebuilds so the count and each
                        // checkbox match.
                        settings = settings.toggleAllDialogTypesEnabled()
                        listView.updateItems()
                    },
                    onItemClicked = Callback1 {
                        isDialogTypesExpanded = !isDialogTypesExpanded
                        listView.updateItems()
                    },
                ),
            )
            // One checkbox per RecentDialogType entry, in declaration order.
            if (isDialogTypesExpanded) {
                items.addAll(
                    RecentDialogType.entries.map { type ->
                        CheckBoxCellItem(
                            text = type.title,
                            isChecked = settings.isDialogTypeEnabled(type),
                            onItemClick = Callback1 {
                                // Rebuild so the header's enabled count and its on/off state
                                // follow this single change.
                                settings = settings.toggleDialogTypeEnabled(type)
                                listView.updateItems()
                            },
                        )
                    },
                )
            }
            items.addAll(
                DividerCellItem(false),
                TextCheckCell2Item(
                    titleText = forkString(R.string.recent_chats_counters_and_reactions),
                    isSettingsEnabled = settings.isAnyBadgeEnabled,
                    isExpanded = isBadgesExpanded,
                    enabledValuesCount = settings.enabledBadgesCount,
                    totalValuesCount = settings.totalBadgesCount,
                    onToggleClicked = Callback1 {
                        settings = settings.toggleAllBadgesEnabled()
                        listView.updateItems()
                    },
                    onItemClicked = Callback1 {
                        isBadgesExpanded = !isBadgesExpanded
                        listView.updateItems()
                    },
                ),
            )
            // One checkbox per RecentDialogsBadgeType entry, in declaration order.
            if (isBadgesExpanded) {
                items.addAll(
                    RecentDialogsBadgeType.entries.map { type ->
                        CheckBoxCellItem(
                            text = type.title,
                            isChecked = settings.isBadgeEnabled(type),
                            onItemClick = Callback1 {
                                settings = settings.toggleBadgeEnabled(type)
                                listView.updateItems()
                            },
                        )
                    },
                )
            }
        }
    }
}
