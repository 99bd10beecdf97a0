/*
 * Rounds the corners of its first child only when that child holds surface media, by drawing the
 * children into an offscreen layer and erasing the area outside a rounded rect. The erase path is
 * rebuilt when the size or radius changes, and the media check is cached by the child's child
 * count.
 */
package com.dalsaLix.ui.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Clips its media surface with a given corner radius by erasing (DST_OUT) the pixels outside
 * the rounded rect. Only applied when the content holds surface media.
 */
internal open class RoundedMediaFrame(context: Context) : FrameLayout(context) {

    var cornerRadiusPx: Float = 0f
        set(value) {
            // Skips the path rebuild and redraw when the radius is unchanged.
            if (field == value) return
            field = value
            rebuildCutout()
            invalidate()
        }

    /**
     * Holds only the corner regions, the full bounds minus the rounded rect; rounded and bounds
     * are reused scratch objects.
     */
    private val cutout = Path()
    private val rounded = Path()
    private val bounds = RectF()
    private val eraser = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
    }
    private var hasSurfaceContent = false
    /**
     * Starts at -1, which no child count equals, so the first needsCutout call always runs the
     * media check.
     */
    private var surfaceSignature = -1

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rebuildCutout()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Draws normally when the radius is zero, the view is not yet sized (empty cutout) or
        // there is no surface media.
        if (cornerRadiusPx <= 0f || cutout.isEmpty || !needsCutout()) {
            super.dispatchDraw(canvas)
            return
        }
        // The separate layer makes DST_OUT erase only the children's pixels, not whatever was
        // already drawn beneath this view.
        val layer = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
        super.dispatchDraw(canvas)
        canvas.drawPath(cutout, eraser)
        canvas.restoreToCount(layer)
    }

    /**
     * Checks whether the first child holds surface media content; the check is only repeated
     * when that child's child count changes.
     */
    private fun needsCutout(): Boolean {
        val content = getChildAt(0) as? ViewGroup ?: return false
        val signature = content.childCount
        if (signature != surfaceSignature) {
            surfaceSignature = signature
            hasSurfaceContent = content.hasSurfaceMediaContent()
        }
        return hasSurfaceContent
    }

    private fun rebuildCutout() {
        cutout.reset()
        // With no radius or size, the cutout stays empty, which dispatchDraw treats as no
        // clipping.
        if (cornerRadiusPx <= 0f || width <= 0 || height <= 0) return
        bounds.set(0f, 0f, width.toFloat(), height.toFloat())
        rounded.reset()
        rounded.addRoundRect(bounds, cornerRadiusPx, cornerRadiusPx, Path.Direction.CW)
        cutout.addRect(bounds, Path.Direction.CW)
        // For a 100 by 60 view with a 12 px radius, the result is four corner slivers, each inside
        // a 12 by 12 square.
        cutout.op(rounded, Path.Op.DIFFERENCE)
    }
}
