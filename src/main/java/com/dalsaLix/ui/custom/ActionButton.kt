/*
 * A TextView drawn as a rounded button. Its background, pressed and text colours are read from
 * theme keys, and applyColors turns them into a selector drawable and a spinner colour. Call
 * applyColors again after a theme change. setupButtonCustomParams swaps the keys and reapplies
 * them. updateLoadingState hides the text and blocks clicks while onDraw spins an arc over the
 * button.
 */
package com.dalsaLix.ui.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme

/**
 * The app's rounded action button: themed background and text, or a custom pair of background
 * colours, a text-only (transparent) style, and a spinner in place of the text while loading.
 */
open class ActionButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : TextView(context, attrs, defStyle) {

    /**
     * SPINNER hides the label and draws the arc. TEXT shows the label and allows clicks.
     */
    enum class LoadingState { SPINNER, TEXT }

    /**
     * These fields hold theme keys, not colours. They are resolved through Theme.getColor each
     * time the colours are applied.
     */
    private var backgroundColorKey = Theme.key_featuredStickers_addButton
    private var backgroundPressedColorKey = Theme.key_featuredStickers_addButtonPressed
    private var textColorKey = Theme.key_featuredStickers_buttonText
    private var transparentBackground = false

    private var loadingState = LoadingState.TEXT
    private val spinnerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = AndroidUtilities.dp(2f).toFloat()
    }
    private val spinnerRect = RectF()

    init {
        gravity = Gravity.CENTER
        isSingleLine = true
        // The label's line is laid out in the button's own width (not a scrolling line), so it centres on the
        // button even where a subclass sets its size without TextView's measure.
        setHorizontallyScrolling(false)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        applyColors()
    }

    /**
     * Subclasses can override this to change the height that getPreferredButtonHeight reports.
     */
    open fun calculateButtonHeight(): Int = AndroidUtilities.dp(44f)

    fun getPreferredButtonHeight(): Int = calculateButtonHeight()

    @JvmOverloads
    fun setupButtonCustomParams(
        backgroundColorKey: Int? = null,
        backgroundPressedColorKey: Int? = null,
        textColor: Int? = null,
        transparentBackground: Boolean = false,
        useCustomBackgroundResources: Boolean = true,
    ) {
        // When useCustomBackgroundResources is false, the background keys stay as they were even
        // if keys are passed.
        if (useCustomBackgroundResources) {
            backgroundColorKey?.let { this.backgroundColorKey = it }
            backgroundPressedColorKey?.let { this.backgroundPressedColorKey = it }
        }
        // textColor is a theme key as well, because it is later passed to Theme.getColor.
        textColor?.let { textColorKey = it }
        // Set on every call, so a call that leaves transparentBackground at its default turns the
        // filled style back on.
        this.transparentBackground = transparentBackground
        applyColors()
    }

    fun applyColors() {
        setTextColor(Theme.getColor(textColorKey))
        // In the transparent style the resting fill is 0 and the pressed fill is the text colour
        // at 10% alpha.
        background = if (transparentBackground) {
            Theme.createSimpleSelectorRoundRectDrawable(AndroidUtilities.dp(8f), 0, Theme.multAlpha(Theme.getColor(textColorKey), 0.1f))
        } else {
            Theme.createSimpleSelectorRoundRectDrawable(
                AndroidUtilities.dp(8f),
                Theme.getColor(backgroundColorKey),
                Theme.getColor(backgroundPressedColorKey)
            )
        }
        // The spinner uses the same colour as the text that it replaces.
        spinnerPaint.color = Theme.getColor(textColorKey)
    }

    fun updateLoadingState(state: LoadingState) {
        loadingState = state
        // A text colour of 0 makes the label invisible while it still takes its place in the
        // layout, so the button keeps its size.
        setTextColor(if (state == LoadingState.SPINNER) 0 else Theme.getColor(textColorKey))
        isClickable = state == LoadingState.TEXT
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (loadingState == LoadingState.SPINNER) {
            val radius = AndroidUtilities.dp(9f).toFloat()
            // An 18 dp square centred on the button.
            spinnerRect.set(width / 2f - radius, height / 2f - radius, width / 2f + radius, height / 2f + radius)
            // Turns once a second: the milliseconds modulo 1000, times 0.36, give 0 to 359.64
            // degrees. For example, 500 ms gives 180.
            val angle = (System.currentTimeMillis() % 1000L) * 0.36f
            // A 270-degree arc leaves a 90-degree gap, which makes the rotation visible.
            canvas.drawArc(spinnerRect, angle, 270f, false, spinnerPaint)
            // Asks for another frame, so the arc keeps moving for as long as the state is SPINNER.
            invalidate()
        }
    }
}
