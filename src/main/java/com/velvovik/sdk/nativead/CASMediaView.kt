/*
 * A FrameLayout for native ad media that keeps aspectRatio (width over height) when a measure spec
 * isn't exact, capped by maxWidth and maxHeight from XML. onMeasure derives one side from the
 * other's padded size, then gives FrameLayout exact specs so children lay out in that box.
 */
package com.velvovik.sdk.nativead

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.velvovik.sdk.android.R
import kotlin.math.min

class CASMediaView : FrameLayout {

    var imageScaleType = ImageView.ScaleType.FIT_CENTER
    var maxWidth = Int.MAX_VALUE
    var maxHeight = Int.MAX_VALUE

    /**
     * Width divided by height; onMeasure uses it only while it is finite and positive, and
     * otherwise passes the specs through unchanged.
     */
    internal var aspectRatio = 1.7777778f

    constructor(context: Context) : this(context, null, 0, 0)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0, 0)

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        // Both caps default to Int.MAX_VALUE, so when the attributes are absent the min() calls in
        // onMeasure leave the size alone.
        context.theme
            .obtainStyledAttributes(attrs, R.styleable.CASMediaView, 0, 0).apply {
                try {
                    maxWidth = getDimensionPixelSize(
                        R.styleable.CASMediaView_maxWidth,
                        Int.MAX_VALUE
                    )
                    maxHeight = getDimensionPixelSize(
                        R.styleable.CASMediaView_maxHeight,
                        Int.MAX_VALUE
                    )
                } finally {
                    // This sits in finally so the TypedArray is recycled even if reading a
                    // dimension throws.
                    recycle()
                }
            }
        if (isInEditMode) {
            addView(TextView(context).apply {
                setBackgroundColor(Color.rgb(0, 196, 147))
                setTextColor(Color.BLACK)
                text = "CAS Media View"
                gravity = Gravity.CENTER
            }, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // True means that side may be derived from the ratio; an EXACTLY side is kept as given.
        var widthMeasure = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY
        var heightMeasure = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY
        if (!(widthMeasure || heightMeasure)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        // With no child the view collapses to zero by zero.
        if (childCount == 0) {
            super.onMeasure(
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY)
            )
            return
        }

        if (!aspectRatio.isFinite() || (aspectRatio <= 0.0f)) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }

        var w = MeasureSpec.getSize(widthMeasureSpec)
        var h = MeasureSpec.getSize(heightMeasureSpec)
        // A zero size, as often comes with UNSPECIFIED, is replaced by the screen size so the
        // ratio has a bound to work from.
        if (w == 0 || h == 0) {
            val metrics = context.resources.displayMetrics
            if (w == 0) {
                w = metrics.widthPixels
            }
            if (h == 0) {
                h = metrics.heightPixels
            }
        }
        var width = min(w, maxWidth)
        var height = min(h, maxHeight)
        val pw = width - paddingLeft - paddingRight
        val ph = height - paddingTop - paddingBottom
        if (widthMeasure && heightMeasure) {
            // Neither dimension is exact, so only one is derived from the other
            if (pw < ph) {
                heightMeasure = false
            } else {
                widthMeasure = false
            }
        }

        // Example with no padding and AT_MOST 1080 by 1920: the width is derived first as
        // 1.7777778 * 1920 = 3413, which exceeds 1080, so the height path runs and gives 1080 /
        // 1.7777778 = 607, ending at 1080 by 607.
        if (widthMeasure) {
            val newWidth = paddingLeft + (aspectRatio * ph).toInt() + paddingRight
            if (newWidth <= width) {
                width = newWidth
                // If the size has been updated,
                // there's no point in hard constraining the other dimension.
                heightMeasure = false
            } else {
                heightMeasure = true
            }
        }

        if (heightMeasure) {
            val newHeight = paddingTop + (pw / aspectRatio).toInt() + paddingBottom
            if (newHeight <= height) {
                height = newHeight
            } else {
                // The derived height doesn't fit either, so the width is taken from the padded
                // height instead.
                width = paddingLeft + (aspectRatio * ph).toInt() + paddingRight
            }
        }

        // Children are measured against the chosen box as exact sizes, whatever modes the parent
        // passed.
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
    }
}
