package com.dalsaLix.utils.dialogs

import android.content.DialogInterface
import android.widget.TextView
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.Theme

fun AlertDialog.makeRedPositiveButton() {
    setButtonColor(DialogInterface.BUTTON_POSITIVE, Theme.key_text_RedRegular)
}

fun AlertDialog.makeRedNegativeButton() {
    setButtonColor(DialogInterface.BUTTON_NEGATIVE, Theme.key_text_RedRegular)
}

/**
 * Leaves the dialog unchanged when the button is absent or not a TextView; the key resolves
 * against the current theme.
 */
fun AlertDialog.setButtonColor(buttonId: Int, colorKey: Int) {
    (getButton(buttonId) as? TextView)?.setTextColor(Theme.getColor(colorKey))
}
