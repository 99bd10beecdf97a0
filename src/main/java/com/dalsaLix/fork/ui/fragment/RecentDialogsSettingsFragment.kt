/*
 * Builds a per-account settings screen for recent chats as a flat list of rows, generated from the
 * current settings value and two local expansion flags. readSettings loads the account's settings
 * into a field. fillItems turns that field into a master switch, a hint, an archive option and two
 * collapsible checkbox groups, and saveSettings hands the field to recentDialogsManager. Each row
 * callback replaces the field with the value returned by a toggle call, and most callbacks then
 * ask the list to update.
 */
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
     * lateinit, so readSettings must run before fillItems or saveSettings reads this field,
     * otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var settings: RecentDialogsSettings
    /**
     * Expansion state lives only in the fragment and is never written into settings, so
     * saveSettings does not store it.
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
        // Edits made by the row callbacks reach the manager only when this runs.
        recentDialogsManager.setSettings(settings)
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        items.addAll(
            TextCheckCellItem(
                text = forkString(R.string.settings_interface_recent_chats),
                isChecked = settings.isSettingsEnabled,
                onClickAction = Callback1 {
                    // The returned settings value becomes the current one. The update is needed
                    // because the hint text and every row below the switch depend on
                    // isSettingsEnabled.
                    settings = settings.toggleSettingsEnabled()
                    listView.updateItems()
                },
            ),
            TextInfoPrivacyCellItem(
                text = if (settings.isSettingsEnabled) {
                    // A null hint text means no hint is shown while the feature is on; the
                    // explanation appears only when it is off.
                    null
                } else {
                    forkString(R.string.recent_chats_hint)
                },
                false,
            ),
        )
        // When the feature is disabled the list ends after the switch and hint, so none of the
        // nested options can be reached.
        if (settings.isSettingsEnabled) {
            items.addAll(
                TextCheckCellItem(
                    text = forkString(R.string.swipe_to_next_unread_dialog_consider_archive),
                    isChecked = settings.shouldSaveArchivedDialogs,
                    onClickAction = Callback1 {
                        settings = settings.toggleShouldSaveArchivedDialogs()
                    },
                ),
                TextCheckCell2Item(
                    text = forkString(R.string.swipe_to_next_unread_dialog_types),
                    isChecked = settings.isAnyDialogTypeEnabled(),
                    isExpanded = isDialogTypesExpanded,
                    selectedCount = settings.getEnabledDialogTypesCount(),
                    totalCount = settings.getTotalDialogTypesCount(),
                    onCheckBoxToggleAction = Callback1 {
                        // The header checkbox flips all dialog types at once and changes the
                        // selected count shown on the header.
                        settings = settings.toggleAllDialogTypesEnabled()
                        listView.updateItems()
                    },
                    onClickAction = Callback1 {
                        // Tapping the row itself only opens or closes the group and leaves the
                        // settings unchanged.
                        isDialogTypesExpanded = !isDialogTypesExpanded
                        listView.updateItems()
                    },
                ),
            )
            if (isDialogTypesExpanded) {
                // Adds one checkbox per RecentDialogType entry, in declaration order, so a new
                // enum entry gets a row here with no other change.
                items.addAll(
                    RecentDialogType.entries.map { type ->
                        CheckBoxCellItem(
                            text = type.title,
                            isChecked = settings.isDialogTypeEnabled(type),
                            onClickAction = Callback1 {
                                settings = settings.toggleDialogTypeEnabled(type)
                                listView.updateItems()
                            },
                        )
                    },
                )
            }
            // The divider separates the dialog-type group from the badge group.
            items.addAll(
                DividerCellItem(false),
                TextCheckCell2Item(
                    text = forkString(R.string.recent_chats_counters_and_reactions),
                    isChecked = settings.isAnyBadgeEnabled(),
                    isExpanded = isBadgesExpanded,
                    selectedCount = settings.getEnabledBadgesCount(),
                    totalCount = settings.getTotalBadgesCount(),
                    onCheckBoxToggleAction = Callback1 {
                        settings = settings.toggleAllBadgesEnabled()
                        listView.updateItems()
                    },
                    onClickAction = Callback1 {
                        isBadgesExpanded = !isBadgesExpanded
                        listView.updateItems()
                    },
                ),
            )
            if (isBadgesExpanded) {
                // Mirrors the dialog-type group for RecentDialogsBadgeType entries, with the same
                // toggle-then-update pattern per row.
                items.addAll(
                    RecentDialogsBadgeType.entries.map { type ->
                        CheckBoxCellItem(
                            text = type.title,
                            isChecked = settings.isBadgeEnabled(type),
                            onClickAction = Callback1 {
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
