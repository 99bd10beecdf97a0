/*
 * Concrete formatting panel that lays out the enabled items as a grid of four columns of
 * icon-and-title buttons inside a vertical ScrollView. Each updateItems call rebuilds the whole
 * grid from enabledItems and re-attaches the inline-button listener. It then calls updateColors,
 * which repaints every button from isItemActive and reapplies the enabled rules. The base bottom
 * inset is added to the bottom padding, and every translationY change is passed to the Listener.
 */
package com.dalsaLix.ui.formatting_panel

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.dalsaLix.fork.enums.MessageFormattingType
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.fork.manager.TextFormattingManager
import com.dalsaLix.utils.extentions.common.withMediumTypeface
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.ChatActivityEnterView
import org.telegram.ui.Components.LayoutHelper

class KeyboardFormattingPanel(
    context: Context,
    chatActivityEnterView: ChatActivityEnterView,
    formattingManager: TextFormattingManager,
    private val listener: Listener,
) : FormattingPanel(context, chatActivityEnterView, formattingManager) {

    interface Listener {

        fun onTranslationYChanged(translationY: Float)

    }

    /**
     * Lazy; initScrollView reads rowsContainer, so touching scrollView in init creates both.
     */
    private val rowsContainer by unsafeLazy { initRowsContainer() }
    private val scrollView by unsafeLazy { initScrollView() }

    init {
        setPadding(PANEL_PADDING.dpToPx(), PANEL_PADDING.dpToPx(), PANEL_PADDING.dpToPx(), PANEL_PADDING.dpToPx())
        addView(scrollView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT))
        updateItems()
    }

    override fun updateItems() {
        attachInlineButtonContext()
        // Both the list and the rows are cleared first, so repeated calls never duplicate buttons.
        buttons.clear()
        rowsContainer.removeAllViews()

        val enabledItems = enabledItems
        // chunked splits items into rows; for example, 10 items give rows of 4, 4 and 2, and the
        // last row then gets 2 spacers.
        for ((rowIndex, rowItems) in enabledItems.chunked(GRID_COLUMN_COUNT).withIndex()) {
            val rowView = LinearLayout(context).apply {
                orientation = HORIZONTAL
            }
            for ((columnIndex, item) in rowItems.withIndex()) {
                val buttonView = createButton(item)
                buttons += buttonView
                // Width 0 with weight 1 shares the row equally; every column but the first gets a
                // left margin.
                rowView.addView(
                    buttonView,
                    LayoutHelper.createLinear(
                        0,
                        BUTTON_HEIGHT,
                        1f,
                        if (columnIndex == 0) 0 else BUTTON_HORIZONTAL_SPACING,
                        0,
                        0,
                        0,
                    ),
                )
            }

            // Pad the last row with empty cells so every button keeps the same width
            val emptyItemsCount = GRID_COLUMN_COUNT - rowItems.size
            // chunked never yields an empty row, so a spacer is never in column 0 and always takes
            // the margin.
            repeat(emptyItemsCount) {
                val spacerView = View(context)
                rowView.addView(
                    spacerView,
                    LayoutHelper.createLinear(
                        0,
                        BUTTON_HEIGHT,
                        1f,
                        BUTTON_HORIZONTAL_SPACING,
                        0,
                        0,
                        0,
                    ),
                )
            }

            // Rows after the first get a top margin for vertical spacing.
            rowsContainer.addView(
                rowView,
                LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT,
                    BUTTON_HEIGHT,
                    0f,
                    0,
                    if (rowIndex == 0) 0 else BUTTON_VERTICAL_SPACING,
                    0,
                    0,
                ),
            )
        }

        updateColors()
    }

    override fun updateColors() {
        for (button in buttons) {
            val itemType = button.tag as? MessageFormattingType ?: continue
            updateButtonState(button, isItemActive(itemType))
        }
        updateEnabledState()
    }

    override fun updateButtonState(
        view: View,
        active: Boolean,
    ) {
        val contentColor = if (active) {
            buttonContentActiveColorKey.toThemedColor()
        } else {
            buttonContentDefaultColorKey.toThemedColor()
        }
        val background = Theme.createSimpleSelectorRoundRectDrawable(
            BUTTON_CORNER_RADIUS.dpToPx(),
            if (active) {
                buttonBackgroundActiveColorKey.toThemedColor()
            } else {
                buttonBackgroundDefaultColor
            },
            buttonBackgroundPressedColorKey.toThemedColor(),
        )
        view.background = background
        // A new drawable is built on each call, so this alpha of 50 out of 255 only dims the
        // active background and never carries over to an inactive one.
        if (active) view.background.setAlpha(50)

        (view as? LinearLayout)?.run {
            (getChildAt(0) as? ImageView)?.setColorFilter(contentColor)
            (getChildAt(1) as? TextView)?.setTextColor(contentColor)
        }
    }

    override fun setTranslationY(translationY: Float) {
        super.setTranslationY(translationY)
        listener.onTranslationYChanged(translationY)
    }

    /**
     * The bottom padding becomes the base 12 dp in pixels plus the inset; the other sides keep
     * their padding.
     */
    override fun onBottomInsetChanged(bottomInset: Int) {
        val verticalPadding = PANEL_PADDING.dpToPx() + bottomInset
        setPadding(paddingLeft, paddingTop, paddingRight, verticalPadding)
    }

    private fun createButton(itemType: MessageFormattingType): View {
        val container = LinearLayout(context).apply {
            // The tag is what the base class reads to map the view to its formatting action.
            tag = itemType
            orientation = VERTICAL
            gravity = Gravity.CENTER
        }

        val iconView = ImageView(container.context).apply {
            scaleType = ImageView.ScaleType.CENTER
            setImageResource(itemType.iconResId)
        }
        container.addView(
            iconView,
            LayoutHelper.createLinear(ICON_SIZE, ICON_SIZE),
        )

        val titleView = TextView(container.context).apply {
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            text = itemType.title
            withMediumTypeface()
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE)
        }
        container.addView(
            titleView,
            LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.WRAP_CONTENT,
                0f,
                BUTTON_TEXT_SPACING,
                BUTTON_TEXT_SPACING,
                BUTTON_TEXT_SPACING,
                0,
            ),
        )

        container.contentDescription = itemType.title
        container.setOnClickListener { view ->
            onFormattingButtonClick(view)
        }

        return container
    }

    private fun initRowsContainer(): LinearLayout =
        LinearLayout(context).apply {
            orientation = VERTICAL
        }

    private fun initScrollView(): ScrollView =
        ScrollView(context).apply {
            // Fill viewport lets the rows container stretch to the scroll view height, and its
            // layout params ask for vertical centering.
            isFillViewport = true
            isVerticalScrollBarEnabled = false
            addView(
                rowsContainer,
                LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.WRAP_CONTENT.toFloat(),
                    Gravity.CENTER_VERTICAL,
                    0f,
                    0f,
                    0f,
                    0f,
                ),
            )
        }

    /**
     * Sizes are in dp, converted by dpToPx or passed to LayoutHelper; the text size uses
     * COMPLEX_UNIT_DIP.
     */
    companion object {

        private const val BUTTON_CORNER_RADIUS = 14
        private const val BUTTON_HEIGHT = 56
        private const val BUTTON_HORIZONTAL_SPACING = 6
        private const val BUTTON_TEXT_SIZE = 11f
        private const val BUTTON_TEXT_SPACING = 2
        private const val BUTTON_VERTICAL_SPACING = 6
        private const val GRID_COLUMN_COUNT = 4
        private const val ICON_SIZE = 24
        private const val PANEL_PADDING = 12

    }

}
