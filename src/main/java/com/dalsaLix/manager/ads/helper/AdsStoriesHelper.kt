/*
 * Manages the single ad page placed in the stories pager. openStoryWithPosition starts a session,
 * may start an ad load and records the opened story. recalculateAdSlot then packs this object's
 * fields and the AdsManager counters into a StoriesAdSlotState, and StoriesAdSlotPolicy turns it
 * into the reserved pager position. The index helpers use that position to shift story indices
 * past the ad page. consumeAd keeps the one ad now shown and clears the one before it;
 * closeStories or a new open releases it.
 */
package com.dalsaLix.manager.ads.helper

import android.view.View
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.feature.advertisement.view.AdViewHolder
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.ui.ads.AdPeerStoriesView
import com.dalsaLix.ui.ads.AdWrapperPeerStoriesView
import com.dalsaLix.utils.helper.ForkPremiumHelper
import java.lang.ref.WeakReference

object AdsStoriesHelper : AdsBaseHelper("ad_position_in_stories", AdPlacement.STORIES) {

    private var countLoadedAds = 0
    private var openedPosition = -1
    /**
     * -1 means no ad page is reserved; any other value is the ad's pager index.
     */
    private var reservedAdPosition = -1
    /**
     * Highest page index the pager has created so far. A new slot is never placed at or below it,
     * and an existing slot at or below it is kept.
     */
    private var maxInstantiatedPosition = -1
    private var consumedAd: ConsumedAd? = null
    /**
     * Weak, so an owner that has been garbage-collected no longer counts as the owner.
     */
    private var slotOwner: WeakReference<Any?>? = null

    @JvmStatic
    fun shouldShowAdsStoryForPosition(position: Int, currentAdPosition: Int): Boolean =
        StoriesAdSlotPolicy.shouldShowAdsStoryForPosition(position, currentAdPosition)

    @JvmStatic
    fun getCachedAdViewForPosition(position: Int, currentAdPosition: Int): AdPeerStoriesView? {
        if (!shouldShowAdsStoryForPosition(position, currentAdPosition)) return null

        // Null until an ad is consumed, even at the reserved position.
        return consumedAd?.storiesView
    }

    @JvmStatic
    fun getReservedAdPosition(): Int = reservedAdPosition

    @JvmStatic
    fun isAdSlotSessionActive(): Boolean = isPlacementOpened()

    @JvmStatic
    fun takeAdSlotOwnership(owner: Any) {
        slotOwner = WeakReference(owner)
    }

    /**
     * Compares by identity, and is false if no owner was taken or the owner has been collected.
     */
    @JvmStatic
    fun isAdSlotOwner(owner: Any): Boolean = slotOwner?.get() === owner

    @JvmStatic
    fun recalculateAdSlot(storiesCount: Int) {
        // Needs to run again whenever the story count or the session state changes; a result of -1
        // turns the slot off.
        reservedAdPosition = StoriesAdSlotPolicy.resolveReservedPosition(
            storiesCount = storiesCount,
            state = buildStoriesAdSlotState()
        )
    }

    @JvmStatic
    fun getTimeUntilAdSlotCanAppearMs(): Long =
        AdsManager.getTimeUntilCanShowAdForPlacementMs(adPlacement)

    @JvmStatic
    fun countAdsForStoriesBeforePosition(storiesPosition: Int, reservedAdPosition: Int): Int =
        StoriesAdSlotPolicy.countAdsForStoriesBeforePosition(storiesPosition, reservedAdPosition)

    @JvmStatic
    fun getPagerPositionForDataIndex(dataPosition: Int, reservedAdPosition: Int): Int =
        StoriesAdSlotPolicy.resolvePagerPositionForDataIndex(dataPosition, reservedAdPosition)

    @JvmStatic
    fun onPageInstantiated(position: Int) {
        // Only grows; it goes back to -1 only through onPagerAdapterReset or closeStories.
        if (position > maxInstantiatedPosition) {
            maxInstantiatedPosition = position
        }
    }

    @JvmStatic
    fun onPagerAdapterReset() {
        reservedAdPosition = -1
        maxInstantiatedPosition = -1
        openedPosition = -1
    }

    fun updateCountLoadedAds() {
        countLoadedAds = AdsManager.getLoadedAdCount(adPlacement)
    }

    private fun buildStoriesAdSlotState(): StoriesAdSlotState {
        // Refreshed first, so the snapshot uses the current loaded count from AdsManager.
        updateCountLoadedAds()
        return StoriesAdSlotState(
            isAdClosed = isAdClosed(),
            hasAnySubscription = ForkPremiumHelper.hasAnySubscription(),
            isPlacementOpened = isPlacementOpened(),
            openedPosition = openedPosition,
            adsInterval = adsInterval,
            loadedAdCount = countLoadedAds,
            isLoading = AdsManager.getLoadingAdState(adPlacement),
            canShowByTimeout = AdsManager.canShowAdForPlacementByTimeout(adPlacement),
            reservedPosition = reservedAdPosition,
            maxInstantiatedPosition = maxInstantiatedPosition
        )
    }

    @JvmStatic
    fun openStoryWithPosition(position: Int, storiesCount: Int) {
        // With a subscription it returns before anything else, so no load starts and the opened
        // position is not updated.
        if (ForkPremiumHelper.hasAnySubscription()) {
            return
        }

        if (AdsManager.canLoadAdForPlacement(AdPlacement.STORIES)) {
            AdsManager.loadAd(AdPlacement.STORIES)
        }

        onOpenDefaultActions()
        updateCountLoadedAds()

        // Drops the old reservation and ad view, so the next recalculateAdSlot picks a fresh slot
        // from the new position.
        reservedAdPosition = -1
        openedPosition = position
        releaseConsumedAdView()
        // Если после открытой истории осталось не больше интервала, реклама идёт сразу следующей.
        val shouldOverrideInterval = (storiesCount - 1 - openedPosition) in 1..adsInterval
        if (shouldOverrideInterval) {
            adsInterval = 1
        }
    }

    fun getAd(): AdHolder? = AdsManager.getAdForPlacement(adPlacement)

    fun consumeAd(adView: AdViewHolder, adHolder: AdHolder, storiesView: AdPeerStoriesView) {
        // Если прежняя реклама привязана к тому же adView, чистим только её holder, а не сам view.
        consumedAd?.takeUnless { it.adHolder.isSameAd(adHolder) }?.let { previous ->
            if (previous.adView == adView) {
                AdsManager.clearAd(AdPlacement.STORIES, previous.adHolder)
            } else {
                AdsManager.clearAd(AdPlacement.STORIES, previous.adView)
            }
        }

        consumedAd = ConsumedAd(
            adView = adView,
            adHolder = adHolder,
            storiesView = storiesView
        )
    }

    private fun releaseConsumedAdView() {
        consumedAd?.let {
            AdsManager.clearAd(AdPlacement.STORIES, it.adView)
        }
        consumedAd = null
    }

    fun closeStories() {
        // Unlike onPagerAdapterReset, this leaves reservedAdPosition and the slot owner as they
        // were.
        onCloseDefaultActions()
        countLoadedAds = 0
        maxInstantiatedPosition = -1
        openedPosition = -1
        releaseConsumedAdView()
    }

    @JvmStatic
    fun findAdWrapperPeerStoriesView(view: View): AdWrapperPeerStoriesView? {
        // A view with no parent yields null before the type check, so a detached wrapper itself is
        // not returned.
        return when {
            view.parent == null -> {
                null
            }
            view is AdWrapperPeerStoriesView -> {
                view
            }
            view.parent is AdWrapperPeerStoriesView -> {
                view.parent as? AdWrapperPeerStoriesView
            }
            else -> {
                (view.parent as? View)?.let { findAdWrapperPeerStoriesView(it) }
            }
        }
    }

    /**
     * Keeps the view, holder and stories view together, so they are released as one.
     */
    private class ConsumedAd(
        val adView: AdViewHolder,
        val adHolder: AdHolder,
        val storiesView: AdPeerStoriesView
    )
}
