/*
 * Shows an AI icon with a small pill-shaped credits badge over its bottom-end corner. The icon
 * sits centred in a 48x48 frame and the badge is laid on top of it in the same frame. Callers push
 * new values through setBalance and setIconColor, and both views are built the first time they are
 * used.
 */
package com.dalsaLix.fork.ui.view

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.utils.extentions.common.setHorizontalPadding
import com.dalsaLix.utils.extentions.common.singleLine
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import com.dalsaLix.utils.helper.AiChatHelper
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper

class AiChatCreditsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Starts tinted with the action bar icon colour; setIconColor replaces that tint.
     */
    private val iconView by unsafeLazy { createIconView() }

    private val badgeView by unsafeLazy { createBadgeView() }

    init {
        // Child clipping is turned off so the badge and its stroke can draw past the frame's
        // edges.
        clipChildren = false
        clipToPadding = false

        addView(iconView, LayoutHelper.createFrame(48, 48, Gravity.CENTER))
        // The badge is added after the icon so it draws above it. It is 16 high, pinned bottom-end
        // with a 2 end margin.
        addView(
            badgeView,
            LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 16f, Gravity.BOTTOM or Gravity.END, 0f, 0f, 2f, 0f)
        )
    }

    fun setBalance(balance: Float) {
        // The text comes straight from AiChatHelper, so the badge width follows the length of the
        // formatted string.
        badgeView.text = AiChatHelper.getFormattedCreditsBalanceText(balance)
    }

    fun setIconColor(color: Int) {
        iconView.setColorFilter(color)
    }

    private fun createIconView() = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        setImageResource(R.drawable.fork_ic_ai)
        setColorFilter(Theme.getColor(Theme.key_actionBarDefaultIcon))
    }

    private fun createBadgeView() = TextView(context).apply {
        gravity = Gravity.CENTER
        includeFontPadding = false
        // With the 16dp height, this minimum width keeps short text in a circle instead of a
        // narrower oval.
        minimumWidth = dpToPx(16)
        setHorizontalPadding(4)

        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
        typeface = AndroidUtilities.bold()

        singleLine()

        background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // Half the 16dp badge height rounds both ends fully, giving a pill shape.
            cornerRadius = (dpToPx(16) / 2).toFloat()
            setColor(Theme.getColor(Theme.key_telegram_color))

            // The stroke in the window background colour separates the badge outline from the icon
            // under it.
            setStroke(dpToPx(1.5f), Theme.getColor(Theme.key_windowBackgroundWhite))
        }
    }
}
