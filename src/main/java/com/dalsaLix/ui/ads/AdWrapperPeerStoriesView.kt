/*
 * Hosts an ad stories page, fills it with a loaded stories ad and handles taps on the page's
 * options icon itself. setupAd runs on each attach and on each adLoaded notification for the
 * stories placement group. It adds an ad only while no ad child exists and a stories ad is loaded.
 * The notification observer is tied to the account kept in currentAccount: it is added on attach
 * and removed on detach. A gesture that starts on the options icon is tracked in
 * optionsTouchActive and consumed here instead of reaching the children.
 */
package com.dalsaLix.ui.ads

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import androidx.core.view.children

import com.velvovik.sdk.nativead.CASNativeView
import com.dalsaLix.feature.advertisement.view.OwnAdView
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.helper.AdsStoriesHelper
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.group
import com.dalsaLix.storage.domain.utils.system.StorageGateway

import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig

import timber.log.Timber

class AdWrapperPeerStoriesView(
    context: Context,
    val adPeerStoriesView: AdPeerStoriesView,
    private val position: Int,
    private val closeAdListener: Callbacks.Callback
) : FrameLayout(context),
    NotificationCenter.NotificationCenterDelegate {
    /**
     * Account whose NotificationCenter holds this observer; onAttachedToWindow moves the
     * registration when the selected account has changed since.
     */
    private var currentAccount = UserConfig.selectedAccount
    /**
     * True from an ACTION_DOWN inside the options icon until that gesture ends or a popup-dismiss
     * touch arrives; while true, every event is consumed here.
     */
    private var optionsTouchActive = false

    init {
        addView(adPeerStoriesView)
    }

    private fun setupAd() {
        val nativeAdView = getAdView()
        val loadedAdCount = AdsManager.getLoadedAdCount(AdPlacement.STORIES)
        if (StorageGateway.isLogsEnabled) Timber.d("AdWrapperPeerStoriesView | setupAd() | position: $position, adView: $nativeAdView, loadedCount: $loadedAdCount")
        // Skipping when an ad child already exists keeps attach and repeated notifications from
        // adding a second ad; with zero loaded ads nothing is taken.
        if (nativeAdView == null && loadedAdCount > 0) {
            AdsStoriesHelper.updateCountLoadedAds()
            AdsStoriesHelper.getAd()?.let { cas ->
                val conteiner = adPeerStoriesView.createAdViewContainer(cas, this)
                AdsManager.renderAd(AdPlacement.STORIES, cas, conteiner) { closeAdListener.invoke() }
                adPeerStoriesView.fixViewIfNeeded(cas)
                AdsStoriesHelper.consumeAd(conteiner.adView, cas, adPeerStoriesView)
            }
        }
    }

    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        if (StorageGateway.isLogsEnabled) Timber.d("AdWrapperPeerStoriesView | didReceivedNotification() | id: $id, position: $position, args: ${args.toList()}")
        if (id == NotificationCenter.adLoaded) {
            // Only a non-empty args array is checked, with its first element read as an
            // AdPlacement; a notification without args always reaches setupAd.
            if (args.isNotEmpty() && (args[0] as AdPlacement).group() != AdPlacement.STORIES.group()) return
            if (StorageGateway.isLogsEnabled) Timber.d("AdWrapperPeerStoriesView | adLoaded notification matched | position: $position")
            setupAd()
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A touch that dismisses the options popup is consumed and not propagated
        if (adPeerStoriesView.consumePopupDismissTouch(ev)) {
            optionsTouchActive = false
            return true
        }

        val optionsIconView = adPeerStoriesView.optionsIconView
        val touchInsideOptions = handleFeedbackViewTouchEvent(optionsIconView, ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (touchInsideOptions) {
                    optionsTouchActive = true
                    updateFeedbackPressedState(optionsIconView, ev, true)
                    return true
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (optionsTouchActive) {
                    updateFeedbackPressedState(optionsIconView, ev, touchInsideOptions)
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                if (optionsTouchActive) {
                    updateFeedbackPressedState(optionsIconView, ev, false)
                    // The menu opens only when the finger is lifted while still inside the icon;
                    // releasing outside just ends the gesture.
                    if (touchInsideOptions) {
                        adPeerStoriesView.openOptionsMenu()
                    }
                    optionsTouchActive = false
                    return true
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                if (optionsTouchActive) {
                    updateFeedbackPressedState(optionsIconView, ev, false)
                    optionsTouchActive = false
                    return true
                }
            }
        }

        // Gestures that did not start on the icon are passed to the children, but the icon's
        // pressed state is still cleared when they end.
        if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            updateFeedbackPressedState(optionsIconView, ev, false)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // setupAd runs before the observer is registered, so an ad that is already loaded is shown
        // without waiting for a notification.
        setupAd()
        if (currentAccount != UserConfig.selectedAccount) {
            NotificationCenter.getInstance(currentAccount)
                .removeObserver(this, NotificationCenter.adLoaded)
            currentAccount = UserConfig.selectedAccount
        }
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.adLoaded)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.getInstance(currentAccount)
            .removeObserver(this, NotificationCenter.adLoaded)
    }

    /**
     * Only direct children of this wrapper are checked; the first CASNativeView or OwnAdView found
     * counts as an ad already shown.
     */
    private fun getAdView(): View? =
        children.filter { it is CASNativeView || it is OwnAdView }.firstOrNull()
}
