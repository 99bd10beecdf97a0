/*
 * Extension helpers for Telegram dialog UI. They recolour AlertDialog buttons with theme colours
 * and build an animated bottom sheet from an AnimatedSpannableDialogModel. Both red-button helpers
 * go through setButtonColor, which resolves the colour key with Theme.getColor. The sheet function
 * builds one vertical LinearLayout, sets it as the sheet's custom view and shows the sheet with
 * showDialog.
 */
package com.dalsaLix.utils.dialogs

import android.content.DialogInterface
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.model.dialog.AnimatedSpannableDialogModel
import org.telegram.ui.ActionBar.AlertDialog
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.BottomSheet
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.RLottieImageView

fun AlertDialog.makeRedPositiveButton() {
    setButtonColor(DialogInterface.BUTTON_POSITIVE, Theme.key_text_RedRegular)
}

fun AlertDialog.makeRedNegativeButton() {
    setButtonColor(DialogInterface.BUTTON_NEGATIVE, Theme.key_text_RedRegular)
}

/**
 * The safe cast makes this a no-op when getButton returns null or a view that is not a TextView.
 */
fun AlertDialog.setButtonColor(buttonId: Int, colorKey: Int) {
    (getButton(buttonId) as? TextView)?.setTextColor(Theme.getColor(colorKey))
}

/**
 * A bottom sheet with the model's looping animation, title, description and action button (and a
 * negative button when the model names one). Either button closes the sheet; the action button
 * first runs onActionButtonClicked.
 */
fun BaseFragment.showBottomSheetDialogWithAnimation(
    model: AnimatedSpannableDialogModel,
    onActionButtonClicked: () -> Unit,
) {
    // Without an attached activity there is no context for building views, so nothing is shown.
    val context = parentActivity ?: return
    val sheet = BottomSheet(context, false, resourceProvider)
    // This local builder is shared by both buttons. Each click runs its callback before
    // dismissing, so the callback runs while the sheet is still open.
    fun button(text: CharSequence, colorKey: Int, onClick: () -> Unit) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        textSize = 15f
        setTextColor(colorKey.toThemedColor())
        setPadding(0, dpToPx(12), 0, dpToPx(12))
        setOnClickListener { onClick(); sheet.dismiss() }
    }
    val content = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(dpToPx(21), dpToPx(16), dpToPx(21), dpToPx(8))
        // The animation is loaded at 120 by 120 to match the layout size, and auto-repeat keeps it
        // looping while the sheet is visible.
        addView(RLottieImageView(context).apply {
            setAutoRepeat(true)
            setAnimation(model.animatedIcon, 120, 120)
            playAnimation()
        }, LayoutHelper.createLinear(120, 120, Gravity.CENTER_HORIZONTAL))
        addView(TextView(context).apply {
            text = model.title
            textSize = 20f
            gravity = Gravity.CENTER
            setTextColor(Theme.key_windowBackgroundWhiteBlackText.toThemedColor())
        })
        addView(TextView(context).apply {
            text = model.description
            textSize = 14f
            gravity = Gravity.CENTER
            // LinkMovementMethod lets clickable spans in the spannable description respond to
            // taps.
            movementMethod = LinkMovementMethod.getInstance()
            setTextColor(model.descriptionTextColor)
            setPadding(0, dpToPx(8), 0, dpToPx(8))
        })
        addView(button(model.buttonText, Theme.key_featuredStickers_addButton, onActionButtonClicked))
        // The empty callback means this button only dismisses the sheet.
        model.negativeButtonText?.let { addView(button(it, Theme.key_windowBackgroundWhiteGrayText) {}) }
    }
    sheet.setCustomView(content)
    showDialog(sheet)
}
