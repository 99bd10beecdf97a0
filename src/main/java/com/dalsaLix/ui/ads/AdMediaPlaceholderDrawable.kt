/*
 * Paints a placeholder for ad media: a rounded rectangle filled with a top-to-bottom gradient
 * between two colours, with a glyph drawable centred on top. onBoundsChange builds the gradient
 * and places the glyph, so draw relies on bounds having been set first. Alpha and colour filter go
 * to both the gradient paint and the glyph.
 */
package com.dalsaLix.ui.ads

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.min

internal class AdMediaPlaceholderDrawable(
    private val glyph: Drawable,
    private val groundTopColor: Int,
    private val groundBottomColor: Int,
    private val cornerRadiusPx: Float,
) : Drawable() {

    private val groundPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    private val groundRect = RectF()

    override fun onBoundsChange(bounds: Rect) {
        groundRect.set(bounds)
        // The gradient runs from the top edge to the bottom edge at x = 0, so only its vertical
        // position matters, and CLAMP keeps the end colours past those edges.
        groundPaint.shader = LinearGradient(
            0f,
            groundRect.top,
            0f,
            groundRect.bottom,
            groundTopColor,
            groundBottomColor,
            Shader.TileMode.CLAMP,
        )
        // The glyph is a centered square fitting the shorter side
        val size = min(bounds.width(), bounds.height()).coerceAtLeast(0)
        // Example: for bounds 200x120 at (0,0), size is 120, left is 40 and top is 0, so the glyph
        // spans 40..160 horizontally.
        val left = bounds.left + (bounds.width() - size) / 2
        val top = bounds.top + (bounds.height() - size) / 2
        glyph.setBounds(left, top, left + size, top + size)
    }

    override fun draw(canvas: Canvas) {
        if (isDrawingMediaSample) return
        canvas.drawRoundRect(groundRect, cornerRadiusPx, cornerRadiusPx, groundPaint)
        glyph.draw(canvas)
    }

    override fun setAlpha(alpha: Int) {
        groundPaint.alpha = alpha
        glyph.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        groundPaint.colorFilter = colorFilter
        glyph.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
