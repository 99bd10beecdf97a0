/*
 * Draws a row with a 24 dp icon and a link-capable text, optionally on a rounded, faintly tinted
 * background. The constructor lays out the two children once and mirrors their margins for
 * right-to-left locales. setupData copies a Data into fields, paddings and child views, then ends
 * by calling updateColors. updateColors rebuilds the background paint and the icon and text colors
 * from the stored tintColorKey, so it can be rerun by itself. dispatchDraw reads the paint, the
 * rect, the stored margin and the extra paddings to paint the background beneath the children.
 */
package com.dalsaLix.ui.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.DrawableRes
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.toThemedColor
import com.dalsaLix.utils.extentions.common.withAlpha
import org.telegram.messenger.LocaleController
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.LinkSpanDrawable.LinksTextView

class IconSectionView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.CENTER
    }
    private val textView = LinksTextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        gravity = Gravity.START
    }
    /**
     * Paint and rect are either both null or both set, and only when a tint key was given;
     * dispatchDraw relies on this pairing.
     */
    private var backgroundPaint: Paint? = null
    private var backgroundRect: RectF? = null
    private var tintColorKey: Int? = null
    /**
     * Kept in pixels so dispatchDraw can inset the background by the same amounts that setupData
     * uses as padding.
     */
    private var horizontalMarginPx: Int = 0
    private var topExtraPaddingPx: Int = 0
    private var bottomExtraPaddingPx: Int = 0

    /**
     * Input for setupData: a null tint means no background and the text-black color for the icon,
     * and null sizes mean zero extra.
     */
    class Data(
        @DrawableRes val iconResId: Int,
        val text: CharSequence,
        val tintColorKey: Int? = null,
        val horizontalMarginInDp: Int? = null,
        val topExtraPaddingInDp: Int? = null,
        val bottomExtraPaddingInDp: Int? = null
    )

    init {
        gravity = Gravity.CENTER_VERTICAL

        val imageSize = 24
        /**
         * The icon sits 8 dp from the outer edge, which is the left edge in left-to-right layouts
         * and the right edge in right-to-left layouts.
         */
        val imageLeftMargin = if (LocaleController.isRTL) 0 else 8
        val imageRightMargin = if (LocaleController.isRTL) 8 else 0
        addView(
            imageView,
            LayoutHelper.createLinear(
                imageSize,
                imageSize,
                imageLeftMargin,
                0,
                imageRightMargin,
                0,
            )
        )

        /**
         * The text gets 16 dp toward the icon and 8 dp toward the outer edge; width 0 with weight
         * 1 lets it take all the width the icon leaves.
         */
        val textViewLeftMargin = if (LocaleController.isRTL) 8 else 16
        val textViewRightMargin = if (LocaleController.isRTL) 16 else 8
        addView(
            textView,
            LayoutHelper.createLinear(
                0,
                LayoutHelper.WRAP_CONTENT,
                1f,
                textViewLeftMargin,
                0,
                textViewRightMargin,
                0,
            )
        )
    }

    fun setupData(data: IconSectionView.Data) {
        tintColorKey = data.tintColorKey
        // Cleared first so that a view rebound with data lacking a tint key draws no background
        // left over from an earlier call.
        backgroundPaint = null
        backgroundRect = null

        data.tintColorKey?.let { colorKey ->
            val color = Theme.getColor(colorKey).withAlpha(0.1F)
            backgroundPaint = Paint().apply {
                this.color = color
                style = Paint.Style.FILL
            }
            backgroundRect = RectF()
        }

        topExtraPaddingPx = data.topExtraPaddingInDp?.dpToPx() ?: 0
        bottomExtraPaddingPx = data.bottomExtraPaddingInDp?.dpToPx() ?: 0

        val verticalPadding = 16.dpToPx()
        // Extra top and bottom amounts add to the 16 dp padding, so 4 dp extra on top gives 20 dp;
        // dispatchDraw starts the background below that extra, which leaves 16 dp inside it.
        setPadding(
            paddingLeft,
            verticalPadding + topExtraPaddingPx,
            paddingRight,
            verticalPadding + bottomExtraPaddingPx
        )
        // The horizontal margin becomes both the side padding and the background inset, so the
        // content stays inside the rounded shape; without a margin the current side paddings are
        // kept.
        data.horizontalMarginInDp?.dpToPx()?.let { margin ->
            horizontalMarginPx = margin
            setPadding(
                margin,
                verticalPadding + topExtraPaddingPx,
                margin,
                verticalPadding + bottomExtraPaddingPx,
            )
        } ?: run {
            horizontalMarginPx = 0
        }

        imageView.setImageResource(data.iconResId)
        val iconColor = Theme.getColor(data.tintColorKey ?: Theme.key_dialogTextBlack)
        imageView.colorFilter = PorterDuffColorFilter(iconColor, PorterDuff.Mode.MULTIPLY)
        textView.text = data.text

        // With a background, the text gets 8 dp of padding on its outer side on top of its layout
        // margin, which moves it further from the rounded edge.
        if (backgroundPaint != null) {
            val textViewLeftMargin = if (LocaleController.isRTL) 8 else 0
            val textViewRightMargin = if (LocaleController.isRTL) 0 else 8
            textView.setPadding(
                textViewLeftMargin.dpToPx(),
                textView.paddingTop,
                textViewRightMargin.dpToPx(),
                textView.paddingBottom,
            )
        }

        // Recomputes the paint and colors from the tintColorKey just stored, replacing the paint
        // built above.
        updateColors()
    }

    fun updateColors() {
        // With no key set, the background is left as setupData left it.
        tintColorKey?.let { colorKey ->
            val color = colorKey.toThemedColor().withAlpha(0.1F)
            backgroundPaint = Paint().apply {
                this.color = color
                style = Paint.Style.FILL
            }
            backgroundRect = RectF()
        }

        val iconColor = (tintColorKey ?: Theme.key_dialogTextBlack).toThemedColor()
        imageView.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY)

        textView.setTextColor(Theme.key_dialogTextBlack.toThemedColor())
        textView.setLinkTextColor(Theme.key_featuredStickers_addButton.toThemedColor())
    }

    override fun dispatchDraw(canvas: Canvas) {
        backgroundPaint?.let {
            val rect = backgroundRect ?: throw IllegalArgumentException("Required value was null.")

            // Example: width 720 px, margin 32 px, top extra 8 px, height 200 px and bottom extra
            // 0 give a rect from 32,8 to 688,200.
            rect.set(
                horizontalMarginPx.toFloat(),
                topExtraPaddingPx.toFloat(),
                (measuredWidth - horizontalMarginPx).toFloat(),
                (measuredHeight - bottomExtraPaddingPx).toFloat()
            )

            canvas.drawRoundRect(
                rect,
                6.dpToPx().toFloat(), 6.dpToPx().toFloat(),
                it,
            )
        }
        // Children are drawn after the background, so the icon and text appear on top of it.
        super.dispatchDraw(canvas)
    }
}
