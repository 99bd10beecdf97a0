/*
 * Lays out a horizontal row with one equal-width cell for each DrawerSocialNetwork entry, in enum
 * order. Each cell holds a themed icon. Taps and long presses both go to the same listener call,
 * and a flag tells them apart. A divider is drawn along the top edge.
 */
package com.dalsaLix.fork.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.dalsaLix.fork.enums.DrawerSocialNetwork
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper

internal class SocialNetworksRowView(
    context: Context
) : LinearLayout(context) {
    /**
     * Read when a click happens, so it can be set or replaced after construction; while null,
     * clicks do nothing.
     */
    var listener: OnSocialNetworkClickListener? = null

    init {
        // LinearLayout skips onDraw by default, and the top divider needs it.
        setWillNotDraw(false)

        for (network in DrawerSocialNetwork.entries) {
            val container = FrameLayout(context).apply {
                // Each cell gets its own selector drawable for touch feedback.
                background = Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector))
                setOnClickListener {
                    listener?.onSocialNetworkClick(network, false)
                }
                setOnLongClickListener {
                    listener?.onSocialNetworkClick(network, true)
                    // Returns true even with no listener, so a long press is always consumed and
                    // no click follows it.
                    true
                }
            }

            val iconView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER
                colorFilter = PorterDuffColorFilter(
                    Theme.getColor(Theme.key_chats_menuItemIcon),
                    PorterDuff.Mode.SRC_IN,
                )
                setImageResource(network.iconResId)
            }
            container.addView(
                iconView,
                LayoutHelper.createFrame(
                    LayoutHelper.WRAP_CONTENT,
                    LayoutHelper.WRAP_CONTENT,
                    Gravity.CENTER,
                )
            )

            // Zero width with weight 1 splits the row equally; for example, with 4 entries each
            // cell gets a quarter of the width.
            val containerParams = LayoutHelper.createLinear(
                0,
                LayoutHelper.MATCH_PARENT,
                1f,
            )
            addView(container, containerParams)
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Draw only top divider
        val startX = 0f
        val startY = 0f
        val stopX = measuredWidth.toFloat()
        val stopY = 0f
        // Drawn at y 0 across the full measured width, so only the top edge has a divider.
        canvas.drawLine(startX, startY, stopX, stopY, Theme.dividerPaint)
    }

    interface OnSocialNetworkClickListener {
        fun onSocialNetworkClick(network: DrawerSocialNetwork, isLongClick: Boolean)
    }

    companion object
}
