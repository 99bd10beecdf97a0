/*
 * Places one HintView2 tooltip inside a container ViewGroup and keeps its pointer over an anchor
 * view while layout and scrolling change. showHint hides any earlier hint, builds a full-size
 * HintView2 and adds it, sizes it once the container has a width, and registers anchor-layout,
 * global-layout and scroll listeners that all call updateHintPosition. updateHintPosition turns
 * screen coordinates into container content coordinates. It fades the hint out or back in as the
 * pointer leaves or re-enters the band left free by the occlusion getter, then places the bubble
 * through padding and a joint offset. hideHint and the hint's own hidden listener both clear the
 * shared state and detach the listeners, and suspendHint lets a caller force the fade-out.
 */
package com.dalsaLix.utils.hints

import android.view.View
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.fork.utils.Callbacks.ReturnableCallback
import com.dalsaLix.fork.utils.Callbacks.ReturnableCallback1
import com.dalsaLix.utils.extentions.common.invisible
import com.dalsaLix.utils.extentions.common.removeSelfFromParent
import com.dalsaLix.utils.extentions.common.visible
import com.dalsaLix.utils.extentions.delegate.unsafeLazy
import kotlin.math.max
import kotlin.math.min
import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.Stories.recorder.HintView2

/**
 * Helper for attaching Telegram HintView2 to views. Maintains its tooltip view across
 * layout/scroll changes such that the pointer remains directly over the anchor.
 */
class HintsHelper @JvmOverloads constructor(
    sideMarginDp: Int = 4,
    private val containerView: ViewGroup,
    private val extraTopOffsetGetter: ReturnableCallback<Int> = ReturnableCallback { 0 },
    /** Accepts current hint view's ID and must return a pair of
     *  the occlusion in pixels at the top and at the bottom of the container view. */
    private val verticalOcclusionsGetter: ReturnableCallback1<Int, Pair<Int, Int>> =
        ReturnableCallback1<Int, Pair<Int, Int>> { 0 to 0 }
) {

    // Reused buffers for getLocationOnScreen, so position updates allocate no arrays.
    private val anchorLocation = IntArray(2)
    private val containerLocation = IntArray(2)
    // Used both as the clamp margin for the pointer X and as the hint view's left and right
    // padding.
    private val sideMarginPx by unsafeLazy { sideMarginDp.dpToPx() }
    private var hintView: HintView2? = null

    // currentHintId is reset to ID_NO_HINT by hideHint and by the current hint's hidden listener.
    val isShowingHint: Boolean get() = currentHintId != ID_NO_HINT

    private var currentHintId: Int = ID_NO_HINT
    private var anchorView: View? = null
    // Fraction from 0 to 1 across the content width that sets where the pointer sits on the
    // bubble.
    private var jointPosition = 0.5f
    private var extraX: Int = 0
    private var extraY: Int = 0
    private var isUnderView: Boolean = false
    private var onHiddenCallback: Callback? = null
    private var alphaAnimator: ViewPropertyAnimator? = null
    // isSuspended means the hint is currently faded out, for any reason; isSuspendedByCaller is
    // set only through suspendHint and stops the automatic fade-in.
    private var isSuspended = false
    private var isSuspendedByCaller = false
    private val fadeInterpolator by unsafeLazy { AccelerateInterpolator() }

    // Held as single lazy instances so detachListeners can remove exactly the objects that were
    // added.
    private val anchorLayoutListener by unsafeLazy {
        View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            updateHintPosition()
        }
    }
    private val globalLayoutListener by unsafeLazy { ViewTreeObserver.OnGlobalLayoutListener { updateHintPosition() } }
    private val scrollChangedListener by unsafeLazy { ViewTreeObserver.OnScrollChangedListener { updateHintPosition() } }

    /**
     * Display a new hint.
     * @param anchorView View to which the hint is attached.
     * @param text Displayed text.
     * @param isUnderView Whether to display hint under [anchorView].
     * @param joint Initial joint communicating hint's source X position,
     * later adjusted by [updateHintPosition].
     * @param extraX Extra X offset for the hint.
     * @param extraY Extra Y offset for the hint.
     * @param hasCloseButton Whether to include the close button.
     * @param duration Automatic hide duration in ms or -1 if it should not time out.
     * @param onHiddenCallback Callback triggered when the hint is hidden.
     */
    @JvmOverloads
    fun showHint(
        hintId: Int = -1,
        anchorView: View,
        text: CharSequence,
        isUnderView: Boolean,
        joint: Float,
        hasCloseButton: Boolean = false,
        duration: Long = -1L,
        extraX: Int = anchorView.width / 2,
        extraY: Int = 0,
        onHiddenCallback: Callback? = null
    ) {
        // Clears the previous hint's listeners and state. The old view's hidden listener captured
        // its own callback, so that callback still fires when the old view finishes hiding.
        hideHint() // Hide the current hint at first

        this.anchorView = anchorView
        this.isUnderView = isUnderView
        // A joint of 1.3 becomes 1.0, and -0.2 becomes 0.0.
        jointPosition = joint.coerceIn(0f, 1f)
        this.extraX = extraX
        this.extraY = extraY
        this.onHiddenCallback = onHiddenCallback

        val hintView = HintView2(containerView.context, if (isUnderView) UNDER_VIEW else ABOVE_VIEW)
            .setMultilineText(true)
            .setDuration(duration)
            .setCloseButton(hasCloseButton)
            .setHideByTouch(true)
            .useScale(true)
            .setText(text)
            .setJoint(joint, 0f)
            .apply {
                // Runs when this particular view finishes hiding. Helper state is cleared only if
                // this view is still the current hint, so a late-hiding old view cannot wipe a
                // newer one.
                setOnHiddenListener {
                    removeSelfFromParent()
                    if (this@HintsHelper.hintView === this) {
                        this@HintsHelper.currentHintId = ID_NO_HINT
                        this@HintsHelper.detachListeners()
                        this@HintsHelper.anchorView = null
                        this@HintsHelper.hintView = null
                    }
                    onHiddenCallback?.invoke()
                }
            }
        // MATCH_PARENT lets updateHintPosition place the bubble inside the container purely
        // through padding.
        containerView.addView(hintView, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Taking the larger of the measured and actual width covers a container that is measured
        // but not yet laid out. Example: measured 1080, width 0, padding 16 + 16 gives 1048.
        val containerWidth = (max(containerView.measuredWidth, containerView.width) -
                containerView.paddingLeft -
                containerView.paddingRight).coerceAtLeast(0)
        if (containerWidth > 0) {
            setHintMaxWidth(hintView, containerWidth)
            updateHintPosition()
            hintView.show()
        } else if (containerView.isLaidOut && !containerView.isLayoutRequested) {
            val containerWidth2 = (containerView.width -
                    containerView.paddingLeft -
                    containerView.paddingRight).coerceAtLeast(0)
            setHintMaxWidth(hintView, containerWidth2)
            updateHintPosition()
            hintView.show()
        } else {
            // No usable width yet, so sizing and showing wait for the container's next layout.
            containerView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View?, left: Int, top: Int, right: Int,
                    bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
                ) {
                    // One-shot listener: it removes itself before doing anything else.
                    view?.removeOnLayoutChangeListener(this)
                    // Skips the work if this hint was replaced or hidden while waiting for layout.
                    if (this@HintsHelper.hintView !== hintView) return
                    val containerWidth3 = (containerView.width -
                            containerView.paddingLeft -
                            containerView.paddingRight).coerceAtLeast(0)
                    setHintMaxWidth(hintView, containerWidth3)
                    updateHintPosition()
                    hintView.show()
                }
            })
        }

        // Stored as current only after the view has been added; the hint is repositioned by the
        // listeners registered below.
        this.hintView = hintView
        currentHintId = hintId

        // All three sources funnel into updateHintPosition, and detachListeners removes them
        // again.
        anchorView.addOnLayoutChangeListener(anchorLayoutListener)
        containerView.viewTreeObserver.apply {
            addOnGlobalLayoutListener(globalLayoutListener)
            addOnScrollChangedListener(scrollChangedListener)
        }
    }

    fun updateHintPosition() {
        val hintView = hintView ?: return
        val anchorView = anchorView
        // A detached anchor or container hides the hint, except while it is suspended, in which
        // case it stays faded out.
        if (anchorView == null || !anchorView.isAttachedToWindow || !containerView.isAttachedToWindow) {
            if (!isSuspended) hideHint()
            return
        }

        // Get coordinates of views on screen.
        containerView.getLocationOnScreen(containerLocation)
        anchorView.getLocationOnScreen(anchorLocation)
        // Compute effective content space in the container, excluding padding.
        val containerLeftPadding = containerView.paddingLeft
        val containerTopPadding = containerView.paddingTop
        val containerRightPadding = containerView.paddingRight
        val containerBottomPadding = containerView.paddingBottom
        val containerContentWidth = (containerView.width - containerLeftPadding - containerRightPadding).coerceAtLeast(0)
        val containerContentHeight = (containerView.height - containerTopPadding - containerBottomPadding).coerceAtLeast(0)
        // Compute relative coordinates of the anchor. Y is not limited since we need to know
        // if the anchor is above or below the visible region to hide or show the hint.
        val anchorX = anchorLocation[0] - containerLocation[0] - containerLeftPadding
        val anchorY = anchorLocation[1] - containerLocation[1] - containerTopPadding
        // Keeps the pointer within the side margins. Example: content width 1048 and margin 12
        // give range 12..1036, so anchorX 184 plus extraX 50 gives 234.
        val hintX = (anchorX + extraX).coerceIn(
            sideMarginPx,
            (containerContentWidth - sideMarginPx).coerceAtLeast(sideMarginPx)
        )
        // Pointer tip Y: the anchor's bottom edge for a hint under the view, its top edge
        // otherwise, shifted by extraY and the extra top offset.
        val hintY = anchorY + extraY - extraTopOffsetGetter() + if (isUnderView) anchorView.height else 0

        // Update visibility
        verticalOcclusionsGetter(currentHintId).let { (topOcclusionPx, bottomOcclusionPx) ->
            val safeTopPx = (topOcclusionPx - containerTopPadding).coerceAtLeast(0)
            val safeBottomPx = (containerContentHeight - bottomOcclusionPx).coerceAtLeast(0)
            // Inside the band the hint is faded in, outside it is faded out. Example: top
            // occlusion 100 and top padding 20 give safeTop 80; height 1500 and bottom occlusion
            // 200 give safeBottom 1300; a hintY of 50 suspends the hint.
            val isEndangered = hintY in safeTopPx..safeBottomPx
            if (!isEndangered && !isSuspended) {
                animateSuspension(hintView, true)
            } else if (isEndangered && isSuspended && !isSuspendedByCaller) {
                animateSuspension(hintView, false)
                // Raises the returning hint above any siblings added while it was hidden.
                containerView.bringChildToFront(hintView)
            }
        }

        // Update y position
        if (isUnderView) {
            // Top padding pushes the bubble down to the pointer Y, clamped to the content height.
            hintView.setPadding(
                sideMarginPx,
                hintY.coerceIn(0, containerContentHeight),
                sideMarginPx,
                0
            )
        } else {
            // Bottom padding equals the distance from the pointer Y to the content bottom.
            // Example: height 1500 and hintY 400 give 1100.
            hintView.setPadding(
                sideMarginPx,
                0,
                sideMarginPx,
                (containerContentHeight - hintY).coerceIn(0, containerContentHeight)
            )
        }
        // Update X position
        val hintJointX = AndroidUtilities.lerp(
            hintView.paddingLeft.toFloat(),
            (containerContentWidth - hintView.paddingRight).toFloat(),
            jointPosition
        )
        // hintJointX is where the pointer would sit with no offset, so the offset moves it onto
        // hintX. Example: padding 12, width 1048 and joint 0.5 give 12 + 0.5 × (1036 − 12) = 524;
        // a hintX of 234 gives an offset of −290.
        hintView.setJointPx(jointPosition, hintX - hintJointX)
        hintView.invalidate()
    }

    fun suspendHint(isSuspended: Boolean) {
        // Repeated calls with the same value do nothing.
        if (isSuspended == isSuspendedByCaller) {
            return
        }
        isSuspendedByCaller = isSuspended
        if (!isSuspended) {
            // Recomputing the position fades the hint back in only if its pointer lies inside the
            // free band.
            updateHintPosition()
        } else {
            hintView?.let { hintView ->
                animateSuspension(hintView, true)
            }
        }
    }

    // Lets a caller dismiss its own hint without closing one shown later under a different id.
    fun hideHintWithId(id: Int) {
        if (currentHintId == id) {
            hideHint()
        }
    }

    // hide() starts the view's own hide; its hidden listener later removes it. Clearing state here
    // makes that listener's identity check fail, so it leaves newer hints alone.
    fun hideHint() {
        alphaAnimator?.cancel()
        alphaAnimator = null
        hintView?.hide()
        detachListeners()
        hintView = null
        anchorView = null
        currentHintId = ID_NO_HINT
        onHiddenCallback = null
    }

    private fun setHintMaxWidth(view: HintView2, width: Int) {
        // The result is the smaller of 85% of the width left after both side margins and
        // cutInFancyHalf's value. Example: (1048 − 24) × 0.85 gives 870.
        view.setMaxWidthPx(
            min(
                ((width - sideMarginPx * 2) * 0.85f).toInt(),
                HintView2.cutInFancyHalf(view.text, view.textPaint)
            )
        )
    }

    private fun detachListeners() {
        anchorView?.removeOnLayoutChangeListener(anchorLayoutListener)
        // Removing listeners from a dead ViewTreeObserver throws, hence the isAlive check.
        containerView.viewTreeObserver
            .takeIf { it.isAlive }
            ?.apply {
                removeOnGlobalLayoutListener(globalLayoutListener)
                removeOnScrollChangedListener(scrollChangedListener)
            }
        // Resets suspension so the next hint starts out visible.
        isSuspended = false
        isSuspendedByCaller = false
        alphaAnimator?.cancel()
        alphaAnimator = null
    }

    private fun animateSuspension(view: View, isSuspended: Boolean) {
        // Set at the start rather than at animation end, so updates that arrive mid-fade do not
        // start the same fade again.
        this.isSuspended = isSuspended

        alphaAnimator?.cancel()
        if (!isSuspended) {
            if (view.visibility != VISIBLE) {
                view.visible()
            }
            // A fade-in from partial alpha restarts from 0, so every fade-in runs the full range.
            if (view.alpha < 1f) {
                view.alpha = 0f
            }
        }
        alphaAnimator = view.animate()
            .alpha(if (isSuspended) 0f else 1f)
            .setDuration(150L)
            .setInterpolator(fadeInterpolator)
            .withEndAction {
                // A suspended hint ends fully transparent and is then made invisible.
                if (isSuspended) {
                    view.alpha = 0f
                    view.invisible()
                } else {
                    view.alpha = 1f
                }
                alphaAnimator = null
            }
    }

    private companion object {
        /**
         * The value that isShowingHint and hideHintWithId compare against.
         */
        private const val ID_NO_HINT = 0

        // HintView2 directions used for hints under and above the anchor
        private const val UNDER_VIEW = 1
        private const val ABOVE_VIEW = 3
    }
}
