package com.dalsaLix.fork.ui.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper

/**
 * A round icon in a colour with its name under it; checked, the circle gets a ring.
 */
open class CircleIconCheckCell(
    context: Context,
    scaleType: ImageView.ScaleType
) : LinearLayout(context) {

    private val circle = GradientDrawable().apply { shape = GradientDrawable.OVAL }

    private val iconView = ImageView(context).apply {
        this.scaleType = scaleType
        background = circle
    }

    private val nameView = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f)
        setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText))
        isSingleLine = true
    }

    private var color = 0
    private var isChecked = false

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        addView(FrameLayout(context).apply {
            addView(iconView, LayoutHelper.createFrame(56, 56, Gravity.CENTER))
        }, LayoutHelper.createLinear(64, 64, Gravity.CENTER_HORIZONTAL, 0, 8, 0, 0))
        addView(nameView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 4, 4, 4, 8))
    }

    fun setColor(color: Int) {
        this.color = color
        circle.setColor(color)
        updateRing()
    }

    fun setIcon(iconResId: Int) {
        iconView.setImageResource(iconResId)
    }

    fun setName(name: CharSequence) {
        nameView.text = name
    }

    fun setChecked(checked: Boolean) {
        isChecked = checked
        updateRing()
    }

    fun toggleChecked() = setChecked(!isChecked)

    private fun updateRing() {
        circle.setStroke(
            if (isChecked) AndroidUtilities.dp(3f) else 0,
            Theme.getColor(Theme.key_windowBackgroundWhiteBlackText)
        )
    }
}
