/*
 * Shows and hides a blurred frame layout by animating one margin while fading its alpha. The
 * margin is picked by animationDirection and moves between 0 and plus or minus animationDistance.
 * showOrHide is the only public entry point. It cancels any running animator first, so at most one
 * animation moves the margin at a time. Margins are given in dp, converted to px, then shifted by
 * a pixel offset a subclass can supply. The layout params must be MarginLayoutParams; otherwise
 * only visibility and alpha change.
 */
package com.dalsaLix.fork.utils

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import androidx.core.animation.doOnCancel
import androidx.core.animation.doOnEnd
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.inverse
import com.dalsaLix.utils.extentions.common.gone
import com.dalsaLix.utils.extentions.common.visible
import org.telegram.ui.Components.BlurredFrameLayout
import org.telegram.ui.Components.CubicBezierInterpolator
import org.telegram.ui.Components.SizeNotifierFrameLayout

/**
 * animationDistance is in dp and is a lambda, so its value is read again on every show or hide.
 */
abstract class ShowHideView(
    context: Context,
    sizeNotifierFrameLayout: SizeNotifierFrameLayout,
    hideOnInit: Boolean = false,
    val animationDistance: () -> Number,
    private val animationDirection: Int = Gravity.TOP,
    private val animationInterpolator: TimeInterpolator = CubicBezierInterpolator.DEFAULT,
    private val animationDuration: Long = 300,
) : BlurredFrameLayout(context, sizeNotifierFrameLayout) {

    private var animator: ValueAnimator? = null

    init {
        // Hiding happens without animation. If layoutParams is not yet assigned at construction,
        // only visibility and alpha are applied.
        if (hideOnInit) {
            showOrHide(show = false, animated = false)
        }
    }

    protected open fun getStaticMarginOffsetPx(): Int = 0

    fun showOrHide(show: Boolean, animated: Boolean, onEnd: (() -> Unit)? = {}) {
        // Cancelling fires the old animator's end callback too. The flag below stops that callback
        // from hiding the view or running the old onEnd.
        animator?.cancel()

        if (animated) {
            // When showing, the view must be visible for the whole animation. When hiding, it
            // stays visible until the animation ends.
            if (show) visible()

            // For example, with TOP and a distance of 56, show animates from -56 to 0 and hide
            // from 0 to -56. With BOTTOM, show runs from 56 to 0.
            animator = ValueAnimator.ofInt(getStartMargin(show), getEndMargin(show)).apply {
                var isAnimationCancelled = false

                addUpdateListener {
                    val value = it.animatedValue as Int
                    updateMargin(value)
                    updateAlpha(alpha = it.animatedFraction.inverse(!show))
                }

                doOnCancel { isAnimationCancelled = true }

                doOnEnd {
                    if (isAnimationCancelled) return@doOnEnd

                    if (!show) gone()
                    onEnd?.invoke()

                }

                duration = animationDuration
                interpolator = animationInterpolator

                start()
            }

        } else {
            // The non-animated path jumps straight to the end state and never calls onEnd.
            if (show) {
                visible()
                updateAlpha()
            } else {
                gone()
                updateAlpha(0f)
            }

            updateMargin(getEndMargin(show))
        }
    }

    private fun updateMargin(margin: Int) {
        val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
        // For example, -56 dp becomes its pixel value, then getStaticMarginOffsetPx is added,
        // which is 0 unless a subclass overrides it.
        val finalMargin = margin.dpToPx() + getStaticMarginOffsetPx()
        // Only the four edge gravities are handled. Any other value, such as START, END or CENTER,
        // throws.
        when (animationDirection) {
            Gravity.TOP -> params.topMargin = finalMargin
            Gravity.BOTTOM -> params.bottomMargin = finalMargin
            Gravity.LEFT -> params.leftMargin = finalMargin
            Gravity.RIGHT -> params.rightMargin = finalMargin
            else -> throw IllegalArgumentException("Unsupported gravity")
        }

        // Assigning the params back is what makes the view lay itself out again with the new
        // margin.
        layoutParams = params
    }

    private fun updateAlpha(alpha: Float = 1f) {
        this.alpha = alpha
    }

    /**
     * The hide end value equals the show start value, so showing and hiding mirror each other.
     */
    private fun getEndMargin(show: Boolean): Int = if (show) 0
    else {
        if (isNegative(animationDirection)) -animationDistance().toInt()
        else animationDistance().toInt()
    }

    private fun getStartMargin(show: Boolean): Int =
        if (show) {
            if (isNegative(animationDirection)) -animationDistance().toInt()
            else animationDistance().toInt()
        } else {
            0
        }

    /**
     * TOP and LEFT get negative margins, so a hidden view sits pushed out past that edge.
     */
    private fun isNegative(direction: Int): Boolean = direction == Gravity.TOP || direction == Gravity.LEFT
}
