package com.dalsaLix.fork.ui.view

import android.content.Context
import android.graphics.Canvas
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.dalsaLix.fork.enums.DialogsSortingTabType
import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.extensions.dpToPx
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.CheckBoxSquare
import org.telegram.ui.Components.LayoutHelper

/**
 * One chat-list sorting tab in the settings: a checkbox that turns the tab on, its title, and on
 * the end the floating buttons that the tab shows, which open the buttons chooser.
 */
class DialogsSortingTabCell(context: Context) : FrameLayout(context) {

    private val checkBox = CheckBoxSquare(context, false)
    private val titleView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        setSingleLine()
    }
    private val buttonsView = FloatingActionButtonsView(context)

    private var shouldDrawDivider = false

    init {
        addView(checkBox, LayoutHelper.createFrame(18, 18, Gravity.START or Gravity.CENTER_VERTICAL, 21f, 0f, 0f, 0f))
        addView(titleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.START or Gravity.CENTER_VERTICAL, 60f, 0f, 60f, 0f))
        addView(buttonsView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL, 0f, 0f, 21f, 0f))
    }

    fun isChecked(): Boolean = checkBox.isChecked

    fun toggleCheckBox() = checkBox.setChecked(!checkBox.isChecked, true)

    /** Whether a touch at [x] falls on the buttons at the end of the row. */
    fun isInButtons(x: Float): Boolean = x >= buttonsView.left && x <= buttonsView.right

    fun setTab(
        tab: DialogsSortingTabType,
        isEnabled: Boolean,
        buttons: Set<FloatingActionButtonType>,
        needDivider: Boolean
    ) {
        titleView.text = tab.title
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText))
        checkBox.setChecked(isEnabled, false)
        buttonsView.setButtons(buttons)
        buttonsView.updateColors()
        shouldDrawDivider = needDivider
        setWillNotDraw(!needDivider)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(48.dpToPx(), MeasureSpec.EXACTLY),
        )
    }

    override fun onDraw(canvas: Canvas) {
        if (shouldDrawDivider) {
            val y = measuredHeight - 1f
            canvas.drawLine(60.dpToPx().toFloat(), y, measuredWidth.toFloat(), y, Theme.dividerPaint)
        }
    }
}
