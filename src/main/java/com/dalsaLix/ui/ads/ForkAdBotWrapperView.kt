/*
 * Wraps an ad view holder's view in a clickable frame that splits touches between an options
 * badge, a gesture detector and the ad's own children, and hosts a long-press options popup for
 * the ad. Unless a synthetic click is in progress, each touch first goes to the badge controller.
 * Touches it does not take go to the children and then to a gesture detector. The detector turns
 * single taps into sound control, feedback or ad click-through, and long presses into the popup.
 * The popup is built lazily into popupMenu; its close paths clear that field and call
 * delegate.onHideAdPopupMenu, so the next menu is rebuilt from the current ad holder.
 */
package com.dalsaLix.ui.ads

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.core.graphics.ColorUtils

import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.feature.advertisement.view.AdViewHolder
import com.dalsaLix.fork.enums.DialogTranslationType
import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.fork.extensions.staticCurrentAccount
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.manager.MessagesControllerNavigationSource
import com.dalsaLix.model.translation.TranslationArgs
import com.dalsaLix.utils.extentions.common.vibrate
import com.dalsaLix.utils.helper.AdsPlatformHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper

import org.telegram.messenger.R
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.BulletinFactory
import org.telegram.ui.Components.ItemOptions
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.TranslateAlert2
import org.telegram.ui.Components.blur3.drawable.color.impl.BlurredBackgroundProviderImpl
import org.telegram.ui.LaunchActivity

class ForkAdBotWrapperView(
    context: Context,
    adViewHolder: AdViewHolder,
    private val forkAdBotView: ForkAdBotView,
    private val fragment: BaseFragment,
    private val delegate: ForkAdBotDelegate,
) : FrameLayout(context),
    AdOptionsBadgeTouchDelegate {

    /**
     * Calls back into this view through the AdOptionsBadgeTouchDelegate overrides below to
     * hit-test and press the badge and to route provider menu clicks.
     */
    private val badgeTouchController = AdOptionsBadgeTouchController(context, this)
    /**
     * Null while detached, so gestures are only recognised between onAttachedToWindow and
     * onDetachedFromWindow.
     */
    private var gestureDetector: GestureDetector? = null
    /**
     * Set by the first showContextMenu call and reused by later calls until a close or dismiss
     * path sets it back to null.
     */
    private var popupMenu: ItemOptions? = null

    init {
        isClickable = true
        isFocusable = true
        addView(adViewHolder.adView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT))
        // FOCUS_BEFORE_DESCENDANTS lets the frame itself take focus before any child of the ad
        // view is offered it.
        this.descendantFocusability = FOCUS_BEFORE_DESCENDANTS
    }

    /**
     * requireNotNull throws IllegalArgumentException when the container is missing; the navigation
     * source is re-derived from the fragment on every call.
     */
    fun getAdViewContainer(): AdViewContainer =
        requireNotNull(forkAdBotView.container).apply {
            navigationSource = MessagesControllerNavigationSource.fromFragment(fragment)
        }

    fun getAdBotView(): ForkAdBotView = forkAdBotView

    /**
     * Returns true only when a popup was actually showing; a built but hidden popup is left in
     * place and false is returned.
     */
    fun closePopupMenu(): Boolean =
        if (popupMenu?.isShown == true) {
            forkAdBotView.popupMenuIsShown = false
            popupMenu?.dismiss()
            popupMenu = null
            delegate.onHideAdPopupMenu()
            true
        } else {
            false
        }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // While an injected click is replayed, events skip the badge controller and the detector
        // so the replay cannot trigger badge routing or a second click-through.
        if (forkAdBotView.container?.syntheticClickInProgress == true) {
            return super.dispatchTouchEvent(event)
        }

        // Events taken by the badge controller never reach the children or the gesture detector.
        if (badgeTouchController.handle(event)) {
            return true
        }

        val superResult = super.dispatchTouchEvent(event)
        // isPressed is true only for ACTION_DOWN itself; the next event of any kind clears it
        // again.
        isPressed = event.action == MotionEvent.ACTION_DOWN
        // The detector runs after the children so child click handling and gesture detection can
        // both act on one event; with no detector the result is false.
        val detectorResult = gestureDetector?.onTouchEvent(event) ?: false

        return superResult || detectorResult
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        gestureDetector = GestureDetector(context, AdsBotGestureListener())
    }

    override fun onDetachedFromWindow() {
        closePopupMenu()
        badgeTouchController.reset()
        gestureDetector = null
        super.onDetachedFromWindow()
    }

    private inner class AdsBotGestureListener : GestureDetector.SimpleOnGestureListener() {

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            // Checks run in order and stop at the first true: sound control tap, feedback image
            // tap, then the delegate; a true from isPossibleToClickAd also counts as handled and
            // skips the click-through.
            val handled = forkAdBotView.container?.handTapToSoundControl(e) == true ||
                handleFeedbackViewTouchEvent(forkAdBotView.container?.feedbackImageView, e) ||
                delegate.isPossibleToClickAd()
            if (!handled) {
                dispatchAdClickThroughRoot(getAdViewContainer())
            }

            // Always reports the tap as consumed, whichever branch ran.
            return true
        }

        override fun onLongPress(event: MotionEvent) {
            // The long-press path asks for vibration, unlike the badge fallback menu.
            showContextMenu(needFeedback = true)
        }
    }

    override fun getFeedbackView(): View? = forkAdBotView.container?.feedbackImageView

    override fun isBadgeHit(x: Float, y: Float): Boolean = forkAdBotView.isBotBadgeHit(x, y)

    override fun setBadgePressed(pressed: Boolean) {
        forkAdBotView.setBotBadgePressed(pressed)
    }

    override fun resetBadgePressed() {
        forkAdBotView.resetBotBadgePressed()
    }

    /**
     * True when the ad's provider offers feedback or the container is forwarding to a provider; a
     * missing holder or container yields false.
     */
    override fun isProviderRoutingEnabled(): Boolean {
        val adAssets = getCurrentAdHolder()?.adAssets
        val providerFeedbackAvailable = adAssets?.isFeedbackAvailableForProvider == true
        val container = forkAdBotView.container

        return providerFeedbackAvailable || container?.providerForwardingActive == true
    }

    /**
     * Active forwarding takes priority: its result depends only on a synthetic tap on the provider
     * badge target and never falls back to the feedback image.
     */
    override fun attemptProviderMenuClick(): Boolean {
        val container = forkAdBotView.container
        if (container?.providerForwardingActive == true) {
            val providerBadgeTarget = providerBadgeTarget(container)

            return providerBadgeTarget != null &&
                dispatchSyntheticTapHandled(providerBadgeTarget)
        }

        // Without forwarding, the result is whatever performClick on the feedback image returns,
        // and false when there is no image.
        val adAssets = getCurrentAdHolder()?.adAssets
        if (adAssets?.isFeedbackAvailableForProvider == true) {
            return container
                ?.feedbackImageView
                ?.performClick()
                ?: false
        }

        return false
    }

    /**
     * Opens the same popup as a long press, without vibration.
     */
    override fun showFallbackMenu() {
        showContextMenu(needFeedback = false)
    }

    private fun getCurrentAdHolder(): AdHolder? = forkAdBotView.adHolder

    /**
     * An 18 dp rounded rect in the blurred top panel's background colour with alpha forced to 255,
     * so the scrim is fully opaque.
     */
    private fun createTopPanelScrimBackground(): Drawable {
        val blurredBackgroundProvider = BlurredBackgroundProviderImpl.topPanelChatActivity(fragment.resourceProvider)

        return Theme.createRoundRectDrawable(
            /* rad = */ dpToPx(18),
            /* defaultColor = */ ColorUtils.setAlphaComponent(blurredBackgroundProvider.backgroundColor, 255),
        )
    }

    /**
     * The menu and its item handlers capture adHolder and the advertiser info at build time; a
     * reused menu keeps acting on that holder.
     */
    private fun showContextMenu(needFeedback: Boolean) {
        if (popupMenu == null) {
            val adHolder = getCurrentAdHolder()
            val data = adHolder
                ?.ownAd
                ?.assets
                ?.data
                ?.advertiserInfo
            // Built on the first tap of the sponsor item and reused by later taps within the same
            // menu instance.
            var advertiserInfoSwipeback: ItemOptions? = null

            popupMenu = ItemOptions.makeOptions(
                /* context = */ fragment,
                /* v = */ this@ForkAdBotWrapperView,
                /* setupAsAppBar = */ data.hasInfo(),
            ).apply {
                setScrimViewBackground(createTopPanelScrimBackground())
                setLongPressSelectionEnabled(false)

                // hasInfo is called on the nullable value, and the explicit null check smart-casts
                // data for createAdvertiserInfoSwipeback.
                if (data.hasInfo() && data != null) {
                    add(
                        /* resId = */ R.drawable.msg_channel,
                        /* text = */ telegramString(R.string.SponsoredMessageSponsor),
                    ) {
                        (
                            advertiserInfoSwipeback
                                ?: createAdvertiserInfoSwipeback(
                                    this.context,
                                    data,
                                ) {
                                    BulletinFactory.of(fragment)
                                        .createCopyBulletin(telegramString(R.string.TextCopied))
                                        .show()
                                }.also {
                                    advertiserInfoSwipeback = it
                                }
                            )
                            .let(this::openSwipeback)
                    }
                    addGap()
                }

                add(
                    /* resId = */ R.drawable.fork_ic_restrict_24,
                    /* text = */ telegramString(R.string.Hide),
                ) {
                    // The Hide item opens the premium-required dialog for disabling ads and closes
                    // the menu; the ad itself is not removed here.
                    ForkPremiumHelper.showPremiumRequiredDialog(
                        LaunchActivity.getLastFragment(),
                        ForkPremiumFeatureData.DISABLE_ADS,
                    ) {}

                    popupMenu?.dismiss()
                    popupMenu = null
                    delegate.onHideAdPopupMenu()
                }

                add(
                    /* resId = */ R.drawable.msg_translate,
                    /* text = */ forkString(R.string.chat_long_action_translate),
                ) {
                    // If no holder existed when the menu was built, tapping Translate does nothing
                    // and the menu stays open.
                    if (adHolder != null) {
                        val textToTranslate = adHolder.getTextFromAdToTranslate()

                        // The ad text is passed both as the text to translate and inside
                        // TranslationArgs marked as incoming.
                        TranslateAlert2.showAlert(
                            context,
                            LaunchActivity.getLastFragment(),
                            staticCurrentAccount,
                            "",
                            "",
                            textToTranslate,
                            null,
                            false,
                            null,
                            null,
                            TranslationArgs(DialogTranslationType.INCOMING, textToTranslate, null),
                            null,
                        )

                        popupMenu?.dismiss()
                        popupMenu = null
                        forkAdBotView.popupMenuIsShown = false
                        delegate.onHideAdPopupMenu()
                    }
                }

                // Availability is checked once, when the menu is built, not each time it is shown.
                addIf(
                    AdsPlatformHelper.isEntryAvailable(),
                    R.drawable.fork_filter_icon_channel,
                    forkString(R.string.ads_platform_context_menu_title),
                ) {
                    AdsPlatformHelper.open(fragment)
                    popupMenu?.dismiss()
                    popupMenu = null
                    delegate.onHideAdPopupMenu()
                }

                // Resets the shared state however the menu is dismissed, so the next
                // showContextMenu builds a fresh menu.
                setOnDismiss {
                    popupMenu = null
                    forkAdBotView.popupMenuIsShown = false
                    delegate.onHideAdPopupMenu()
                }
            }
        }

        // Showing, marking the menu shown and notifying the delegate happen on every call,
        // including when an existing menu is reused.
        if (needFeedback) {
            this@ForkAdBotWrapperView.vibrate()
        }
        popupMenu?.show()
        forkAdBotView.popupMenuIsShown = true
        delegate.onShowAdPopupMenu(this)
    }

    companion object

    /**
     * Lets the host track popup visibility and decide whether a single tap is treated as handled
     * before the ad click-through runs.
     */
    interface ForkAdBotDelegate {
        fun onHideAdPopupMenu()

        fun onShowAdPopupMenu(view: ForkAdBotWrapperView)

        fun isPossibleToClickAd(): Boolean
    }
}
