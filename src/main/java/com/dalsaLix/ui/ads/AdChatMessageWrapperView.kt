/*
 * Hosts one ad view inside the chat list and decides which touches reach it, which opens an
 * options popup and which go to the ad's badge. The inner AdChatMessageCell is found by a fresh
 * search each time it is needed, not held as a field. Each touch goes first to the badge
 * controller, which calls back through the delegate overrides here. Next it goes to the child
 * views, unless the press began outside the cell's touchable area, and then to a gesture detector
 * whose long press builds the popup. The popup is built once and cached until it is dismissed,
 * detached, or cleared by one of its own actions.
 */
package com.dalsaLix.ui.ads

import android.content.Context
import android.graphics.Rect
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.feature.advertisement.view.AdViewHolder
import com.dalsaLix.fork.enums.DialogTranslationType
import com.dalsaLix.fork.enums.ForkPremiumFeatureData
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.getStaticCurrentAccount
import com.dalsaLix.fork.extensions.otherSettings
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.manager.MessagesControllerNavigationSource
import com.dalsaLix.model.translation.TranslationArgs
import com.dalsaLix.storage.domain.model.advertisement.AdvertiserInfoData
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.extentions.common.vibrate
import com.dalsaLix.utils.helper.AdsPlatformHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.telegram.messenger.ChatObject
import org.telegram.messenger.R
import org.telegram.ui.ChatActivity
import org.telegram.ui.Components.BulletinFactory
import org.telegram.ui.Components.ItemOptions
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.TranslateAlert2
import org.telegram.ui.LaunchActivity
import timber.log.Timber

/**
 * When holder is null no child is added here, so the wrapper stays empty until bindAdViewHolder
 * supplies a view.
 */
class AdChatMessageWrapperView(
    context: Context,
    holder: AdViewHolder?,
    private val fragment: ChatActivity,
    isLastAdInList: Boolean
) : FrameLayout(context), AdOptionsBadgeTouchDelegate {

    /**
     * Gets every touch first in dispatchTouchEvent and is reset on detach.
     */
    private val badgeTouchController = AdOptionsBadgeTouchController(context, this)

    /**
     * When true, bindAdViewHolder clears the current children before adding the new ad view. A
     * view added by the constructor does not set it, so it is only removed if the caller calls
     * setBindedAlready(true).
     */
    private var isBindedAlready: Boolean = false
    var isRenderedAlready = false
    /**
     * Stays false until the first visible callback, so media reload is skipped the first time the
     * ad appears.
     */
    private var hasBeenVisible = false
    /**
     * Set on ACTION_DOWN and kept for the rest of that gesture, so moves and the up event follow
     * the decision made at the press.
     */
    private var isGestureOnEmptySpace = false
    /**
     * Checked by both the long-press listener and showContextMenu, so clearing it blocks the popup
     * from either path.
     */
    var canBeShown = true

    private var gestureDetector: GestureDetector
    private var isLastAdInList: Boolean = false
    var adHolder: AdHolder? = null
        private set
    /**
     * Non-null means the menu is built and not yet dismissed. Later calls to showContextMenu reuse
     * it instead of rebuilding.
     */
    private var popupMenu: ItemOptions? = null


    init {
        this.isLastAdInList = isLastAdInList
        isClickable = true
        isFocusable = true
        gestureDetector = GestureDetector(context, AdsChatMessageGestureListener())

        holder?.let {
            addView(it.adView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            applyAvatarPlaceholder()
        }
        // Lets this wrapper take focus before its children.
        descendantFocusability = FOCUS_BEFORE_DESCENDANTS
    }

    /**
     * True from a show request until dismissal or detach. It lets isPopupMenuShown report true
     * before the deferred show has run.
     */
    private var popupMenuShouldBeShown = false

    private fun showContextMenu(performHaptic: Boolean) {
        if (!canBeShown) return

        // The menu is built only when none is cached, so its items reflect the ad and settings at
        // build time.
        if (popupMenu == null) {
            if (isLastAdInList) {
                fragment.chatListView.scrollToPosition(0)
            }
            val adChatMessageCell = getAdChatMessageCell()
            val currentAdvertiserInfo: AdvertiserInfoData? =
                adChatMessageCell?.adHolder?.ownAd?.assets?.data?.advertiserInfo

            // This flag decides whether makeOptions gets the advertiser-info option and whether
            // the sponsor item and gap are added.
            val hasAdvertiserInfo = currentAdvertiserInfo.hasInfo()
            if (StorageGateway.isLogsEnabled()) {
                Timber.d("Ads advertiserInfo: $currentAdvertiserInfo, hasInfo: ${currentAdvertiserInfo.hasInfo()}")
            }
            popupMenu = ItemOptions.makeOptions(fragment, this, hasAdvertiserInfo)
                .apply {
                    setLongPressSelectionEnabled(false)
                    setGravity(Gravity.TOP or Gravity.LEFT)
                    translate(com.dalsaLix.fork.extensions.dpToPx(8).toFloat(), 0f)
                    forceBottom(true)
                    if (hasAdvertiserInfo && currentAdvertiserInfo != null) {
                        // The advertiser info page is built on first open and reused afterwards
                        var advertiserInfoSwipeback: ItemOptions? = null
                        add(R.drawable.msg_channel, telegramString(R.string.SponsoredMessageSponsor)) {
                            val swipeback = advertiserInfoSwipeback ?: createAdvertiserInfoSwipeback(
                                context,
                                currentAdvertiserInfo,
                                success = {
                                    BulletinFactory.of(this@AdChatMessageWrapperView.fragment)
                                        .createCopyBulletin(telegramString(R.string.TextCopied))
                                        .show()
                                }
                            ).also { advertiserInfoSwipeback = it }
                            openSwipeback(swipeback)
                        }
                        addGap()
                    }
                }
                .add(R.drawable.fork_ic_restrict_24, telegramString(R.string.Hide)) {
                    ForkPremiumHelper.showPremiumRequiredDialog(
                        LaunchActivity.getLastFragment(),
                        ForkPremiumFeatureData.DISABLE_ADS,
                    ) {
                    }
                    popupMenu?.dismiss()
                    popupMenu = null
                }
                .add(R.drawable.msg_translate, forkString(R.string.chat_long_action_translate)) {
                    // Without an adHolder on the cell nothing happens and the menu stays open.
                    getAdChatMessageCell()?.adHolder?.let { adHolder ->
                        val text = adHolder.getTextFromAdToTranslate()
                        // The ad text goes in both as the text argument and inside
                        // TranslationArgs, marked as INCOMING.
                        TranslateAlert2.showAlert(
                            context,
                            LaunchActivity.getLastFragment(),
                            getStaticCurrentAccount(),
                            "",
                            "",
                            text,
                            null,
                            false,
                            null,
                            null,
                            TranslationArgs(
                                DialogTranslationType.INCOMING,
                                text,
                                null
                            ),
                            null
                        )
                        popupMenu?.dismiss()
                        popupMenu = null
                    }
                }
                .addIf(
                    AdsPlatformHelper.isEntryAvailable(),
                    R.drawable.fork_filter_icon_channel,
                    forkString(R.string.ads_platform_context_menu_title)
                ) {
                    AdsPlatformHelper.open(fragment)
                    popupMenu?.dismiss()
                    popupMenu = null
                }

            // Clearing both fields on dismiss makes the next call rebuild the menu and makes
            // isPopupMenuShown false.
            popupMenu?.setOnDismiss {
                popupMenu = null
                popupMenuShouldBeShown = false
            }
        }

        if (performHaptic) {
            vibrate()
        }

        // Set before the show is queued so callers see the popup as shown right away.
        popupMenuShouldBeShown = true
        // popupMenu is read only when this block runs, so a menu cleared in the meantime is not
        // shown.
        runOnUI {
            popupMenu?.show()
        }
    }


    /**
     * The order is: selection-mode guard, missing-cell guard, badge controller, empty-space check,
     * children, then the gesture detector. The result is true if either the children or the
     * detector consumed the event.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // In selection mode every event returns false, so neither the ad nor the detector sees the
        // gesture.
        if (fragment.isSelectedMode) {
            return false
        }
        val adChatMessageCell = getAdChatMessageCell() ?: return false

        if (badgeTouchController.handle(ev)) {
            return true
        }

        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // Raw screen coordinates are used, so the cell's hit test works in screen space.
            isGestureOnEmptySpace = !adChatMessageCell.isTouchableAreaHit(ev.rawX, ev.rawY)
            if (isGestureOnEmptySpace && StorageGateway.isLogsEnabled()) {
                Timber.d("Ads AdChatMessageWrapperView touch beside the bubble, kept from the ad")
            }
        }
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            // The feedback icon's pressed state is cleared on every up or cancel, whoever handled
            // the event.
            updateFeedbackPressedState(adChatMessageCell.container?.feedbackImageView, ev, false)
        }

        // Touches beside the bubble are consumed here and not passed to the ad view
        var handleTouch: Boolean = true
        if (!isGestureOnEmptySpace) {
            handleTouch = super.dispatchTouchEvent(ev)
        }
        // The detector sees empty-space touches too. A long press beside the bubble still reaches
        // onLongPress, which then checks its own rectangle.
        val handleGestureEvent = gestureDetector.onTouchEvent(ev)

        return handleTouch || handleGestureEvent
    }

    fun setLastAdInList(lastAdInList: Boolean) {
        isLastAdInList = lastAdInList
    }

    fun setBindedAlready(bindedAlready: Boolean) {
        isBindedAlready = bindedAlready
    }

    fun bindAdViewHolder(
        adHolder: AdHolder,
        adViewHolder: AdViewHolder
    ) {
        // Binding the same ad again does nothing, and the current view is kept.
        if (this.adHolder != null && this.adHolder!!.isSameAd(adHolder)) {
            return
        }

        this.adHolder = adHolder
        if (isBindedAlready) {
            // Removes children without requesting layout. The addView that follows requests it.
            removeAllViewsInLayout()
        }
        addView(adViewHolder.adView, LayoutHelper.createFrame(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        getAdChatMessageCell()?.alreadyViewFixed = false
        applyAvatarPlaceholder()
        isBindedAlready = true
    }

    private fun applyAvatarPlaceholder() {
        getAdChatMessageCell()?.updateAvatarPlaceholder(isAvatarSlotReserved())
    }

    /**
     * Returns false with no current chat and true for any chat that is not a broadcast channel. A
     * broadcast channel reserves the slot only when signature_profiles is set and channel-wide
     * posts are disabled in the account's settings.
     */
    private fun isAvatarSlotReserved(): Boolean {
        val chat = fragment.currentChat ?: return false
        if (!ChatObject.isChannelAndNotMegaGroup(chat)) {
            return true
        }
        return chat.signature_profiles &&
            !otherSettings(fragment.currentAccount).isChannelWidePostsEnabled
    }

    fun getAdViewContainer(): AdViewContainer? {
        // Every call overwrites the container's navigationSource with one derived from the current
        // fragment.
        return getAdChatMessageCell()?.container?.also { container ->
            container.navigationSource = MessagesControllerNavigationSource.fromFragment(fragment)
        }
    }

    fun getAdChatMessageCell(): AdChatMessageCell? {
        // Searched on each call, so the result follows whatever child is currently attached.
        return findViewOfType<AdChatMessageCell>(this, AdChatMessageCell::class.java)
    }

    val isPopupMenuShown: Boolean
        get() = popupMenu?.isShown ?: false || popupMenuShouldBeShown

    fun closePopupMenu(): Boolean {
        // Returns true only when a visible menu was dismissed here. A menu still waiting for its
        // deferred show is left alone.
        if (popupMenu != null && popupMenu!!.isShown) {
            popupMenu?.dismiss()
            popupMenu = null
            return true
        }
        return false
    }


    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Detaching always clears the cached menu and the pending-show flag, so a reattached view
        // starts with no popup.
        if (popupMenu != null && popupMenu!!.isShown) {
            popupMenu?.dismiss()
        }
        popupMenu = null
        popupMenuShouldBeShown = false
        badgeTouchController.reset()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (!isVisible) return
        getAdChatMessageCell()?.logMediaStateOnVisible()
        // Media is reloaded only when the ad reappears, never on its first appearance and never
        // for the last ad in the list.
        if (hasBeenVisible && !isLastAdInList) {
            getAdChatMessageCell()?.reloadOwnAdMediaIfNeeded()
        }
        hasBeenVisible = true
    }

    override fun getFeedbackView(): View? =
        getAdChatMessageCell()?.container?.feedbackImageView

    override fun isBadgeHit(x: Float, y: Float): Boolean =
        getAdChatMessageCell()?.isChatBadgeHit(x, y) ?: false

    override fun setBadgePressed(pressed: Boolean) {
        getAdChatMessageCell()?.setChatBadgePressed(pressed)
    }

    override fun resetBadgePressed() {
        getAdChatMessageCell()?.resetChatBadgePressed()
    }

    /**
     * Routing is on if the ad's assets allow provider feedback or the container is already
     * forwarding to the provider.
     */
    override fun isProviderRoutingEnabled(): Boolean {
        val adChatMessageCell = getAdChatMessageCell()
        if (adChatMessageCell?.adHolder?.adAssets?.isFeedbackAvailableForProvider == true) {
            return true
        }
        return adChatMessageCell?.container?.providerForwardingActive ?: false
    }

    override fun attemptProviderMenuClick(): Boolean {
        val adChatMessageCell = getAdChatMessageCell()
        // When forwarding is active, a synthetic tap is sent to the provider's badge target.
        // Otherwise the feedback icon is clicked, but only if the assets allow provider feedback.
        if (adChatMessageCell?.container?.providerForwardingActive == true) {
            val target = adChatMessageCell.container?.providerBadgeTarget() ?: return false
            return dispatchSyntheticTapHandled(target)
        }
        val adHolder = adChatMessageCell?.adHolder ?: return false
        if (adHolder.adAssets.isFeedbackAvailableForProvider != true) return false
        val icon = adChatMessageCell.container?.feedbackImageView ?: return false
        return icon.performClick()
    }

    /**
     * Opens the same popup as a long press, but without vibration.
     */
    override fun showFallbackMenu() {
        showContextMenu(performHaptic = false)
    }

    private inner class AdsChatMessageGestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onLongPress(e: MotionEvent) {
            if (!canBeShown) {
                return
            }
            var location = IntArray(2)
            getAdChatMessageCell()?.apply {
                getLocationOnScreen(location)
                val width = measuredWidth
                val height = measuredHeight
                // Example: the cell is at screen x=100, width 300, avatarSlotWidth 40, and the dp
                // offsets come to 4 and 72 px. Then left is 144 and the right edge is
                // 144+300-40-72=332. Presses outside that span and off the avatar open nothing.
                val left = location[0] + avatarSlotWidth + com.dalsaLix.fork.extensions.dpToPx(4)
                val rect = Rect(
                    left,
                    location[1],
                    left + width - avatarSlotWidth - com.dalsaLix.fork.extensions.dpToPx(72),
                    location[1] + height
                )
                if (rect.contains(e.rawX.toInt(), e.rawY.toInt()) || isAvatarHit(e)) {
                    this@AdChatMessageWrapperView.showContextMenu(performHaptic = true)
                }
            }
        }

        /**
         * Returning true marks a tap's up event as consumed, which makes dispatchTouchEvent return
         * true for it.
         */
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            return true
        }
    }

}
