/*
 * Shows a preview of a chat effect: the cached chat wallpaper, a ChatActionCell title near the
 * top, and a DecorationEffect drawn above the wallpaper. All of it is clipped to a visible height
 * that may be smaller than the laid-out height. setPreviewHeight fixes the measured height and
 * shrinks the visible height if needed, while setVisiblePreviewHeight reveals part of it without a
 * relayout. The effect is drawn against a separately measured detached View, and the cell
 * invalidates itself every frame while an effect is set.
 */
package com.dalsaLix.ui.common.effects

import android.content.Context
import android.graphics.Canvas
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.ui.common.effects.base.DecorationEffect

import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Cells.ChatActionCell
import org.telegram.ui.Components.BackgroundGradientDrawable
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.MotionBackgroundDrawable
import org.telegram.ui.Stories.recorder.StoryEntry

import kotlin.math.ceil

class EffectPreviewCell(
    context: Context
) : FrameLayout(context) {

    private val actionCell: ChatActionCell by unsafeLazy {
        ChatActionCell(context).apply { setCustomText("") }
    }

    private val effectSizeDelegate: View by unsafeLazy {
        View(context)
    }

    /**
     * Height forced by onMeasure. Both setters keep visiblePreviewHeightPx at or below it.
     */
    private var currentPreviewHeightPx = dpToPx(180)
    private var visiblePreviewHeightPx = currentPreviewHeightPx
    private var effect: DecorationEffect? = null
    /**
     * The -1 values make the first ensureEffectDelegateMeasured call always measure.
     */
    private var lastEffectDelegateWidthPx = -1
    private var lastEffectDelegateHeightPx = -1
    private var backgroundGradientDisposable: BackgroundGradientDrawable.Disposable? = null

    init {
        setWillNotDraw(false)
        addView(
            actionCell,
            LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                topMargin = dpToPx(12)
            }
        )
    }

    fun setEffect(effect: DecorationEffect?) {
        this.effect = effect
        invalidate()
    }

    fun setTitle(text: String) {
        actionCell.setCustomText(text)
    }

    fun setPreviewHeight(heightPx: Int) {
        if (currentPreviewHeightPx == heightPx) return
        currentPreviewHeightPx = heightPx
        // The visible height only shrinks here. After the preview grows, it stays where it was
        // until setVisiblePreviewHeight is called.
        visiblePreviewHeightPx = visiblePreviewHeightPx.coerceAtMost(heightPx)
        requestLayout()
        invalidate()
    }

    fun setVisiblePreviewHeight(heightPx: Int) {
        // With a 360px preview, 500 clamps to 360 and -10 clamps to 0.
        val clamped = heightPx.coerceIn(0, currentPreviewHeightPx)
        if (visiblePreviewHeightPx == clamped) return
        visiblePreviewHeightPx = clamped
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height ignores the parent's spec; only the width follows it.
        val exactHeight = MeasureSpec.makeMeasureSpec(currentPreviewHeightPx, MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, exactHeight)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.clipRect(0, 0, measuredWidth, visiblePreviewHeightPx)
        drawChatBackground(canvas)
        effect?.let { currentEffect ->
            val logicalHeightPx = currentPreviewHeightPx + AndroidUtilities.statusBarHeight * 2 + dpToPx(20)
            ensureEffectDelegateMeasured(measuredWidth, logicalHeightPx)
            canvas.save()
            // Shifting up by the status bar height and clipping from that height down maps the
            // clip back to 0..visiblePreviewHeightPx in view coordinates. This hides the effect's
            // top status-bar band.
            canvas.translate(0f, -AndroidUtilities.statusBarHeight.toFloat())
            canvas.clipRect(
                0f,
                AndroidUtilities.statusBarHeight.toFloat(),
                measuredWidth.toFloat(),
                visiblePreviewHeightPx.toFloat() + AndroidUtilities.statusBarHeight
            )
            currentEffect.onDraw(effectSizeDelegate, canvas)
            canvas.restore()
            // Requests another frame so the effect keeps animating for as long as one is set.
            invalidate()
        }
        canvas.restore()
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas.save()
        // Children, the title included, are clipped to the same visible height as the background.
        canvas.clipRect(0, 0, measuredWidth, visiblePreviewHeightPx)
        super.dispatchDraw(canvas)
        canvas.restore()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Releases what drawExactBoundsSize returned in drawChatBackground.
        backgroundGradientDisposable?.dispose()
        backgroundGradientDisposable = null
    }

    private fun ensureEffectDelegateMeasured(widthPx: Int, heightPx: Int) {
        if (lastEffectDelegateWidthPx == widthPx && lastEffectDelegateHeightPx == heightPx) return
        effectSizeDelegate.measure(
            MeasureSpec.makeMeasureSpec(widthPx, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(heightPx, MeasureSpec.EXACTLY)
        )
        lastEffectDelegateWidthPx = widthPx
        lastEffectDelegateHeightPx = heightPx
    }

    private fun drawChatBackground(canvas: Canvas) {
        val wallpaper = Theme.getCachedWallpaperNonBlocking() ?: return
        // While the wallpaper is still loading, redrawing repeats so it appears once ready.
        if (Theme.wallpaperLoadTask != null) {
            invalidate()
        }

        val w = measuredWidth
        val h = measuredHeight
        // Forces full opacity, so the cached drawable draws opaque here whatever alpha it held.
        wallpaper.alpha = 255
        if (wallpaper is ColorDrawable || wallpaper is GradientDrawable || wallpaper is MotionBackgroundDrawable) {
            wallpaper.setBounds(0, 0, w, h)
            // A BackgroundGradientDrawable is drawn through drawExactBoundsSize, and its
            // disposable is kept for onDetachedFromWindow.
            if (wallpaper is BackgroundGradientDrawable) {
                backgroundGradientDisposable = wallpaper.drawExactBoundsSize(canvas, this)
            } else {
                wallpaper.draw(canvas)
            }
            return
        }

        if (wallpaper is BitmapDrawable) {
            val bitmapDrawable = wallpaper
            bitmapDrawable.setFilterBitmap(true)
            if (bitmapDrawable.tileModeX == Shader.TileMode.REPEAT) {
                canvas.save()
                // Tiled bitmaps are drawn under a 2 / density scale, with bounds enlarged by the
                // inverse so they still cover the view. At density 3 the scale is about 0.667 and
                // the bounds become 1.5 times w and h.
                val scale = 2.0f / AndroidUtilities.density
                canvas.scale(scale, scale)
                wallpaper.setBounds(0, 0, ceil(w / scale).toInt(), ceil(h / scale).toInt())
            } else {
                // Center crop: the larger ratio makes the bitmap cover both sides. For example, a
                // 1000x2000 bitmap in a 1080x360 view gets scale 1.08, size 1080x2160 and offset y
                // = -900.
                val scale = maxOf(w / bitmapDrawable.intrinsicWidth.toFloat(), h / bitmapDrawable.intrinsicHeight.toFloat())
                val width = ceil(bitmapDrawable.intrinsicWidth * scale).toInt()
                val height = ceil(bitmapDrawable.intrinsicHeight * scale).toInt()
                val x = (w - width) / 2
                val y = (h - height) / 2
                canvas.save()
                canvas.clipRect(0, 0, width, h)
                wallpaper.setBounds(x, y, x + width, y + height)
            }
            // Both branches called canvas.save, so this single restore balances either one.
            bitmapDrawable.draw(canvas)
            canvas.restore()
            return
        }

        // Other drawable types are drawn by StoryEntry.
        StoryEntry.drawBackgroundDrawable(canvas, wallpaper, w, h)
    }
}
