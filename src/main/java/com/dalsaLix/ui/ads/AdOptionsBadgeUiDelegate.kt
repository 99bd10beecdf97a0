/*
 * Sizes and draws the rounded pill behind the ad options row and answers whether a screen point
 * falls on it. applyLayout sets explicit widths on the sponsored label, the age label and the row
 * from the measured text, so the texts must be set first. draw expects a canvas in rootView
 * coordinates, recomputes the pill from the row's laid-out position on every call and scales both
 * the pill and the row with the ButtonBounce press animation. setPressed and resetPressed drive
 * that animation, and isHit converts screen coordinates into root coordinates for a padded hit
 * test.
 */
package com.dalsaLix.ui.ads

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.fork.extensions.dpToPx
import kotlin.math.ceil
import kotlin.math.min
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.ButtonBounce

/**
 * Owns the ads "sponsored options" badge: the pill behind the sponsored label, the optional
 * age label and the feedback host. Handles its layout, ButtonBounce state and hit-testing.
 */
class AdOptionsBadgeUiDelegate(
    private val rootView: ViewGroup,
    private val linearOptions: LinearLayout,
    private val sponsoredTextView: TextView,
    private val ageTextView: TextView,
    private val feedbackImageView: View,
    private val optionsViewGroup: View,
    bounceView: View = rootView,
    private val bubbleAnchor: View = feedbackImageView,
) {

    /**
     * The side paddings are set on linearOptions in init and also added into the row width in
     * applyLayout, so a change here affects both.
     */
    private val badgePaddingLeftPx: Int = dpToPx(5)
    private val badgePaddingRightPx: Int = dpToPx(2)
    private val badgeGapPx: Int = dpToPx(1)
    private val feedbackFallbackSizePx: Int = dpToPx(13)
    /**
     * The hit area extends 6 dp past the pill on every side.
     */
    private val badgeHitInsetPx: Float = dpToPx(6).toFloat()

    private val badgeBounds = RectF()
    private val badgeHitBounds = RectF()
    private val badgeRect = Rect()
    private val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val badgeBounce = ButtonBounce(bounceView)
    private val badgeLocationOnScreen = IntArray(2)
    /**
     * Holds the last value passed to badgeBounce, so repeated setPressed calls with the same value
     * are ignored.
     */
    private var badgePressedState: Boolean = false

    init {
        linearOptions.setPadding(badgePaddingLeftPx, 0, badgePaddingRightPx, 0)
    }

    private fun getFeedbackSizePx(): Int {
        // Falls back to 13 dp when there are no layout params or the width is not a positive pixel
        // value, such as MATCH_PARENT (-1) or WRAP_CONTENT (-2).
        val lp = feedbackImageView.layoutParams ?: return feedbackFallbackSizePx
        if (lp.width > 0) return lp.width
        return feedbackFallbackSizePx
    }

    private fun centerVerticallyInLinearLayout(view: View) {
        val lp = view.layoutParams as? LinearLayout.LayoutParams ?: return
        // Reassigning layoutParams requests a layout, so it is skipped when the gravity is already
        // centred.
        if (lp.gravity == Gravity.CENTER_VERTICAL) return
        lp.gravity = Gravity.CENTER_VERTICAL
        view.layoutParams = lp
    }

    fun applyLayout(adHolder: AdHolder) {
        linearOptions.gravity = Gravity.CENTER_VERTICAL
        centerVerticallyInLinearLayout(sponsoredTextView)
        centerVerticallyInLinearLayout(ageTextView)
        centerVerticallyInLinearLayout(feedbackImageView)
        centerVerticallyInLinearLayout(optionsViewGroup)

        val showFeedback = adHolder.adAssets.isFeedbackAvailable

        sponsoredTextView.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        ageTextView.gravity = Gravity.CENTER_VERTICAL or Gravity.START

        val sponsoredText = sponsoredTextView.text?.toString().orEmpty().trim()
        // The width is rounded up to whole pixels and capped by maxWidth when one is set; e.g.
        // text measuring 57.3 px becomes 58, or 50 if maxWidth is 50.
        val sponsoredMeasured = ceil(sponsoredTextView.paint.measureText(sponsoredText).toDouble()).toInt().coerceAtLeast(0)
        val sponsoredWidthPx = if (sponsoredTextView.maxWidth > 0) {
            min(sponsoredMeasured, sponsoredTextView.maxWidth)
        } else {
            sponsoredMeasured
        }

        val ageText = ageTextView.text?.toString().orEmpty().trim()
        val showAgeTextLabel = ageTextView.visibility == View.VISIBLE && ageText.isNotEmpty()
        val ageMeasuredWidthPx = if (showAgeTextLabel) {
            ceil(ageTextView.paint.measureText(ageText).toDouble()).toInt().coerceAtLeast(0)
        } else {
            0
        }
        val ageReservedWidthPx = if (showAgeTextLabel) ageMeasuredWidthPx else 0
        val ageGapPx = if (showAgeTextLabel) badgeGapPx else 0

        val sponsoredLL = sponsoredTextView.layoutParams as? LinearLayout.LayoutParams
        // The 1 dp gap before the age label is added to the sponsored label's width rather than
        // set as a margin, and only when the age label shows.
        val desiredSponsoredLeftWidth = sponsoredWidthPx + ageGapPx
        if (sponsoredLL != null && sponsoredLL.width != desiredSponsoredLeftWidth) {
            sponsoredLL.width = desiredSponsoredLeftWidth
            sponsoredTextView.layoutParams = sponsoredLL
        }

        val ageLL = ageTextView.layoutParams as? LinearLayout.LayoutParams
        if (ageLL != null && ageLL.width != ageReservedWidthPx) {
            ageLL.width = ageReservedWidthPx
            ageTextView.layoutParams = ageLL
        }

        val feedbackWidthPx = if (showFeedback) getFeedbackSizePx() else 0
        // Example at density 3: sponsored 58 + gap 3 + age 20 + feedback fallback 39 + padding 15
        // + 6 = 141 px.
        val desiredLeftWidthPx = desiredSponsoredLeftWidth + ageReservedWidthPx + feedbackWidthPx +
            badgePaddingLeftPx + badgePaddingRightPx
        // The width is reassigned only when it changes, which avoids a layout pass when it is
        // already right.
        if (linearOptions.layoutParams.width != desiredLeftWidthPx) {
            val params = linearOptions.layoutParams
            params.width = desiredLeftWidthPx
            linearOptions.layoutParams = params
        }
    }

    fun draw(canvas: Canvas) {
        // When the pill cannot be placed, the row is still reset to scale 1 so it is not left
        // shrunk from an earlier press.
        if (!updateBadgeBounds()) {
            applyBadgeScale(1f)
            return
        }

        // The same scale is applied to the row view and, around the pill centre, to the canvas, so
        // the pill and its contents shrink together.
        val scale = badgeBounce.getScale(0.1f)
        applyBadgeScale(scale)
        // A radius of half the height gives fully rounded ends.
        val radius = badgeBounds.height() / 2f
        val cx = badgeBounds.centerX()
        val cy = badgeBounds.centerY()
        val save = canvas.save()
        canvas.scale(scale, scale, cx, cy)
        // restoreToCount in finally keeps the scale from leaking into later drawing if
        // drawRoundRect throws.
        try {
            canvas.drawRoundRect(badgeBounds, radius, radius, badgePaint)
        } finally {
            canvas.restoreToCount(save)
        }
    }

    fun isHit(x: Float, y: Float): Boolean {
        if (!updateBadgeBounds()) return false
        badgeHitBounds.set(badgeBounds)
        badgeHitBounds.inset(-badgeHitInsetPx, -badgeHitInsetPx)
        // x and y are screen coordinates; subtracting the root's screen position maps them into
        // the root-local space of badgeBounds. Example: root at (0, 200), pill 100..240 x 20..60,
        // inset 18 px gives 82..258 x 2..78, and a touch at screen (90, 210) maps to (90, 10),
        // which is a hit.
        rootView.getLocationOnScreen(badgeLocationOnScreen)
        val localX = x - badgeLocationOnScreen[0]
        val localY = y - badgeLocationOnScreen[1]
        return badgeHitBounds.contains(localX, localY)
    }

    fun setPressed(pressed: Boolean) {
        if (badgePressedState == pressed) return
        badgePressedState = pressed
        badgeBounce.setPressed(pressed)
    }

    fun resetPressed() {
        badgePressedState = false
        badgeBounce.setPressed(false)
        // Unlike setPressed, this always resets the bounce even when the cached state is already
        // false, and it snaps the row scale to 1 at once instead of waiting for draw.
        applyBadgeScale(1f)
    }

    fun updateBadgePaintColor(color: Int, alpha: Float = 0.1f) {
        badgePaint.color = Theme.multAlpha(color, alpha)
    }

    private fun updateBadgeBounds(): Boolean {
        // A hidden or unlaid-out row, or a hidden bubbleAnchor (the feedback view by default),
        // empties the bounds, so draw paints nothing and isHit returns false.
        if (linearOptions.visibility != View.VISIBLE || linearOptions.width <= 0 || linearOptions.height <= 0) {
            badgeBounds.setEmpty()
            return false
        }
        if (bubbleAnchor.visibility != View.VISIBLE) {
            badgeBounds.setEmpty()
            return false
        }
        // The row's own rectangle is offset through its ancestors into rootView coordinates;
        // offsetDescendantRectToMyCoords throws if linearOptions is not a descendant of rootView.
        badgeRect.set(0, 0, linearOptions.width, linearOptions.height)
        rootView.offsetDescendantRectToMyCoords(linearOptions, badgeRect)
        badgeBounds.set(badgeRect)
        return true
    }

    private fun applyBadgeScale(scale: Float) {
        // The pivot at the row centre matches the centre of the canvas scale used for the pill in
        // draw; scale properties are written only when they change.
        linearOptions.pivotX = linearOptions.width / 2f
        linearOptions.pivotY = linearOptions.height / 2f
        if (linearOptions.scaleX != scale) linearOptions.scaleX = scale
        if (linearOptions.scaleY != scale) linearOptions.scaleY = scale
    }
}
