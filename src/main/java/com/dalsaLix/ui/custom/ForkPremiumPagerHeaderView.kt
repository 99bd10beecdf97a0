/*
 * Premium pager header that shows a centered logo over a field of speed-line particles. onLayout
 * sizes the particle drawable, and dispatchDraw paints it before the children. While the view is
 * attached, an endless animator invalidates it on every frame to keep the particles moving, and
 * detaching cancels that animator. Pager offset changes are ignored.
 */
package com.dalsaLix.ui.custom

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.view.Gravity
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.dalsaLix.fork.extensions.dpToPx
import org.telegram.messenger.R
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.Premium.PagerHeaderView
import org.telegram.ui.Components.Premium.SpeedLineParticles

class ForkPremiumPagerHeaderView(
    context: Context
) : FrameLayout(context), PagerHeaderView {

    private val speedLinesDrawable: SpeedLineParticles.Drawable = SpeedLineParticles.Drawable(200).apply {
        init()
        speedScale = 50f
    }

    private var progressAnimator: ValueAnimator? = null

    init {
        AppCompatImageView(context).apply {
            setImageResource(R.drawable.fork_premium_logo)
            addView(this, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER))
        }
    }

    override fun setOffset(offset: Float) = Unit

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        speedLinesDrawable.apply {
            rect.set(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
            screenRect.set(0f, 0f, measuredWidth.toFloat(), measuredHeight.toFloat())
            // rect is shrunk by 100 dp per side and moved down a tenth of the height, while
            // screenRect keeps the full bounds; a 400x300 dp view gives a 200x100 dp rect shifted
            // 30 dp down.
            rect.inset(dpToPx(100).toFloat(), dpToPx(100).toFloat())
            rect.offset(0f, measuredHeight.toFloat() * 0.1f)
        }

        // Runs on every layout pass, after both rects hold the new bounds.
        speedLinesDrawable.resetPositions()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Particles are drawn before super so the logo sits on top of them.
        speedLinesDrawable.onDraw(canvas)
        super.dispatchDraw(canvas)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Endless animator used only to redraw the particles on every frame
        progressAnimator = ValueAnimator.ofFloat(0f).apply {
            addUpdateListener { invalidate() }
            repeatCount = ValueAnimator.INFINITE
            start()
        }
    }

    override fun onDetachedFromWindow() {
        // Cancelling here stops the per-frame invalidations once the view leaves the window.
        progressAnimator?.cancel()
        progressAnimator = null
        super.onDetachedFromWindow()
    }
}
