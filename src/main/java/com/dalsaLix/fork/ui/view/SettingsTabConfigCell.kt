/*
 * Shows one settings row with a square check box, a single-line title and a reorder handle on the
 * right. Its height is always 48dp. set() rebinds the row without animation and chooses whether
 * the bottom divider is drawn, while setChecked and toggleCheckBox animate the change. The
 * handle's touch listener is supplied by the caller. Raising the row through elevation or
 * translationZ gives it an opaque background, and lowering both clears it again.
 */
package com.dalsaLix.fork.ui.view

import android.annotation.SuppressLint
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
import com.dalsaLix.fork.extensions.dpToPx
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.CheckBoxSquare
import org.telegram.ui.Components.LayoutHelper

class SettingsTabConfigCell(context: Context) : FrameLayout(context) {
    private val checkBox = initCheckBox()
    private val titleView = initTitleView()
    private val moveIconView = initMoveIconView()

    /**
     * Read by onDraw; only set() changes it.
     */
    private var shouldDrawDivider = false

    init {
        addView(
            checkBox,
            LayoutHelper.createFrame(18, 18, Gravity.START or Gravity.CENTER_VERTICAL, 21f, 0f, 0f, 0f),
        )

        addView(
            titleView,
            LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT,
                Gravity.START or Gravity.CENTER_VERTICAL,
                60f,
                0f,
                60f,
                0f,
            ),
        )

        addView(
            moveIconView,
            LayoutHelper.createFrame(48, 48, Gravity.END or Gravity.CENTER_VERTICAL, 0f, 0f, 6f, 0f),
        )
    }

    fun isChecked(): Boolean = checkBox.isChecked

    fun setChecked(value: Boolean) {
        // Animated change; set() uses the non-animated form when binding.
        checkBox.setChecked(value, true)
    }

    fun set(title: CharSequence, isChecked: Boolean, drawDivider: Boolean) {
        titleView.text = title
        // The change is not animated, so recycled rows do not animate into their bound state.
        checkBox.setChecked(isChecked, false)

        shouldDrawDivider = drawDivider
        // FrameLayout skips onDraw when willNotDraw is set, so drawing stays switched off unless a
        // divider is needed.
        setWillNotDraw(!drawDivider)
    }

    fun toggleCheckBox() = setChecked(!isChecked())

    fun setCheckboxEnabled(enabled: Boolean) {
        // This only dims the check box and does not block setChecked or toggleCheckBox.
        checkBox.alpha = if (enabled) 1f else 0.5f
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setOnReorderButtonTouchListener(listener: OnTouchListener) {
        // The handle is clickable and not focusable, so this listener receives its touches; the
        // caller decides how to start a drag from them.
        moveIconView.setOnTouchListener(listener)
    }

    override fun setElevation(elevation: Float) {
        super.setElevation(elevation)
        updateDraggedBackground()
    }

    override fun setTranslationZ(translationZ: Float) {
        super.setTranslationZ(translationZ)
        updateDraggedBackground()
    }

    /**
     * Both setElevation and setTranslationZ route here, so the row is raised if either one is
     * positive.
     */
    private fun updateDraggedBackground() {
        // Opaque background only while the cell is raised (being dragged)
        if (elevation > 0 || translationZ > 0) {
            setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite))
        } else {
            background = null
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Width keeps the parent's size but becomes EXACTLY, and height is fixed at 48dp whatever
        // the parent asks.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(48.dpToPx(), MeasureSpec.EXACTLY),
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (shouldDrawDivider) {
            // Drawn on the last pixel row, starting 60dp in to line up with the title's start
            // margin and running to the right edge.
            val heightY = measuredHeight - 1f
            canvas.drawLine(60.dpToPx().toFloat(), heightY, measuredWidth.toFloat(), heightY, Theme.dividerPaint)
        }
    }

    private fun initCheckBox() =
        CheckBoxSquare(context, false)

    private fun initTitleView() =
        TextView(context)
            .apply {
                // A single line ending in an ellipsis keeps long titles from overlapping the 60dp
                // end margin that is reserved for the handle.
                maxLines = 1
                isSingleLine = true
                gravity = Gravity.START or Gravity.CENTER_VERTICAL
                ellipsize = TextUtils.TruncateAt.END
                setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText))
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
            }

    private fun initMoveIconView() =
        ImageView(context)
            .apply {
                isFocusable = false
                scaleType = ImageView.ScaleType.CENTER
                // MULTIPLY tints the reorder drawable with the theme's sticker menu color.
                colorFilter = PorterDuffColorFilter(
                    Theme.getColor(Theme.key_stickers_menu),
                    PorterDuff.Mode.MULTIPLY,
                )
                isClickable = true
                setImageResource(R.drawable.list_reorder)
            }

    companion object
}
