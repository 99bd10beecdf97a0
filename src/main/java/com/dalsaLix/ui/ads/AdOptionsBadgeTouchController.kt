/*
 * Tracks one touch gesture over the ad options badge and its feedback view, and decides on release
 * whether to open the provider's menu or the local fallback menu. handle receives each
 * MotionEvent. A DOWN that lands on the badge or feedback view starts a gesture and records the
 * routing mode and start point, MOVE updates the pressed visuals, UP triggers the action if the
 * finger is on the badge or within touch slop of the start, and CANCEL only clears. The delegate
 * supplies hit-testing, pressed visuals and the menu actions, and reset drops a gesture from
 * outside.
 */
package com.dalsaLix.ui.ads

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import timber.log.Timber

/**
 * Touch state machine for the ads "sponsored options" badge.
 *
 * Routes taps either to the feedback view of the provider layout or to a local fallback menu.
 */
class AdOptionsBadgeTouchController(
    context: Context,
    private val delegate: AdOptionsBadgeTouchDelegate,
) {

    /**
     * Set by a DOWN that hit the badge or feedback view and cleared on UP or CANCEL; while it is
     * false, MOVE, UP and CANCEL fall through and return false.
     */
    private var badgeTouchActive = false
    /**
     * Provider routing is sampled once on DOWN, so a change mid-gesture does not switch the action
     * taken on UP.
     */
    private var badgeUseProviderRouting = false
    private var badgeStartedOnFeedback = false
    private var badgeDownRawX = 0f
    private var badgeDownRawY = 0f
    /**
     * System touch slop in pixels, compared as a squared distance in isWithinBadgeTouchSlop.
     */
    private val badgeTouchSlop: Float = ViewConfiguration.get(context).scaledTouchSlop.toFloat()

    fun handle(ev: MotionEvent): Boolean {
        // With no feedback view, or one that is not visible, nothing is consumed and no state
        // changes, so an active gesture stays active.
        val feedbackView = delegate.feedbackView ?: return false
        if (feedbackView.visibility != View.VISIBLE) return false

        val hitBadge = delegate.isBadgeHit(ev.rawX, ev.rawY)
        // Called for every event before the action switch, including events that end up not
        // consumed.
        val hitFeedback = handleFeedbackViewTouchEvent(feedbackView, ev)
        val hit = hitBadge || hitFeedback
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (hit) {
                    badgeTouchActive = true
                    badgeUseProviderRouting = delegate.isProviderRoutingEnabled()
                    if (StorageGateway.isLogsEnabled()) {
                        Timber.d("Ads badge DOWN | providerRouting=$badgeUseProviderRouting")
                    }
                    badgeStartedOnFeedback = hitFeedback
                    badgeDownRawX = ev.rawX
                    badgeDownRawY = ev.rawY
                    delegate.setBadgePressed(true)
                    updateFeedbackPressedState(feedbackView, ev, hitFeedback)
                    // Events are forwarded to the feedback view only when provider routing is on
                    // and the gesture began on it; MOVE and CANCEL use the same condition, but UP
                    // is never forwarded.
                    if (badgeUseProviderRouting && badgeStartedOnFeedback) {
                        dispatchEventToFeedbackView(feedbackView, ev)
                    }
                    return true
                }
            }

            MotionEvent.ACTION_MOVE -> {
                if (badgeTouchActive) {
                    // A finger that drifts off the badge still counts as pressed while it stays
                    // within slop of the DOWN point; the feedback view shows pressed only if it is
                    // also hit.
                    val insideSlop = hitBadge || isWithinBadgeTouchSlop(ev)
                    delegate.setBadgePressed(insideSlop)
                    updateFeedbackPressedState(feedbackView, ev, insideSlop && hitFeedback)
                    if (badgeUseProviderRouting && badgeStartedOnFeedback) {
                        dispatchEventToFeedbackView(feedbackView, ev)
                    }
                    return true
                }
            }

            MotionEvent.ACTION_UP -> {
                if (badgeTouchActive) {
                    // Example: with an 8 px slop, an UP 5 px right and 6 px down from the DOWN
                    // point gives 25 + 36 = 61 <= 64, so it triggers even off the badge.
                    val shouldTrigger = hitBadge || isWithinBadgeTouchSlop(ev)
                    delegate.setBadgePressed(false)
                    updateFeedbackPressedState(feedbackView, ev, false)
                    if (shouldTrigger) {
                        // With provider routing, the fallback menu opens only when
                        // attemptProviderMenuClick returns false.
                        if (badgeUseProviderRouting) {
                            val providerHandled = delegate.attemptProviderMenuClick()
                            if (StorageGateway.isLogsEnabled()) {
                                Timber.d("Ads badge UP provider | attemptProviderMenuClick=$providerHandled")
                            }
                            if (!providerHandled) {
                                if (StorageGateway.isLogsEnabled()) {
                                    Timber.d("Ads provider badge tap was not handled — falling back to local menu")
                                }
                                delegate.showFallbackMenu()
                            }
                        } else {
                            if (StorageGateway.isLogsEnabled()) {
                                Timber.d("Ads badge UP | showFallbackMenu")
                            }
                            delegate.showFallbackMenu()
                        }
                    }
                    // State is cleared whether or not the tap triggered, so the next DOWN starts
                    // fresh.
                    clearState()
                    return true
                }
            }

            // CANCEL never opens a menu; it only clears the pressed visuals and the state.
            MotionEvent.ACTION_CANCEL -> {
                if (badgeTouchActive) {
                    delegate.setBadgePressed(false)
                    updateFeedbackPressedState(feedbackView, ev, false)
                    if (badgeUseProviderRouting && badgeStartedOnFeedback) {
                        dispatchEventToFeedbackView(feedbackView, ev)
                    }
                    clearState()
                    return true
                }
            }
        }

        return false
    }

    /**
     * Drops in-flight touch state and clears the pressed visuals.
     */
    fun reset() {
        clearState()
        // Unlike clearState, this also clears the feedback view's pressed flag and resets the
        // badge visuals through the delegate.
        delegate.feedbackView?.isPressed = false
        delegate.resetBadgePressed()
    }

    private fun isWithinBadgeTouchSlop(event: MotionEvent): Boolean {
        val dx = event.rawX - badgeDownRawX
        val dy = event.rawY - badgeDownRawY
        // Comparing squares avoids a square root; a distance exactly equal to the slop counts as
        // inside.
        return dx * dx + dy * dy <= badgeTouchSlop * badgeTouchSlop
    }

    private fun clearState() {
        badgeTouchActive = false
        badgeUseProviderRouting = false
        badgeStartedOnFeedback = false
    }
}
