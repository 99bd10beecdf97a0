/*
 * A fixed-height settings row that shows a title, a one-line status with an optional check icon
 * and an arrow, and can draw a divider along its bottom edge. The constructor lays out the three
 * children, mirrored for right-to-left locales, and applies theme colors. Callers then push state
 * through setStatus, which sets the status text, color and icon, stores the divider flag that
 * onDraw reads, and reapplies colors. onMeasure pins the row's height, so the divider always falls
 * on the same pixel row.
 */
package com.dalsaLix.fork.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.model.proxy.StableConnectionStatus

import org.telegram.messenger.LocaleController
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper

class StableConnectionProxyCell(context: Context) : FrameLayout(context) {

    private val titleView = TextView(context)
    private val statusView = TextView(context)
    private val arrowView = ImageView(context)

    /**
     * Read only by onDraw and set only through setStatus, so a new cell draws no divider until
     * setStatus is called.
     */
    private var needDivider = false

    init {
        // The direction is read once here, so a later locale direction change does not re-lay out
        // an existing cell.
        val rtlGravity = if (LocaleController.isRTL) {
            Gravity.RIGHT
        } else {
            Gravity.LEFT
        }

        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        titleView.setSingleLine(true)
        titleView.ellipsize = TextUtils.TruncateAt.END
        titleView.gravity = rtlGravity or Gravity.CENTER_VERTICAL
        titleView.text = forkString(R.string.stable_connection_item_title)
        // The title sits 10dp from the top. The 56dp margin is on the arrow's side, so long text
        // ellipsizes before it reaches the 48dp arrow: in LTR that is left 21 and right 56, and in
        // RTL the two swap.
        addView(
            titleView,
            LayoutHelper.createFrame(
                LayoutHelper.WRAP_CONTENT,
                LayoutHelper.WRAP_CONTENT.toFloat(),
                rtlGravity or Gravity.TOP,
                if (LocaleController.isRTL) 56f else 21f,
                10f,
                if (LocaleController.isRTL) 21f else 56f,
                0f
            )
        )

        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        statusView.setSingleLine(true)
        statusView.ellipsize = TextUtils.TruncateAt.END
        statusView.gravity = rtlGravity
        statusView.compoundDrawablePadding = dpToPx(6)
        // The status line sits 35dp from the top, below the title, with the same side margins so
        // both lines start at the same x.
        addView(
            statusView,
            LayoutHelper.createFrame(
                LayoutHelper.WRAP_CONTENT,
                LayoutHelper.WRAP_CONTENT.toFloat(),
                rtlGravity or Gravity.TOP,
                if (LocaleController.isRTL) 56f else 21f,
                35f,
                if (LocaleController.isRTL) 21f else 56f,
                0f
            )
        )

        arrowView.scaleType = ImageView.ScaleType.CENTER
        arrowView.setImageResource(R.drawable.msg_arrowright)
        // scaleX of -1 mirrors the right-pointing arrow so it points left in RTL, where the arrow
        // is placed on the left edge.
        arrowView.scaleX = if (LocaleController.isRTL) -1f else 1f
        addView(
            arrowView,
            LayoutHelper.createFrame(
                48,
                48f,
                if (LocaleController.isRTL) {
                    Gravity.LEFT or Gravity.CENTER_VERTICAL
                } else {
                    Gravity.RIGHT or Gravity.CENTER_VERTICAL
                },
                8f,
                0f,
                8f,
                0f
            )
        )

        // FrameLayout skips onDraw by default, and without this call the divider would never be
        // drawn.
        setWillNotDraw(false)
        updateColors()
    }

    fun setStatus(status: StableConnectionStatus, needDivider: Boolean) {
        statusView.text = status.displayText
        // The route state picks blue or gray text, and the check icon below is tinted with the
        // same color.
        val statusColorKey = if (status.isRouteUp) {
            Theme.key_windowBackgroundWhiteBlueText6
        } else {
            Theme.key_windowBackgroundWhiteGrayText2
        }
        val statusColor = statusColorKey.toThemedColor()
        statusView.setTextColor(statusColor)
        val checkDrawable = if (status.isRouteUp) {
            // mutate() gives this drawable its own state, so the color filter does not tint other
            // drawables loaded from the same resource.
            ContextCompat.getDrawable(context, R.drawable.proxy_check)?.mutate()
        } else {
            null
        }
        // When the route is down, checkDrawable is null and the filter is skipped. The calls below
        // then clear any icon set by an earlier "up" status.
        checkDrawable?.colorFilter = PorterDuffColorFilter(
            statusColor,
            PorterDuff.Mode.MULTIPLY
        )
        // The icon goes on the leading side of the text: right in RTL, left otherwise.
        if (LocaleController.isRTL) {
            statusView.setCompoundDrawablesWithIntrinsicBounds(null, null, checkDrawable, null)
        } else {
            statusView.setCompoundDrawablesWithIntrinsicBounds(checkDrawable, null, null, null)
        }
        this.needDivider = needDivider
        // Colors are re-read from Theme on every bind, and invalidate() makes onDraw pick up the
        // new needDivider value.
        updateColors()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width takes the parent's size exactly, and height is dpToPx(64) plus one pixel whatever
        // the content. The extra pixel is the row at measuredHeight - 1 where onDraw draws the
        // divider.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(dpToPx(64) + 1, MeasureSpec.EXACTLY)
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (!needDivider) {
            return
        }
        // The 20dp inset is always on the text's start side. For a width of 1080 with 20dp = 60px,
        // LTR draws from 60 to 1080 and RTL from 0 to 1020.
        val startX = if (LocaleController.isRTL) 0f else dpToPx(20).toFloat()
        val endX = if (LocaleController.isRTL) dpToPx(20).toFloat() else 0f
        canvas.drawLine(
            startX,
            measuredHeight - 1f,
            measuredWidth - endX,
            measuredHeight - 1f,
            Theme.dividerPaint
        )
    }

    private fun updateColors() {
        // The status color is not set here, because it depends on route state and is set in
        // setStatus. SRC_IN keeps the arrow's alpha and replaces its color.
        setBackgroundColor(Theme.key_windowBackgroundWhite.toThemedColor())
        titleView.setTextColor(Theme.key_windowBackgroundWhiteBlackText.toThemedColor())
        arrowView.colorFilter = PorterDuffColorFilter(
            Theme.key_windowBackgroundWhiteGrayIcon.toThemedColor(),
            PorterDuff.Mode.SRC_IN
        )
    }
}
