/*
 * Builds the AI settings page as a list with two toggle rows, each of which can expand into one
 * checkbox per AiDialogType. The enabled flags live in AiChatHelper, while the selected types live
 * in a working copy of OtherSettings that is replaced on every edit. After each change the flag is
 * read back from AiChatHelper into the copy, and listView.updateItems() rebuilds every row through
 * fillItems. saveSettings hands the copy to otherManager.
 */
package com.dalsaLix.fork.ui.fragment

import com.dalsaLix.fork.enums.AiDialogType
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.model.settings.OtherSettings
import com.dalsaLix.fork.recycler.item.base.CheckBoxCellItem
import com.dalsaLix.fork.recycler.item.base.HeaderCellItem
import com.dalsaLix.fork.recycler.item.base.TextCheckCell2Item
import com.dalsaLix.fork.recycler.item.common.SimpleItem
import com.dalsaLix.utils.helper.AiChatHelper
import org.telegram.messenger.R

class AiSettingsFragment : BaseAccountSettingsFragment() {

    /**
     * Expansion state lives only in this fragment instance and is never written to settings.
     */
    private var isSummaryTypesExpanded = false
    private var isAiChatButtonTypesExpanded = false

    /**
     * Working copy taken from otherSettings in readSettings and replaced, never mutated, by each
     * edit.
     */
    private lateinit var settings: OtherSettings

    override fun getActionBarTitle() = forkString(R.string.common_ime_ai)

    override fun readSettings() {
        settings = otherSettings
    }

    override fun saveSettings() {
        // Both enabled flags are taken from AiChatHelper at save time, so the stored copy carries
        // the helper's current values.
        otherManager.setSettings(
            settings
                .setSummarizeUnreadButtonEnabled(AiChatHelper.isSummarizeUnreadButtonEnabled())
                .setAiChatButtonEnabled(AiChatHelper.isAiChatButtonEnabled())
        )
    }

    /**
     * Runs again on every updateItems call, so checked states and counts always come from the
     * latest copy, for example 2 selected out of every AiDialogType entry.
     */
    override fun fillItems(items: MutableList<SimpleItem>) {
        HeaderCellItem(forkString(R.string.ai_settings_display_header)).let(items::add)

        // Summary FAB
        TextCheckCell2Item(
            text = forkString(R.string.ai_settings_summary_fab),
            isChecked = AiChatHelper.isSummarizeUnreadButtonEnabled(),
            isExpanded = isSummaryTypesExpanded,
            selectedCount = settings.aiSummaryDialogTypes.size,
            totalCount = AiDialogType.entries.size,
            onCheckBoxToggleAction = {
                AiChatHelper.toggleSummaryButtonEnabled()
                settings = settings
                    .setSummarizeUnreadButtonEnabled(AiChatHelper.isSummarizeUnreadButtonEnabled())
                    .setAiSummaryDialogTypes(getDialogTypesFor(AiChatHelper.isSummarizeUnreadButtonEnabled()))
                listView.updateItems()
            },
            onClickAction = {
                isSummaryTypesExpanded = !isSummaryTypesExpanded
                listView.updateItems()
            },
        ).let(items::add)

        // When expanded, one checkbox per AiDialogType is appended right after its row, in enum
        // order.
        if (isSummaryTypesExpanded) {
            AiDialogType.entries.mapTo(items) {
                CheckBoxCellItem(
                    text = it.title,
                    isChecked = settings.aiSummaryDialogTypes.contains(it),
                    onClickAction = { _ ->
                        settings = settings.toggleAiSummaryDialogType(it)
                        AiChatHelper.updateSummaryButtonEnabled(settings.aiSummaryDialogTypes.isNotEmpty())
                        settings = settings.setSummarizeUnreadButtonEnabled(AiChatHelper.isSummarizeUnreadButtonEnabled())
                        listView.updateItems()
                    },
                )
            }
        }

        // AI chat input button
        TextCheckCell2Item(
            text = forkString(R.string.ai_settings_ai_input_button),
            isChecked = AiChatHelper.isAiChatButtonEnabled(),
            isExpanded = isAiChatButtonTypesExpanded,
            selectedCount = settings.aiChatButtonDialogTypes.size,
            totalCount = AiDialogType.entries.size,
            onCheckBoxToggleAction = {
                AiChatHelper.toggleAiChatButtonEnabled()
                settings = settings
                    .setAiChatButtonEnabled(AiChatHelper.isAiChatButtonEnabled())
                    .setAiChatButtonDialogTypes(getDialogTypesFor(AiChatHelper.isAiChatButtonEnabled()))
                listView.updateItems()
            },
            onClickAction = {
                isAiChatButtonTypesExpanded = !isAiChatButtonTypesExpanded
                listView.updateItems()
            },
        ).let(items::add)

        // Same scheme as the summary types, applied to the chat input button and
        // aiChatButtonDialogTypes.
        if (isAiChatButtonTypesExpanded) {
            AiDialogType.entries.mapTo(items) {
                CheckBoxCellItem(
                    text = it.title,
                    isChecked = settings.aiChatButtonDialogTypes.contains(it),
                    onClickAction = { _ ->
                        settings = settings.toggleAiChatButtonDialogType(it)
                        AiChatHelper.updateAiChatButtonEnabled(settings.aiChatButtonDialogTypes.isNotEmpty())
                        settings = settings.setAiChatButtonEnabled(AiChatHelper.isAiChatButtonEnabled())
                        listView.updateItems()
                    },
                )
            }
        }
    }

    /**
     * Keeps the selection in line with the switch: true selects every AiDialogType and false gives
     * an empty set, so turning a button off clears its types.
     */
    private fun getDialogTypesFor(isEnabled: Boolean): Set<AiDialogType> {
        val newValue = if (isEnabled) AiDialogType.entries.toSet() else setOf()
        return newValue
    }
}
