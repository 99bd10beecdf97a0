package com.dalsaLix.utils.dialogs

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.model.dialog.EditTextDialogModel
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme

/**
 * The app's confirmation and input dialogs, built on the messenger's AlertDialog. A button whose
 * text the model leaves null is not added.
 */
object DialogUtils {

    /** A title, a message and two buttons; onSuccess runs on the positive one. */
    @JvmStatic
    @JvmOverloads
    fun createDialog(
        context: Context,
        model: DialogModel,
        onSuccess: Callbacks.Callback = Callbacks.Callback {},
        onNegative: Callbacks.Callback? = null,
    ): AlertDialog = AlertDialog.Builder(context).apply {
        model.title?.let { setTitle(it) }
        model.message?.let { setMessage(it) }
        model.positiveButtonText?.let { setPositiveButton(it) { _, _ -> onSuccess.invoke() } }
        model.negativeButtonText?.let { setNegativeButton(it) { _, _ -> onNegative?.invoke() } }
    }.create()

    /** Like createDialog, with a check box under the message whose state onPositive receives. */
    @JvmStatic
    fun createCheckBoxAlert(
        context: Context,
        dialogModel: DialogModel,
        checkboxText: String,
        onPositive: Callbacks.Callback1<Boolean>,
        onNegative: Callbacks.Callback? = null,
    ): AlertDialog {
        val checkBox = CheckBox(context).apply {
            text = checkboxText
            setTextColor(Theme.key_dialogTextBlack.toThemedColor())
        }
        val container = LinearLayout(context).apply {
            setPadding(dpToPx(20), dpToPx(8), dpToPx(20), 0)
            addView(checkBox)
        }
        return AlertDialog.Builder(context).apply {
            dialogModel.title?.let { setTitle(it) }
            dialogModel.message?.let { setMessage(it) }
            setView(container)
            dialogModel.positiveButtonText?.let { setPositiveButton(it) { _, _ -> onPositive.invoke(checkBox.isChecked) } }
            dialogModel.negativeButtonText?.let { setNegativeButton(it) { _, _ -> onNegative?.invoke() } }
        }.create()
    }

    /** A one-line input; onPositive receives its text. */
    @JvmStatic
    fun createEditTextAlert(
        fragment: BaseFragment,
        model: EditTextDialogModel,
        onPositive: Callbacks.Callback1<String?>,
    ): AlertDialog {
        val context = fragment.parentActivity
        val editText = EditText(context).apply {
            hint = model.hint
            isSingleLine = true
            setTextColor(Theme.key_dialogTextBlack.toThemedColor())
        }
        val container = LinearLayout(context).apply {
            setPadding(dpToPx(24), dpToPx(8), dpToPx(24), 0)
            addView(editText, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        return AlertDialog.Builder(context).apply {
            model.title?.let { setTitle(it) }
            setView(container)
            model.positiveButtonText?.let { setPositiveButton(it) { _, _ -> onPositive.invoke(editText.text?.toString()) } }
            model.cancelButtonText?.let { setNegativeButton(it, null) }
        }.create()
    }
}

/** Shows text in a dialog with an OK button. */
fun BaseFragment.showInfoDialog(text: CharSequence) {
    val context = parentActivity ?: return
    showDialog(
        AlertDialog.Builder(context)
            .setMessage(text)
            .setPositiveButton(context.getString(android.R.string.ok), null)
            .create()
    )
}

/** Moves the dialog's window to the bottom of the screen. */
fun Dialog.setBottomGravity() {
    window?.setGravity(Gravity.BOTTOM)
}
