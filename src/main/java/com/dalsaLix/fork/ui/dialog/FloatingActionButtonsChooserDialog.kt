package com.dalsaLix.fork.ui.dialog

import android.content.Context
import android.widget.LinearLayout
import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.fork.utils.Callbacks
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.Cells.CheckBoxCell
import org.telegram.ui.Cells.TextCell
import org.telegram.ui.Components.LayoutHelper

/**
 * Picks the buttons of the chat list's floating button menu: one checkbox per button, and Save
 * hands the checked set on.
 */
class FloatingActionButtonsChooserDialog(
    context: Context,
    enabledButtons: Set<FloatingActionButtonType>,
    private val onSaveListener: Callbacks.Callback1<Set<FloatingActionButtonType>>
) : BottomSheet(context, false) {

    private val selected = enabledButtons.toMutableSet()

    init {
        val content = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        FloatingActionButtonType.getSettingsDialogButtons().forEach { type ->
            content.addView(CheckBoxCell(context, 1).apply {
                setText(type.title, "", type in selected, true)
                setOnClickListener {
                    if (!selected.remove(type)) selected += type
                    setChecked(type in selected, true)
                }
            }, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50))
        }
        content.addView(TextCell(context).apply {
            setText(telegramString(R.string.Save), false)
            setOnClickListener {
                onSaveListener.invoke(selected.toSet())
                dismiss()
            }
        }, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50))
        setTitle(forkString(R.string.create_folder_change_fab_section_title), true)
        setCustomView(content)
    }
}
