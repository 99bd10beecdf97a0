/*
 * Draws a full-width row 48dp tall with a title on the left and a FloatingActionButtonsView on the
 * right. setButtons hands the chosen button types to the inner view and then calls updateColors,
 * which applies the current theme colours to both children. Call updateColors again after a theme
 * change.
 */
package com.dalsaLix.fork.ui.view

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dalsaLix.fork.enums.FloatingActionButtonType
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.utils.extentions.common.setHorizontalPadding
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper

class AllDialogsTabFloatingActionButtonsCell(context: Context) : LinearLayout(context) {

    private val textView by unsafeLazy { initTextView() }

    private val floatingActionButtonsView by unsafeLazy { initFloatingActionButtonsView() }

    init {
        gravity = Gravity.CENTER

        setHorizontalPadding(23)

        // Width 0 with weight 1 gives the title all leftover space, which pushes the buttons view
        // to the end.
        addView(textView, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f))
        addView(floatingActionButtonsView)
    }

    fun setButtons(buttons: Set<FloatingActionButtonType>) {
        floatingActionButtonsView.setButtons(buttons)
        // Colours are applied again after the buttons change, so any views the inner view has just
        // made get themed too.
        updateColors()
    }

    fun updateColors() {
        floatingActionButtonsView.updateColors()
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText))
    }

    /**
     * Uses the full width it is offered and a fixed 48dp height, whatever the parent's modes were.
     */
    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) = super.onMeasure(
        View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(dpToPx(48), View.MeasureSpec.EXACTLY)
    )

    private fun initTextView() = TextView(context).apply {
        text = forkString(R.string.create_folder_change_fab_title)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
    }

    private fun initFloatingActionButtonsView() = FloatingActionButtonsView(context)
}
