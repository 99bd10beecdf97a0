/*
 * Builds radio-list chooser dialogs for formatting panel types, templates panel types and message
 * quick actions. All three go through one private builder that takes each item's title from a
 * lambda.
 */
@file:JvmName("ChooserDialogsKt")

package com.dalsaLix.utils.dialogs

import android.app.Dialog
import android.content.Context
import android.widget.LinearLayout
import com.dalsaLix.fork.enums.FormattingPanelType
import com.dalsaLix.fork.enums.MessageQuickAction
import com.dalsaLix.fork.enums.TemplatesPanelType
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.RadioColorCell

/**
 * A list of radio rows, one per item, with the current one checked; a tap selects the item and
 * closes the dialog.
 */
private fun <T> createRadioChooserDialog(
    context: Context,
    resourcesProvider: Theme.ResourcesProvider?,
    title: CharSequence?,
    items: List<T>,
    currentItem: T,
    titleOf: (T) -> CharSequence,
    onItemSelected: (T) -> Unit,
): Dialog {
    val builder = AlertDialog.Builder(context, resourcesProvider)
    title?.let { builder.setTitle(it) }
    // Rows are added in the order of items, so that order is the display order.
    val layout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    items.forEach { item ->
        val cell = RadioColorCell(context)
        cell.setCheckColor(
            Theme.getColor(Theme.key_radioBackground, resourcesProvider),
            Theme.getColor(Theme.key_dialogRadioBackgroundChecked, resourcesProvider),
        )
        // A row is checked by equality with currentItem; if currentItem is not among items, no row
        // is checked.
        cell.setTextAndValue(titleOf(item), item == currentItem)
        cell.setOnClickListener {
            // The callback runs first, and the dialog is dismissed after it returns.
            onItemSelected(item)
            builder.dismissRunnable.run()
        }
        layout.addView(cell)
    }
    builder.setView(layout)
    return builder.create()
}

/**
 * Takes currentItem before items, the reverse of the builder's order, and shows no title.
 */
fun createFormattingPanelTypeChooserDialog(
    _context: Context,
    resourcesProvider: Theme.ResourcesProvider?,
    currentItem: FormattingPanelType,
    items: List<FormattingPanelType>,
    onItemSelectedCallback: (FormattingPanelType) -> Unit,
): Dialog = createRadioChooserDialog(_context, resourcesProvider, null, items, currentItem, { it.title }, onItemSelectedCallback)

/**
 * Offers every TemplatesPanelType entry, with no title and no resources provider.
 */
fun Context.createTemplatesPanelTypeChooserDialog(
    selectedType: TemplatesPanelType,
    onTypeClick: (TemplatesPanelType) -> Unit,
): Dialog = createRadioChooserDialog(this, null, null, TemplatesPanelType.entries, selectedType, { it.title }, onTypeClick)

/**
 * Offers only the given actions; selectedAction is checked only if it is among them.
 */
fun Context.createQuickActionChooserDialog(
    actions: List<MessageQuickAction>,
    selectedAction: MessageQuickAction,
    onActionClick: (MessageQuickAction) -> Unit,
): Dialog = createRadioChooserDialog(this, null, null, actions, selectedAction, { it.title }, onActionClick)
