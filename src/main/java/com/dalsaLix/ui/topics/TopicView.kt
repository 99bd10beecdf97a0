/*
 * Shows a title, and optionally a 20dp icon, inside a 28dp-high horizontal row with side padding,
 * centred in a frame. setTopic fills the chip from a topic's settings. setDialogType and
 * setSelectionProgress drive it as a tab whose text colour and icon opacity follow a selection
 * value. The isTab flag changes only which theme colour counts as plain.
 */
package com.dalsaLix.ui.topics

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.dalsaLix.fork.enums.DialogType
import com.dalsaLix.fork.model.settings.topics.TopicSettings
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper

/**
 * A chip with a topic's or a tab's title (and the topic's icon). As a tab its text shifts from
 * the plain to the selected colour with the selection progress, and its pill bounds place the
 * indicator drawn under it.
 */
class TopicView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    horizontalPaddingDp: Int = 12,
    private val showIcon: Boolean = true,
    private val isTab: Boolean = false
) : FrameLayout(context, attrs, defStyle) {

    private val pill = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(AndroidUtilities.dp(horizontalPaddingDp.toFloat()), 0, AndroidUtilities.dp(horizontalPaddingDp.toFloat()), 0)
    }

    private val iconView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
        visibility = GONE
    }

    private val titleView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        isSingleLine = true
    }

    init {
        pill.addView(iconView, LayoutHelper.createLinear(20, 20, Gravity.CENTER_VERTICAL, 0, 0, 6, 0))
        pill.addView(titleView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL))
        addView(pill, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 28f, Gravity.CENTER, 4f, 0f, 4f, 0f))
        // Applies the plain colours straight away, so a chip that has not been given a selection
        // yet still has a themed text colour and a dimmed icon.
        setSelectionProgress(0f)
    }

    fun setTitle(title: CharSequence) {
        titleView.text = title
    }

    fun setTopic(topic: TopicSettings, animated: Boolean) {
        titleView.text = topic.name
        val iconResId = topic.icon?.iconResId ?: 0
        // The icon shows only when showIcon is set and the topic has a non-zero resource. A
        // missing icon, which gives 0, hides the view rather than leaving the last image in place.
        iconView.visibility = if (showIcon && iconResId != 0) VISIBLE else GONE
        if (iconResId != 0) iconView.setImageResource(iconResId)
        // This sets a fixed text colour and leaves the selection progress aside. A later
        // setSelectionProgress call overwrites it.
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText))
    }

    fun setDialogType(dialogType: DialogType, isSelected: Boolean) {
        titleView.text = dialogType.title
        setSelectionProgress(if (isSelected) 1f else 0f)
    }

    /**
     * 0 shows the plain colours, 1 the selected ones; values between blend them.
     */
    fun setSelectionProgress(progress: Float) {
        val plain = Theme.getColor(if (isTab) Theme.key_profile_tabText else Theme.key_windowBackgroundWhiteBlackText)
        val selected = Theme.getColor(Theme.key_profile_tabSelectedText)
        // The progress is clamped to 0..1 before blending. For example, 0.5 gives a colour halfway
        // between plain and selected and an icon alpha of 0.6 + 0.4 * 0.5 = 0.8, while 1.5 is
        // treated as 1, giving full selected colour and alpha 1.0.
        titleView.setTextColor(ColorUtils.blendARGB(plain, selected, progress.coerceIn(0f, 1f)))
        iconView.alpha = 0.6f + 0.4f * progress.coerceIn(0f, 1f)
    }

    /**
     * The pill's bounds in the parent's coordinates.
     */
    fun getPillBounds(rect: RectF) {
        // The pill's offsets inside this frame are added to the frame's own position, and the
        // current translation is included. The rectangle therefore follows the chip while it is
        // being animated.
        rect.set(
            (left + pill.left).toFloat() + translationX,
            (top + pill.top).toFloat() + translationY,
            (left + pill.right).toFloat() + translationX,
            (top + pill.bottom).toFloat() + translationY
        )
    }
}
