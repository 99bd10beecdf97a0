/*
 * Builds a settings screen for the multi-panel feature as a list of items generated from a locally
 * held settings value. readSettings loads that value, each toggle replaces it with the result of a
 * toggle method, and saveSettings passes it to multiPanelManager. fillItems reads the value and
 * the set of expanded dialog types, so readSettings must run first.
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.enums.MultiPanelDialogType
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.mapper.mapToBase
import com.dalsaLix.fork.model.settings.multi_panel.MultiPanelSettings
import com.dalsaLix.fork.recycler.item.base.CheckBoxCellItem
import com.dalsaLix.fork.recycler.item.base.DividerCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCell2Item
import com.dalsaLix.fork.recycler.item.base.TextCheckCellItem
import com.dalsaLix.fork.recycler.item.base.TextInfoPrivacyCellItem
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.storage.data.utils.extentions.addAll
import com.dalsaLix.storage.data.utils.extentions.toggle
import org.telegram.messenger.R

class MultiPanelSettingsFragment : BaseAccountSettingsFragment() {
    /**
     * Dialog types whose button checkboxes are listed. This is screen state only and never goes
     * into settings.
     */
    private val expandedDialogTypes = mutableListOf<MultiPanelDialogType>()
    /**
     * Reading this before readSettings runs throws, because it is lateinit.
     */
    private lateinit var settings: MultiPanelSettings

    override fun getActionBarTitle(): String = forkString(R.string.settings_multi_panel_item_title)

    override fun readSettings() {
        settings = multiPanelSettings
    }

    override fun saveSettings() {
        multiPanelManager.setSettings(settings)
    }

    override fun fillItems(items: MutableList<SimpleItem>) {
        items.addAll(
            TextCheckCellItem(
                true,
                text = forkString(R.string.multi_panel_settings_enable_item_title),
                isChecked = settings.isSettingsEnabled,
            ) {
                // The list is rebuilt because enabling or disabling adds or removes every item
                // below and changes the note under the switch.
                settings = settings.toggleEnabled()
                listView.updateItems()
            },
            TextInfoPrivacyCellItem(
                if (settings.isSettingsEnabled) null else forkString(R.string.multi_panel_settings_enable_item_subtitle),
                false
            )
        )
        // When the feature is disabled, the list holds only the switch and its explanatory note.
        if (!settings.isSettingsEnabled) return
        items.addAll(
            TextCheckCellItem(
                isChecked = settings.isHideOnScrollEnabled,
                text = forkString(R.string.multi_panel_hide_on_scroll)
            ) {
                // No rebuild is needed here, since this switch does not change which items exist.
                settings = settings.toggleHideOnScrollEnabled()
            },
            DividerCellItem(false)
        )

        // Each dialog type gets one row with a selected and total count, for example 2 enabled out
        // of 5 buttons.
        MultiPanelDialogType.entries.forEach { dialogType ->
            items += TextCheckCell2Item(
                text = dialogType.mapToBase().title,
                isChecked = settings.isDialogTypeEnabled(dialogType),
                isExpanded = dialogType in expandedDialogTypes,
                selectedCount = settings.getEnabledButtonsCount(dialogType),
                totalCount = dialogType.buttons.size,
                onCheckBoxToggleAction = {
                    settings = settings.toggleDialogTypeEnabled(dialogType)
                    listView.updateItems()
                },
                onClickAction = {
                    expandedDialogTypes.toggle(dialogType)
                    listView.updateItems()
                }
            )
            // When a type is expanded, each of its buttons gets its own checkbox directly under
            // its row.
            if (dialogType in expandedDialogTypes) {
                dialogType.buttons.forEach { buttonType ->
                    items += CheckBoxCellItem(
                        text = buttonType.title,
                        isChecked = settings.isButtonEnabled(dialogType, buttonType),
                        onClickAction = {
                            settings = settings.toggleButtonEnabled(dialogType, buttonType)
                            listView.updateItems()
                        }
                    )
                }
            }
        }

        // A divider also closes the list after the last dialog type.
        items += DividerCellItem(false)
    }
}
