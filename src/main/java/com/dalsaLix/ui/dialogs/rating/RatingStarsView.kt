/*
 * Builds a horizontal row of five tappable stars that takes a single rating, fills the tapped star
 * and every star before it, and reports the value through onRated. A tap is ignored once a rating
 * is set or while locked, and reset clears both so another rating can be taken. For ratings of
 * four or five, a one-shot Lottie sparkle view is added to the ViewGroup supplied by sparkleHost
 * and placed over the tapped star. That view is removed when its animation ends or when
 * dismissSparkles fades it out. Each star is a StarView that cross-fades an outline icon with a
 * filled icon.
 */
package com.dalsaLix.ui.dialogs.rating

import android.content.Context
import android.graphics.PorterDuff
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.RLottieImageView

/**
 * sparkleHost is asked for its container on every sparkle; returning null skips the sparkles while
 * the rating is still taken and reported.
 */
class RatingStarsView(
    context: Context,
    private val sparkleHost: () -> ViewGroup?,
    private val onRated: (stars: Int) -> Unit,
) : LinearLayout(context) {

    private companion object {
        const val STAR_COUNT = 5
        const val STAR_SIZE_DP = 38
        const val STAR_ICON_DP = 30
        const val SPARKLE_MIN_RATING = 4
        const val SPARKLE_SIZE_DP = 108
        const val POP_SCALE_FROM = 0.8f
    }

    /**
     * 0 means no rating yet; otherwise it is 1 to STAR_COUNT, and onStarTapped accepts only the
     * first tap until reset.
     */
    private var rating = 0
    private var isLocked = false
    /**
     * The sparkle view currently shown, kept so dismissSparkles can fade it; it is cleared by
     * whichever of dismissal or animation end runs first.
     */
    private var sparkles: RLottieImageView? = null

    private val stars: List<StarView> = List(STAR_COUNT) { StarView(context) }

    init {
        orientation = HORIZONTAL
        stars.forEachIndexed { index, star ->
            star.setOnClickListener { onStarTapped(index + 1) }
            addView(star, LayoutHelper.createLinear(STAR_SIZE_DP, STAR_SIZE_DP))
        }
        // Theme colors are applied once here; updateColors must be called again after a theme
        // change.
        updateColors()
    }

    fun setLocked(locked: Boolean) {
        isLocked = locked
    }

    fun reset() {
        rating = 0
        isLocked = false
        // Not animated, so a reused row shows empty stars at once; a sparkle view already shown is
        // left alone.
        stars.forEach { it.setFilled(false, animated = false) }
    }

    fun dismissSparkles() {
        // Clearing the field before the fade keeps the end listener in showSparkles from treating
        // this view as current.
        val view = sparkles ?: return
        sparkles = null
        view.animate().alpha(0f).setDuration(200).withEndAction {
            (view.parent as? ViewGroup)?.removeView(view)
        }.start()
    }

    fun updateColors() {
        val unfilledColor = Theme.getColor(Theme.key_windowBackgroundWhiteGrayText)
        val filledColor = Theme.getColor(Theme.key_color_yellow)
        stars.forEach { it.setColors(unfilledColor, filledColor) }
    }

    private fun onStarTapped(stars: Int) {
        if (rating != 0 || isLocked) return
        rating = stars
        // Example: tapping the fourth star gives stars = 4, so indices 0 to 3 fill and index 4
        // stays empty.
        this.stars.forEachIndexed { index, star -> star.setFilled(index < stars, animated = true) }
        if (stars >= SPARKLE_MIN_RATING) {
            // stars - 1 turns the 1-based rating back into the index of the tapped star.
            showSparkles(this.stars[stars - 1])
        }
        onRated(stars)
    }

    private fun showSparkles(anchor: StarView) {
        val host = sparkleHost() ?: return

        val size = AndroidUtilities.dp(SPARKLE_SIZE_DP.toFloat())
        val view = RLottieImageView(context).apply {
            setAnimation(R.raw.rate, SPARKLE_SIZE_DP, SPARKLE_SIZE_DP)
            setColorFilter(Theme.getColor(Theme.key_color_yellow))
        }

        // Both positions are in window coordinates, so their difference is the anchor's offset
        // inside host however deeply it is nested.
        val anchorLoc = IntArray(2).also { anchor.getLocationInWindow(it) }
        val hostLoc = IntArray(2).also { host.getLocationInWindow(it) }
        host.addView(view, FrameLayout.LayoutParams(size, size, Gravity.TOP or Gravity.LEFT))
        // Padding is subtracted because the layout params pin the view to the host's padded
        // top-left. Adding half of (anchor width - size) centers the sparkle on the star: a 38dp
        // star under a 108dp sparkle gives -35dp.
        view.translationX = anchorLoc[0] - hostLoc[0] - host.paddingLeft + (anchor.width - size) / 2f
        view.translationY = anchorLoc[1] - hostLoc[1] - host.paddingTop + (anchor.height - size) / 2f

        view.setOnAnimationEndListener {
            // The removal is posted to the UI thread, and the identity check keeps a newer sparkle
            // reference from being cleared.
            AndroidUtilities.runOnUIThread {
                if (sparkles === view) sparkles = null
                host.removeView(view)
            }
        }
        sparkles = view
        view.playAnimation()
    }

    /**
     * Two same-size icons are stacked, so the fill state is an alpha cross-fade rather than an
     * image swap.
     */
    private class StarView(context: Context) : FrameLayout(context) {

        private val emptyStar = ImageView(context).apply {
            setImageResource(R.drawable.fork_rating_star)
        }

        private val filledStar = ImageView(context).apply {
            setImageResource(R.drawable.fork_rating_star_filled)
            alpha = 0f
        }

        init {
            background = Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector), Theme.RIPPLE_MASK_CIRCLE_20DP)
            addView(emptyStar, LayoutHelper.createFrame(STAR_ICON_DP, STAR_ICON_DP, Gravity.CENTER))
            addView(filledStar, LayoutHelper.createFrame(STAR_ICON_DP, STAR_ICON_DP, Gravity.CENTER))
        }

        fun setColors(unfilled: Int, filled: Int) {
            emptyStar.setColorFilter(unfilled, PorterDuff.Mode.SRC_IN)
            filledStar.setColorFilter(filled, PorterDuff.Mode.SRC_IN)
            Theme.setSelectorDrawableColor(background, Theme.getColor(Theme.key_listSelector), true)
        }

        fun setFilled(filled: Boolean, animated: Boolean) {
            val target = if (filled) 1f else 0f
            // Cancelling first lets a new state override an animation that is still running.
            emptyStar.animate().cancel()
            filledStar.animate().cancel()
            if (!animated) {
                emptyStar.alpha = 1f - target
                filledStar.alpha = target
                filledStar.scaleX = 1f
                filledStar.scaleY = 1f
                return
            }
            emptyStar.animate().alpha(1f - target).setDuration(250).start()
            // Only filling pops the icon up from 0.8 to 1; emptying fades the filled icon out at
            // its current scale.
            if (filled) {
                filledStar.scaleX = POP_SCALE_FROM
                filledStar.scaleY = POP_SCALE_FROM
            }
            filledStar.animate()
                .alpha(target).scaleX(1f).scaleY(1f)
                .setDuration(250).start()
        }
    }
}
