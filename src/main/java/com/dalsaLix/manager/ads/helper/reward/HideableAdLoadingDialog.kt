/*
 * Holds at most one spinner dialog at a time: show builds and remembers it, hide dismisses and
 * forgets it, and a user cancel clears the reference, raises isHiddenByUser and then runs the
 * optional callback.
 */
package com.dalsaLix.manager.ads.helper.reward

import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.LaunchActivity

/**
 * Spinner dialog shown while an ad loads. The user can dismiss it by touch;
 * [isHiddenByUser] then stays set until [reset].
 */
internal class HideableAdLoadingDialog {

    private var dialog: AlertDialog? = null

    var isHiddenByUser: Boolean = false
        private set

    fun reset() {
        isHiddenByUser = false
    }

    fun show(activity: LaunchActivity) {
        show(activity, null)
    }

    fun show(
        activity: LaunchActivity,
        onCancelled: (() -> Unit)? = null,
    ) {
        // While a dialog is visible a second show does nothing, so the callback given first stays
        // attached.
        if (dialog?.isShowing == true) return

        hide()

        val dialog = AlertDialog(activity, 3)
        dialog.setCancelDialog(false)
        dialog.setForkDismissOnTouch(true)
        dialog.setOnCancelListener {
            isHiddenByUser = true
            this.dialog = null
            onCancelled?.invoke()
        }

        this.dialog = dialog
        dialog.show()
        dialog.setCancelable(true)
    }

    fun hide() {
        val current = dialog ?: return
        // Clearing the field before dismissing makes a repeat hide return early; runCatching
        // swallows any dismiss failure.
        dialog = null
        runCatching {
            if (current.isShowing) {
                current.dismiss()
            }
        }
    }
}
