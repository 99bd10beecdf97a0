/*
 * A bar for a dialog with an uppercase positive button on the right and a negative button on the
 * left. Each button first dismisses the given dialog and then runs its optional action. The labels
 * default to the OK and Cancel strings, and the negative label can be shown in red.
 */
package com.dalsaLix.fork.ui.view

import android.annotation.SuppressLint
import android.app.Dialog
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.utils.extentions.common.setHorizontalPadding
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper

/**
 * The dialog supplies both the context and the dismiss target, so there is no plain Context
 * constructor.
 */
@SuppressLint("ViewConstructor")
class BottomSheetButtonsContainer(
    private val dialog: Dialog,
    private val positiveButtonText: String = telegramString(R.string.OK),
    private val positiveClickAction: (() -> Unit)? = null,

    private val negativeButtonText: String = telegramString(R.string.Cancel),
    private val negativeClickAction: (() -> Unit)? = null,
    private val isRedNegativeText: Boolean = false
) : FrameLayout(dialog.context) {

    private val positiveButton by unsafeLazy { initPositiveButton() }
    private val negativeButton by unsafeLazy { initNegativeButton() }

    init {
        val padding = dpToPx(8)
        setPadding(padding, padding, padding, padding)

        // Both buttons share one FrameLayout and are placed by gravity alone. A very long label
        // could overlap the other button.
        addView(positiveButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 36, Gravity.RIGHT))
        addView(negativeButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 36, Gravity.LEFT))
    }

    private fun initPositiveButton() = TextView(context).apply {
        setHorizontalPadding(10)
        gravity = Gravity.CENTER

        typeface = AndroidUtilities.getTypeface("fonts/rmedium.ttf")
        text = positiveButtonText.uppercase()

        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)

        setTextColor(Theme.getColor(Theme.key_dialogTextBlue2))

        // The dialog is dismissed before the action runs, so the action runs after the sheet is
        // closed.
        setOnClickListener {
            dialog.dismiss()

            positiveClickAction?.invoke()
        }
    }

    private fun initNegativeButton() = TextView(context).apply {
        setHorizontalPadding(10)
        gravity = Gravity.CENTER

        typeface = AndroidUtilities.getTypeface("fonts/rmedium.ttf")
        text = negativeButtonText.uppercase()

        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)

        // Red is used only when isRedNegativeText is set; otherwise the negative button uses the
        // same blue as the positive one.
        val neutralKey =
            if (isRedNegativeText) Theme.key_text_RedRegular else Theme.key_dialogTextBlue2
        setTextColor(Theme.getColor(neutralKey))

        setOnClickListener {
            dialog.dismiss()

            negativeClickAction?.invoke()
        }
    }
}
