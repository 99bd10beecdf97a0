/*
 * Binds loaded native ads, either third-party CAS content or own ads, into reusable ad cells and
 * keeps per-cell bookkeeping so impressions, revenue, viewability and destroys are deduplicated by
 * ad key. renderAd records each cell's ad in renderedAdMap by placement, and impressions from the
 * CAS listener or from the own-ad visibility check both flow into processImpression.
 * processImpression updates daily counters, analytics, revenue and load limits. clearAd and
 * retireFailedAd unbind cells, postponing a destroy while another attached view still shows the
 * creative. init() must run before rendering so each native placement has a map, and clear()
 * resets the shared maps, sets and trackers.
 */
package com.dalsaLix.manager.ads

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.velvovik.sdk.nativead.CASChoicesView
import com.velvovik.sdk.nativead.NativeAdContent
import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.feature.advertisement.data.OwnAd
import com.dalsaLix.feature.advertisement.view.AdViewHolder
import com.dalsaLix.feature.advertisement.view.ForkCasNativeView
import com.dalsaLix.fork.extensions.dpToPx
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.manager.MessagesControllerNavigationSource
import com.dalsaLix.manager.ads.cas.AdMediaMuter
import com.dalsaLix.manager.ads.config.AdsConfig
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.manager.ads.helper.AdsChatHelper
import com.dalsaLix.manager.ads.helper.AdsStoriesHelper
import com.dalsaLix.manager.ads.loader.AdLoaderWrapper
import com.dalsaLix.manager.ads.loader.AdsLoader
import com.dalsaLix.manager.ads.own.OwnAdClickActionError
import com.dalsaLix.manager.ads.own.OwnAdClickActionExecutor
import com.dalsaLix.manager.ads.own.OwnAdTrackingIssues
import com.dalsaLix.manager.ads.redirect.AdRedirectManager
import com.dalsaLix.manager.ads.redirect.withMsElapsed
import com.dalsaLix.manager.ads.waterfall.AdsProviderWaterfall
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.isToday
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.data.utils.extentions.unsafeLazy
import com.dalsaLix.storage.data.utils.system.AdIdProvider
import com.dalsaLix.storage.domain.interactor.advertisement.AdvertisementInteractor
import com.dalsaLix.storage.domain.model.advertisement.AdLoadCancelReason
import com.dalsaLix.storage.domain.model.advertisement.AdOutcomeReason
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementClickActionData
import com.dalsaLix.storage.domain.model.advertisement.group
import com.dalsaLix.storage.domain.model.advertisement.msElapsedSince
import com.dalsaLix.storage.domain.model.advertisement.nativeAdPlacements
import com.dalsaLix.storage.domain.model.analytics.AdImpressionCounters
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.ui.ads.AdViewContainer
import com.dalsaLix.ui.ads.AdViewSurface
import com.dalsaLix.ui.ads.AdViewabilityState
import com.dalsaLix.ui.ads.AdViewabilityTracker
import com.dalsaLix.ui.ads.ConditionalOneShotPreDrawListener
import com.dalsaLix.ui.ads.countsCoverageAgainstImpression
import com.dalsaLix.ui.ads.describeAdChoicesSlot
import com.dalsaLix.ui.ads.describeAdCoverage
import com.dalsaLix.ui.ads.describeMetaSdkVerdict
import com.dalsaLix.ui.ads.describeMetaViewability
import com.dalsaLix.ui.ads.findMetaMediaBadge
import com.dalsaLix.ui.ads.findViewsOfType
import com.dalsaLix.ui.ads.isMetaAudienceNetwork
import com.dalsaLix.ui.ads.keepsBadgeClickable
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.loadFromWithBase64Thumb
import com.dalsaLix.utils.extentions.common.longToast
import com.dalsaLix.utils.extentions.common.safeThrottledClick
import com.dalsaLix.utils.extentions.common.setBoundedCircleRippleBackground
import com.dalsaLix.utils.extentions.common.setTint
import com.dalsaLix.utils.extentions.common.shortened
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import com.dalsaLix.utils.helper.DeepLinksHelper
import com.dalsaLix.utils.helper.DeviceHelper
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.sentry.SentryLevel
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.BuildVars
import org.telegram.messenger.FileLog
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.LaunchActivity

/**
 * Created with the cache and loader it updates; every other collaborator is resolved through Koin
 * on first use.
 */
class AdsRenderer(private val adsCache: AdsCache, private val adsLoader: AdsLoader) : KoinComponent {
    /**
     * Read from AdsConfigManager on every access, so a changed config is seen on the next read;
     * methods that need one consistent config take a local copy first.
     */
    private val adsConfig: AdsConfig
        get() = AdsConfigManager.adsConfig
    /**
     * The `by inject` delegates resolve each dependency lazily, on the first access rather than at
     * construction.
     */
    private val context by inject<Context>()
    private val schedulersProvider by inject<SchedulersProvider>()
    private val adsPreferenceHelper by inject<AdsPreferenceHelper>()
    private val ownAdsInteractor by inject<AdvertisementInteractor>()
    private val resourceManager by inject<ResourceManager>()
    private val adIdProvider by inject<AdIdProvider>()
    /**
     * Placement to (cell to ad shown in it). Only placements that init() added have an inner map;
     * every `renderedAdMap[placement]?.` call silently does nothing for any other placement.
     */
    private val renderedAdMap = mutableMapOf<AdPlacement, MutableMap<AdViewHolder, AdHolder>>()
    private val subscriptions = CompositeDisposable()
    internal val taggedTimber = TaggedTimber(TAG)
    private val viewabilityTimber = TaggedTimber(VIEWABILITY_TAG)
    /**
     * View keys of own ads whose show was already tracked; markOwnAdAsTracked caps it at 1000
     * entries by dropping the oldest.
     */
    private val trackedOwnAdViewKeys = mutableSetOf<String>()
    /**
     * Dedup keys of ads whose revenue was already reported, capped at 1000 entries in
     * markRevenueAsReported.
     */
    private val revenueReportedAdKeys = mutableSetOf<String>()
    /**
     * Dedup keys of ads whose impression was already counted, capped at 1000 entries in
     * markImpressionCounted.
     */
    private val countedImpressionAdKeys = mutableSetOf<String>()
    /**
     * One tracker per creative, keyed by viewQualityDedupKey, so several cells showing the same ad
     * share a single measurement.
     */
    private val viewabilityTrackers = mutableMapOf<String, AdViewabilityTracker>()
    /**
     * Which tracker key and surface each cell is currently bound to; used to unbind the cell when
     * it is recycled or cleared.
     */
    private val viewabilityBindings = mutableMapOf<AdViewHolder, ViewabilityBinding>()
    /**
     * Keys whose view-quality event was already sent; a creative in this set gets no new tracker.
     */
    private val reportedViewQualityKeys = mutableSetOf<String>()
    /**
     * Destroys held back because a view still shows the ad; each entry carries its own detach
     * listener.
     */
    private val postponedDestroys = mutableListOf<PostponedDestroy>()
    /**
     * Content to the CAS view that owns it. Weak keys and weak values let collected content or
     * views drop out without an explicit removal.
     */
    private val casContentOwners = WeakHashMap<NativeAdContent, WeakReference<ForkCasNativeView>>()
    /**
     * CAS views waiting to be released on detach, with the listener that will do it, so the
     * release can be cancelled on rebind.
     */
    private val pendingCasViewReleases = WeakHashMap<View, View.OnAttachStateChangeListener>()
    /**
     * Per-cell close callbacks given to renderAd; releaseSlot prefers them over clearing the cell
     * directly.
     */
    private val closeAdListeners = mutableMapOf<AdViewHolder, Callback1<AdHolder>>()
    /**
     * Content that must not be shown again, set by retireFailedAd and by a lost single
     * registration.
     */
    private val failedToShowContents = WeakHashMap<NativeAdContent, Boolean>()
    /**
     * For content that registers its views once, the first view it was registered in.
     */
    private val singleRegistrationViews = WeakHashMap<NativeAdContent, WeakReference<ForkCasNativeView>>()
    /**
     * Layout listeners installed on media views by installMetaMediaBadgeWatcher, kept so they can
     * be removed.
     */
    private val metaBadgeWatchers = WeakHashMap<View, View.OnLayoutChangeListener>()
    private val adRedirectManager = AdRedirectManager()
    /**
     * Created on first use, so clear() can build it just to clear it.
     */
    private val ownAdClickActionExecutor: OwnAdClickActionExecutor by unsafeLazy { OwnAdClickActionExecutor() }
    /**
     * In-flight redirect for an own ad without a click action; while it is live, further such
     * clicks are ignored.
     */
    private var redirectDisposable: Disposable? = null
    /**
     * Timer that shows the loading dialog after a delay; disposing it before it fires keeps the
     * dialog from appearing.
     */
    private var showDialogDisposable: Disposable? = null
    private var trackingDisposable: Disposable? = null
    /**
     * Time of the last accepted own-ad click, for the 500 ms throttle in ownAdClicked.
     */
    private var lastOwnAdClickTime: Long = 0

    /**
     * Creates an empty cell map for each native placement. Calling it again replaces those maps,
     * forgetting the recorded cells without destroying their ads.
     */
    fun init() {
        for (placement in nativeAdPlacements()) {
            renderedAdMap[placement] = mutableMapOf()
        }
    }

    /**
     * Group-wide check: true when any placement in the same group shows this ad. For example, if
     * two placements share a group and the second one's cell shows the ad, this returns true for
     * the first. Returns false when no placement of the group has a map.
     */
    fun isAdAlreadyRendered(placement: AdPlacement, adHolder: AdHolder): Boolean {
        val allGroupAds =
            renderedAdMap
                .filter { it.key.group() == placement.group() }
                .takeIf { it.values.isNotEmpty() }
                ?.values ?: return false
        return allGroupAds.any { adContainers ->
            adContainers.values.any { renderedAdHolder -> renderedAdHolder.isSameAd(adHolder) }
        }
    }

    // True only while this container still shows the creative and its CAS view owns the content.
    fun isStillRenderedIn(placement: AdPlacement, adHolder: AdHolder, adViewContainer: AdViewContainer): Boolean {
        val content = adHolder.casNativeContent ?: return false
        val view = adViewContainer.adView.casAdView as? ForkCasNativeView ?: return false
        val rendered = renderedAdMap[placement]?.get(adViewContainer.adView)
        // All three must hold: the map still records this ad for the cell, the cell's view is
        // bound to this exact content object, and that view is the registered owner. A cell that
        // was rebound or released fails one of them.
        return rendered?.isSameAd(adHolder) == true &&
            view.boundContent?.get() === content &&
            casContentOwners[content]?.get() === view
    }

    fun keepStillRenderedAdMuted(placement: AdPlacement, adHolder: AdHolder, adViewContainer: AdViewContainer) {
        val content = adHolder.casNativeContent ?: return
        // Stories are left unmuted here, as in renderCasAd.
        if (placement == AdPlacement.STORIES) return
        adViewContainer.mediaView?.let {
            AdMediaMuter.keepMuted(
                it,
                content,
                adHolder.casContentInfo?.sourceName,
                content.hasVideoContent,
            )
        }
    }

    /**
     * Cells are reused across placements and ad types, so every visual and click property of the
     * icon is reset on each bind rather than assumed from the last one.
     */
    private fun setupFeedbackIcon(placement: AdPlacement, adFeedBackIcon: ImageView?) {
        adFeedBackIcon ?: return
        adFeedBackIcon.run {
            visibility = View.VISIBLE
            isEnabled = true
            isClickable = true
            isPressed = false
            if (placement == AdPlacement.STORIES) {
                background =
                    Theme.createSelectorDrawable(Theme.multAlpha(Color.WHITE, .25f), 3)
            } else {
                setBoundedCircleRippleBackground()
            }
            // Drops any click listener left from an earlier bind of this cell.
            setOnClickListener(null)
            val iconId =
                when (placement) {
                    AdPlacement.STORIES -> R.drawable.media_more
                    AdPlacement.BOT -> R.drawable.ic_ab_other
                    else -> R.drawable.fork_ic_vertical_dots
                }
            setImageResource(iconId)
            // The icon is 24 dp in stories and 11 dp everywhere else.
            val sizeDp = if (placement == AdPlacement.STORIES) 24 else 11
            val sizePx = sizeDp.dpToPx()
            // Mutates the existing layout params in place, so the icon is expected to have params
            // already; centering applies only inside a FrameLayout.
            layoutParams = layoutParams.apply {
                width = sizePx
                height = sizePx
                if (this is FrameLayout.LayoutParams) {
                    gravity = Gravity.CENTER
                }
            }
            if (placement == AdPlacement.STORIES) {
                setTint(Color.WHITE)
            }
        }
    }

    /**
     * Binds one ad into one cell. The steps run in order: cancel a pending CAS release, note
     * whether the cell already showed this ad, settle destroys the cell was holding back, render,
     * record the cell, store or drop its close callback, then (re)bind viewability. Any exception
     * is logged and reported as a render error instead of being thrown.
     */
    fun renderAd(
        wrapper: AdLoaderWrapper?,
        placement: AdPlacement,
        adHolder: AdHolder,
        adViewContainer: AdViewContainer,
        callback: Callback1<AdHolder>?,
    ) {
        try {
            // Runs first so a release queued by an earlier clearAd cannot unbind the content this
            // call is about to bind.
            cancelCasViewRelease(adViewContainer.adView)
            // True when this view already shows this same ad in this placement. For own ads it
            // skips tracking the render again and adding the show listener again.
            val isAlreadyRendered = renderedAdMap[placement]?.get(adViewContainer.adView)?.isSameAd(adHolder) == true
            adsCache.markRendered(adHolder)
            // If this cell was keeping another ad alive through a postponed destroy, that destroy
            // runs now because the cell is being reused.
            settlePostponedDestroysForRebind(adViewContainer.adView, adHolder)
            adViewContainer.isOwnAd = !adHolder.isThirdPartyAd
            if (adHolder.isThirdPartyAd) {
                renderThirdPartyAd(wrapper, placement, adHolder, adViewContainer, callback)
            } else {
                // Own ads are marked bound here; for CAS ads renderCasAd calls markBound itself
                // and uses its result to send the render event only when it returns true.
                adsCache.markBound(adHolder)
                // Throws when an own ad carries no ownAd; the catch below reports it.
                renderOwnAd(placement, requireNotNull(adHolder.ownAd), adViewContainer, isAlreadyRendered)
            }
            // Recorded after rendering, so isAlreadyRendered above still saw the previous
            // occupant. If rendering throws, this line is skipped and the cell is not recorded.
            renderedAdMap[placement]?.put(adViewContainer.adView, adHolder)
            // A null callback removes any callback left from the previous occupant, so releaseSlot
            // falls back to clearAd.
            if (callback != null) {
                closeAdListeners[adViewContainer.adView] = callback
            } else {
                closeAdListeners.remove(adViewContainer.adView)
            }
            startViewabilityTracking(placement, adHolder, adViewContainer)
        } catch (e: Exception) {
            FileLog.e(e)
            trackRenderError(placement, adHolder, e)
        }
    }

    // Another attached view that still shows the same ad, never `excluding`.
    private fun attachedViewFor(adHolder: AdHolder, preferred: AdViewHolder?, excluding: AdViewHolder? = null): AdViewHolder? {
        if (preferred != null &&
            preferred != excluding &&
            preferred.adView.isAttachedToWindow
        ) {
            return preferred
        }
        return renderedAdMap.values
            .flatMap { it.entries }
            .firstOrNull { (view, rendered) ->
                view != excluding && rendered.isSameAd(adHolder) && view.adView.isAttachedToWindow
            }
            ?.key
    }

    /**
     * Uses the first cell in the placement whose ad matches, then reads that creative's tracker
     * state; null when there is no such cell or no tracker.
     */
    private fun visibilityOf(placement: AdPlacement, match: (AdHolder) -> Boolean): AdViewabilityState? {
        val rendered = renderedAdMap[placement]?.entries?.firstOrNull { match(it.value) } ?: return null
        return viewabilityTrackers[viewQualityDedupKey(rendered.value)]?.state
    }

    /**
     * Returns the first placement, in map iteration order, whose cells show this ad.
     */
    fun placementOfRendered(adHolder: AdHolder): AdPlacement? =
        renderedAdMap.entries.firstOrNull { entry -> entry.value.values.any { it.isSameAd(adHolder) } }?.key

    /**
     * Uses the exception message, or its class's simple name when there is no message.
     */
    private fun trackRenderError(placement: AdPlacement, adHolder: AdHolder, error: Throwable) {
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsRenderError(
                placement,
                error.message ?: error.javaClass.simpleName,
                AdsManager.getProviderForAnalytics(adHolder),
                adsCache.adSourceOf(adHolder),
            ),
        )
    }

    /**
     * Binds the cell's surface to the tracker for this creative, creating the tracker when needed.
     * When viewable tracking is off, the stale binding is still dropped, but nothing new is bound.
     */
    private fun startViewabilityTracking(placement: AdPlacement, adHolder: AdHolder, adViewContainer: AdViewContainer) {
        // A recycled cell may be bound to a different creative than its tracker watches.
        val holder = adViewContainer.adView
        val key = viewQualityDedupKey(adHolder)
        // A recycled cell watching a different key is unbound from the old tracker before anything
        // else.
        if (viewabilityBindings[holder]?.key != key) {
            unbindViewability(holder)
        }
        val config = adsConfig
        if (!config.isViewableTrackingEnabled) return
        val tracker = viewabilityTrackers[key] ?: run {
            // Already reported: do not start measuring the same creative again.
            if (key in reportedViewQualityKeys) return
            createViewabilityTracker(placement, adHolder, key, config).also { viewabilityTrackers[key] = it }
        }
        // The binding is created once per cell and key; later renders reuse its surface and only
        // call bind again.
        val binding = viewabilityBindings.getOrPut(holder) {
            ViewabilityBinding(key, viewabilitySurface(placement, holder))
        }
        tracker.bind(binding.surface)
    }

    // Path from the ad root down to the outermost fork-owned view above the anchor.
    private fun buildForkSpine(adRoot: View, adViewContainer: AdViewContainer): List<View>? {
        val anchor: View = adViewContainer.feedbackImageView
            ?: adViewContainer.bodyTextView
            ?: adViewContainer.titleTextView
            ?: return null
        val toRoot = ArrayList<View>()
        var cursor: View? = anchor
        while (cursor != null && cursor !== adRoot) {
            toRoot.add(cursor)
            cursor = cursor.parent as? View
        }
        if (cursor !== adRoot) return null
        val trustedFrom = toRoot.indexOfLast { isForkOwnedView(it) }
        if (trustedFrom < 0) return null
        val spine = mutableListOf(adRoot)
        for (i in toRoot.lastIndex downTo trustedFrom) spine.add(toRoot[i])
        return spine
    }

    /**
     * Walks the class and all its superclasses, so an app subclass of a platform view counts as
     * fork-owned.
     */
    private fun isForkOwnedView(view: View): Boolean {
        var type: Class<*>? = view.javaClass
        while (type != null) {
            if (type.name.startsWith("com.dalsaLix.")) return true
            type = type.superclass
        }
        return false
    }

    /**
     * True when the view or any descendant, at any depth, is fork-owned; such overlays are never
     * hidden.
     */
    private fun isForkOwnedSubtree(view: View): Boolean {
        if (isForkOwnedView(view)) return true
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (isForkOwnedSubtree(view.getChildAt(i))) return true
            }
        }
        return false
    }

    /**
     * Stories cells pass isOffCurrentStoryPage as the surface's second argument. The video overlay
     * passes none. Every other placement passes a check that ignores the view and returns
     * AdsStoriesHelper.isPlacementOpened().
     */
    private fun viewabilitySurface(placement: AdPlacement, adViewHolder: AdViewHolder): AdViewSurface = when (placement) {
        AdPlacement.STORIES -> AdViewSurface(adViewHolder.adView, ::isOffCurrentStoryPage)
        AdPlacement.VIDEO_OVERLAY -> AdViewSurface(adViewHolder.adView)
        else -> AdViewSurface(adViewHolder.adView) { AdsStoriesHelper.isPlacementOpened() }
    }

    // Pages of a ViewPager are tagged with their position; any other page is off screen.
    internal fun isOffCurrentStoryPage(view: View): Boolean {
        // The tag is read from the ancestor that is the ViewPager's direct child. Example: tag 2
        // with currentItem 3 gives true. It returns false when there is no ViewPager ancestor or
        // the page has no Int tag.
        var current: View = view
        var parent = current.parent
        while (parent is View) {
            if (parent is ViewPager) {
                val position = current.tag as? Int
                return position != null && position != parent.currentItem
            }
            current = parent
            parent = current.parent
        }
        return false
    }

    /**
     * The tracker reports a viewable impression through onViewable. When it finishes, it removes
     * itself only if it is still the registered tracker for the key, and it sends one view-quality
     * event per key.
     */
    private fun createViewabilityTracker(
        placement: AdPlacement,
        adHolder: AdHolder,
        key: String,
        config: AdsConfig,
    ): AdViewabilityTracker {
        val adPlatform = AdsManager.getProviderForAnalytics(adHolder)
        return AdViewabilityTracker(
            config.viewableMinMs.toLong(),
            config.viewableMinFraction,
            config.viewableTickMs.toLong(),
            key,
            600_000L,
            logger = { message -> viewabilityTimber.d { "${message()}, placement: $placement" } },
            onViewable = { viewable ->
                trackViewableImpression(viewable.impressionPlacement ?: placement, adPlatform, viewable, config)
            },
            onFinished = { finished ->
                if (viewabilityTrackers[key] === finished) {
                    viewabilityTrackers.remove(key)
                    viewabilityBindings.values.removeAll { it.key == key }
                }
                if (finished.isReportable && markViewQualityReported(key)) {
                    trackViewQuality(finished.impressionPlacement ?: placement, adPlatform, finished, config)
                }
            },
        )
    }

    /**
     * Uses the revenue key ("cas_" plus the content's identity hash, or "own_" plus the view key).
     * Otherwise it falls back to the holder's own identity hash, so two holders with neither
     * content nor own ad get different keys.
     */
    private fun viewQualityDedupKey(adHolder: AdHolder): String = revenueDedupKey(adHolder) ?: "ad_${System.identityHashCode(adHolder)}"

    /**
     * Returns false for a key already present. Over 1000 keys, the oldest inserted key is dropped,
     * since mutableSetOf keeps insertion order.
     */
    private fun markViewQualityReported(key: String): Boolean {
        if (!reportedViewQualityKeys.add(key)) return false
        if (reportedViewQualityKeys.size > 1000) {
            reportedViewQualityKeys.firstOrNull()?.let { reportedViewQualityKeys.remove(it) }
        }
        return true
    }

    /**
     * Returns the tracker the cell was bound to, or null if there was no binding or the tracker is
     * gone, so callers can decide whether to finish it.
     */
    private fun unbindViewability(adViewHolder: AdViewHolder): AdViewabilityTracker? {
        val binding = viewabilityBindings.remove(adViewHolder) ?: return null
        val tracker = viewabilityTrackers[binding.key] ?: return null
        tracker.unbind(binding.surface)
        return tracker
    }

    /**
     * The tracker keeps running only while it still has an attached surface and AdsManager reports
     * the ad as held by a helper; in every other case it is finished.
     */
    private fun finishViewabilityTrackingIfReleased(adHolder: AdHolder) {
        val tracker = viewabilityTrackers[viewQualityDedupKey(adHolder)] ?: return
        if (tracker.hasAttachedSurface && AdsManager.isHeldByHelper(adHolder)) return
        tracker.finish()
    }

    /**
     * Finishes a copy of the trackers, since a finishing tracker's onFinished removes itself from
     * the live map.
     */
    fun finishAllViewabilityTrackers() {
        viewabilityTrackers.values.toList().forEach { it.finish() }
        viewabilityTrackers.clear()
        viewabilityBindings.clear()
    }

    fun visibilityOf(placement: AdPlacement, adHolder: AdHolder): AdViewabilityState? = visibilityOf(placement) { it.isSameAd(adHolder) }

    /**
     * counters is null when the impression was already counted; the tracker still receives the
     * placement and ad source.
     */
    private fun rememberViewabilityCounters(placement: AdPlacement, adHolder: AdHolder, counters: AdImpressionCounters?) {
        val adSource = adsCache.adSourceOf(adHolder)
        viewabilityTrackers[viewQualityDedupKey(adHolder)]?.onImpression(placement, counters, adSource)
    }

    /**
     * Marks the content failed, then finds every cell showing it. With no cell, the cache discards
     * it directly. Otherwise each slot is retired in the cache and released on the UI thread.
     */
    fun retireFailedAd(content: NativeAdContent, reason: AdOutcomeReason) {
        failedToShowContents[content] = true
        // Several cells can carry one creative.
        val slots = renderedAdMap.flatMap { (placement, map) ->
            map.filterValues { it.casNativeContent === content }.map { Triple(placement, it.key, it.value) }
        }
        taggedTimber.d { "retireFailedAd() | reason: ${reason.rawName}, slots: ${slots.map { it.first }}" }
        if (slots.isEmpty()) {
            adsCache.discardFailedAd(content, reason)
            return
        }
        slots.forEach { (placement, view, adHolder) ->
            adsCache.retireFailedAd(placement, adHolder, reason)
            AndroidUtilities.runOnUIThread { releaseSlot(placement, view, adHolder) }
        }
    }

    /**
     * Runs later on the UI thread, so it checks again that the cell still shows this ad. It hands
     * the ad to the owner's close callback when one exists, and otherwise clears the cell itself.
     */
    private fun releaseSlot(placement: AdPlacement, view: AdViewHolder, adHolder: AdHolder) {
        val current = renderedAdMap[placement]?.get(view) ?: return
        if (!current.isSameAd(adHolder)) return
        val callback = closeAdListeners[view]
        if (callback != null) {
            callback.invoke(adHolder)
        } else {
            clearAd(placement, view)
        }
    }

    /**
     * Drops subscriptions, dedup sets, trackers, click and dialog state, then walks every rendered
     * cell. Each CAS view is released only if its window or activity is gone, and each ad no
     * longer in the cache is destroyed through its loader. Postponed destroys are flushed last.
     */
    fun clear() {
        taggedTimber.d { "clear" }
        subscriptions.clear()
        trackedOwnAdViewKeys.clear()
        revenueReportedAdKeys.clear()
        finishAllViewabilityTrackers()
        countedImpressionAdKeys.clear()
        reportedViewQualityKeys.clear()
        trackingDisposable?.dispose()
        redirectDisposable?.dispose()
        ownAdClickActionExecutor.clear()
        hideLoadingDialog()
        for ((placement, adContainers) in renderedAdMap) {
            for ((adView, adHolder) in adContainers) {
                // A cell still attached in a live activity keeps its CAS view bound.
                releaseCasViewIfScreenGone(adView)
                // An ad still in the cache is kept for reuse; only ads outside the cache are
                // destroyed here.
                if (!adsCache.hasAd(adHolder)) {
                    AdsManager.getLoader(placement)?.destroy(adHolder)
                }
            }
            renderedAdMap[placement]?.clear()
        }
        closeAdListeners.clear()
        flushPostponedDestroys()
    }

    /**
     * Clears every cell of the placement that shows this ad. filterValues builds a separate map,
     * so removing from adContainers inside the loop is safe. If no cell matched, the ad is still
     * passed to destroyUnlessStillUnshown.
     */
    fun clearAd(placement: AdPlacement, adHolder: AdHolder) {
        renderedAdMap[placement]?.let { adContainers ->
            val matching = adContainers.filterValues { adHolderValue -> adHolderValue.isSameAd(adHolder) }
            matching.keys.forEach { adViewIteratorKey ->
                val reason = resolveOwnAdClearReason(adViewIteratorKey.ownAdView)
                taggedTimber.d { "clearAd() | placement: $placement, adHolder: $adHolder, adView: $adViewIteratorKey, reason:$reason" }
                adContainers.remove(adViewIteratorKey)
                closeAdListeners.remove(adViewIteratorKey)
                clearOwnAdTargetsIfNeeded(adViewIteratorKey.ownAdView, reason)
                releaseCasViewWhenDetached(adViewIteratorKey)
                destroyUnlessStillUnshown(placement, adHolder, adViewIteratorKey)
                unbindViewability(adViewIteratorKey)
                adViewIteratorKey.casAdView?.mediaView?.let { AdMediaMuter.cancel(it) }
            }
            // Runs after all cells are unbound, so the tracker sees whether any surface is still
            // attached.
            finishViewabilityTrackingIfReleased(adHolder)
            if (matching.isEmpty()) {
                taggedTimber.d { "clearAd() | no rendered view left | placement: $placement, adHolder: $adHolder" }
                destroyUnlessStillUnshown(placement, adHolder)
            }
        }
    }

    /**
     * Clears one cell, whatever ad it shows. When the cell had no recorded ad, the null holder
     * goes to destroyUnlessStillUnshown, which passes it on to AdsManager.destroyThirdPartyAd.
     */
    fun clearAd(placement: AdPlacement, adView: AdViewHolder) {
        renderedAdMap[placement]?.let { adContainers ->
            val renderedAdHolder = adContainers.remove(adView)
            closeAdListeners.remove(adView)
            val reason = resolveOwnAdClearReason(adView.ownAdView)
            taggedTimber.d { "clearAd() | placement: $placement, adView: $adView, adHolder: $renderedAdHolder, reason:$reason" }
            releaseCasViewWhenDetached(adView)
            destroyUnlessStillUnshown(placement, renderedAdHolder, adView)
            clearOwnAdTargetsIfNeeded(adView.ownAdView, reason)
            val tracker = unbindViewability(adView)
            // The tracker is finished only when no other cell is still attached to it.
            if (tracker?.hasAttachedSurface == false) tracker.finish()
            adView.casAdView?.mediaView?.let { AdMediaMuter.cancel(it) }
        }
    }

    // Own ad images are released only when the view is really gone, not on a temporary rebind.
    private fun clearOwnAdTargetsIfNeeded(ownAdView: View?, reason: String) {
        // Reason strings come from resolveOwnAdClearReason. Only "final_destroy" clears Glide
        // requests on every ImageView under the own-ad view.
        ownAdView ?: return
        if (reason != "final_destroy") {
            taggedTimber.d { "clearAd() | skip own ad image clear, reason:$reason, ownAdView:$ownAdView" }
            return
        }
        ownAdView.findViewsOfType(ImageView::class.java).forEach { Glide.with(context).clear(it) }
    }

    /**
     * Handles one impression for a CAS or own ad. It resolves the placement, counts and tracks the
     * view, reports revenue once, removes the ad from the cache, updates daily and per-placement
     * counters, cancels loads over limits, advances the provider waterfall, and asks for a reload.
     */
    fun processImpression(placement: AdPlacement, adHolder: AdHolder, parsedRevenue: AdRevenueInfo?) {
        // The impression may come from another placement of the same group.
        val correctedPlacement =
            renderedAdMap[placement]
                ?.takeIf { it.values.isNotEmpty() }
                ?.takeIf { rendered -> rendered.values.any { it.isSameAd(adHolder) } }
                ?.let { placement }
                ?: renderedAdMap
                    .filter { it.key.group() == placement.group() }
                    .asSequence()
                    .firstOrNull { entry -> entry.value.values.any { it.isSameAd(adHolder) } }
                    ?.key ?: placement
        // The ad source from the revenue data is stored first, so later cache lookups can read it.
        adsCache.rememberAdSource(adHolder, parsedRevenue?.adSource)
        // Counters exist only for the first impression of a key; repeats send the view event with
        // null counters.
        val counters =
            if (markImpressionCounted(adHolder)) {
                AdsImpressionCounters.next("native", adHolder.casContentInfo?.creativeId)
            } else {
                null
            }
        val loadDurationMs = adsCache.loadDurationOf(adHolder)
        rememberViewabilityCounters(correctedPlacement, adHolder, counters)
        // Only third-party ads add to the global view-event count.
        if (adHolder.isThirdPartyAd) {
            AdsManager.viewAdEvents = AdsManager.viewAdEvents + 1L
        }
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsView(
                correctedPlacement,
                AdsManager.getProviderForAnalytics(adHolder),
                "native",
                parsedRevenue?.adSource ?: adHolder.casContentInfo?.sourceName,
                parsedRevenue?.precision,
                DeviceHelper.isVpnActive(),
                ApplicationLoader.isNetworkOnline(),
                counters,
            ),
        )
        // An unusable revenue is only logged; the view event above is still sent.
        if (parsedRevenue?.isReportable == false) {
            taggedTimber.d {
                "processImpression() | skipped, no usable revenue | placement: $correctedPlacement, adPlatform: ${AdsManager.getProviderForAnalytics(adHolder)}, adFormat: native, revenue: ${parsedRevenue.amount}"
            }
        }
        // Own ads without a revenue key report every time, because markRevenueAsReported returns
        // true for a null key.
        if (parsedRevenue?.isReportable == true && markRevenueAsReported(adHolder)) {
            AdRevenueReporter.report(
                correctedPlacement,
                AdsManager.getProviderForAnalytics(adHolder),
                "native",
                parsedRevenue,
                counters,
                loadDurationMs,
            )
        }
        // An impression in this placement turns the candidate dialog into the current one.
        if (correctedPlacement == AdPlacement.INTEPROST) {
            taggedTimber.d { "currentDialogId changed | old value: ${AdsManager.currentDialogId}, new value: ${AdsManager.currentCandidateDialogId}" }
            AdsManager.currentDialogId = AdsManager.currentCandidateDialogId
        }
        // An impression spends the ad in the cache with reason SHOWN.
        adsCache.removeAdSafely(correctedPlacement, adHolder, AdOutcomeReason.SHOWN)
        // Daily reset. If the last update was on an earlier day, the count restarts at 1;
        // otherwise it increments. Example: last update yesterday with count 7 gives 1, last
        // update today gives 8. A stored time of 0 counts as today, so the first impression
        // increments.
        val lastUpdateTime = adsPreferenceHelper.adImpressionLastUpdateTime
        if (lastUpdateTime != 0L && !lastUpdateTime.isToday()) {
            adsPreferenceHelper.adImpressionsCount = 1
            if (correctedPlacement == AdPlacement.CHATS_LIST) {
                adsPreferenceHelper.adChatsListImpressionsCount = 1
            }
        } else {
            adsPreferenceHelper.adImpressionsCount++
            if (correctedPlacement == AdPlacement.CHATS_LIST) {
                adsPreferenceHelper.adChatsListImpressionsCount++
            }
        }
        // Uses the channel-open time from the previous impression; the when block below writes the
        // new time, so this check must stay before it.
        if (correctedPlacement == AdPlacement.CHANNEL_OPEN) {
            adsPreferenceHelper.adChannelOpenImpressionsCount =
                if (adsPreferenceHelper.adImpressionChannelOpenLastTime == 0L || adsPreferenceHelper.adImpressionChannelOpenLastTime.isToday()) {
                    adsPreferenceHelper.adChannelOpenImpressionsCount.inc()
                } else {
                    1
                }
        }
        adsPreferenceHelper.adImpressionLastUpdateTime = now()
        taggedTimber.d {
            "processImpression() | correctedPlacement: $correctedPlacement, placement: $placement, adImpressionCount: ${adsPreferenceHelper.adImpressionsCount}, revenue: ${parsedRevenue?.amount}, currency: ${parsedRevenue?.currency}, precision: ${parsedRevenue?.precision}, adSource: ${parsedRevenue?.adSource}, ownAd: ${adHolder.ownAd?.assets?.data?.viewKey}, casNativeContent: ${adHolder.casNativeContent}, title: ${adHolder.adAssets.title}, body: ${adHolder.adAssets.body}, warning: ${adHolder.adAssets.warning}, domain: ${adHolder.adAssets.domain}, media: ${adHolder.adAssets.media}, icon: ${adHolder.adAssets.icon}"
        }
        if (adsPreferenceHelper.isAdTrackingToastEnabled) {
            val source = parsedRevenue?.adSource ?: adHolder.casContentInfo?.sourceName
            val adPlatformAndSource = listOfNotNull(AdsManager.getProviderForAnalytics(adHolder), source).joinToString(separator = " ")
            longToast(
                resourceManager.getString(
                    R.string.debug_option_ad_tracking_toast_message,
                    adPlatformAndSource,
                    correctedPlacement.name,
                    "#${counters?.rank ?: 0} ${adHolder.adAssets.title ?: ""}",
                ),
            )
        }
        // Over the daily count, all loads are cancelled unless AdsManager.isNoLimits is set.
        if (adsPreferenceHelper.adImpressionsCount >= adsConfig.adDailyCount && !AdsManager.isNoLimits) {
            adsLoader.cancelAll(AdLoadCancelReason.DAILY_LIMIT)
        }
        if (correctedPlacement == AdPlacement.CHATS_LIST &&
            adsPreferenceHelper.adChatsListImpressionsCount >= adsConfig.adChatsListMaxCount &&
            !AdsManager.isNoLimits
        ) {
            adsLoader.cancel(correctedPlacement, AdLoadCancelReason.PLACEMENT_LIMIT)
        }
        if (correctedPlacement == AdPlacement.CHANNEL_OPEN &&
            adsPreferenceHelper.adChannelOpenImpressionsCount >= adsConfig.channelOpenDailyLimit &&
            !AdsManager.isNoLimits
        ) {
            adsLoader.cancel(correctedPlacement, AdLoadCancelReason.PLACEMENT_LIMIT)
        }
        when (correctedPlacement) {
            AdPlacement.STORIES -> adsPreferenceHelper.adImpressionStoriesLastTime = now()
            AdPlacement.CHANNEL -> adsPreferenceHelper.adImpressionChannelLastTime = now()
            AdPlacement.ARCHIVE -> adsPreferenceHelper.adImpressionArchiveLastTime = now()
            AdPlacement.SEARCH -> adsPreferenceHelper.adImpressionSearchLastTime = now()
            AdPlacement.CHATS_LIST -> adsPreferenceHelper.adImpressionChatsLastTime = now()
            AdPlacement.BOT -> adsPreferenceHelper.adImpressionBotLastTime = now()
            AdPlacement.INTEPROST -> adsPreferenceHelper.adImpressionInterpostLastTime = now()
            AdPlacement.CHANNEL_OPEN -> {
                adsPreferenceHelper.adImpressionChannelOpenLastTime = now()
                (AdsPlacementVisibility.getOpenedChatDialogId() ?: AdsChatHelper.findChannelOpenDialogId(adHolder))?.let {
                    AdsManager.rememberChannelOpenImpression(it.toLong())
                }
            }

            else -> Unit
        }
        // Own ads built without a provider skip the health registry and waterfall.
        adHolder.provider?.let { provider ->
            NetHealthAdsRegistry.markImpression(provider)
            val result =
                AdsProviderWaterfall.onImpression(
                    provider,
                    correctedPlacement,
                    adsConfig,
                    adsPreferenceHelper,
                )
            if (result.switched) {
                taggedTimber.d {
                    "processImpression() | provider views limit reached | placement: $correctedPlacement, provider: ${provider.rawName}, viewsInCircle: ${result.viewsInCircle}, limit: ${result.limit}"
                }
            }
        }
        // Runs last, after the counters and cancellations above, so the reload decision sees the
        // updated limits.
        adsLoader.loadAfterImpressionIfNeeded(correctedPlacement)
        if (adHolder.ownAd != null) {
            adsLoader.refillOwnPoolIfNeeded(correctedPlacement)
        }
    }

    // One counted impression per ad.
    private fun markImpressionCounted(adHolder: AdHolder): Boolean {
        // The key is shared with viewability, so own ads dedup by view key and CAS ads by content
        // identity. Over 1000 keys the oldest is dropped.
        val key = viewQualityDedupKey(adHolder)
        if (!countedImpressionAdKeys.add(key)) {
            taggedTimber.d { "markImpressionCounted() | duplicate, skip | key: $key" }
            return false
        }
        if (countedImpressionAdKeys.size > 1000) {
            countedImpressionAdKeys.firstOrNull()?.let { countedImpressionAdKeys.remove(it) }
        }
        return true
    }

    /**
     * True while the ad's key is in the counted set; after eviction past 1000 keys it reads false
     * again.
     */
    fun isImpressionCounted(adHolder: AdHolder): Boolean = countedImpressionAdKeys.contains(viewQualityDedupKey(adHolder))

    private fun markRevenueAsReported(adHolder: AdHolder): Boolean {
        val key = revenueDedupKey(adHolder) ?: return true
        if (!revenueReportedAdKeys.add(key)) {
            taggedTimber.d { "markRevenueAsReported() | duplicate, skip | key: $key" }
            return false
        }
        if (revenueReportedAdKeys.size > 1000) revenueReportedAdKeys.firstOrNull()?.let(revenueReportedAdKeys::remove)
        return true
    }

    /**
     * CAS ads are keyed by the content object's identity and own ads by their view key, for
     * example "own_" plus the key; null when the holder has neither.
     */
    private fun revenueDedupKey(adHolder: AdHolder): String? = adHolder.casNativeContent?.let { "cas_${System.identityHashCode(it)}" }
        ?: adHolder.ownAd?.let { "own_${it.assets.data.viewKey}" }

    /**
     * True only for content that retireFailedAd or a lost single registration marked failed.
     */
    fun hasFailedToShow(adHolder: AdHolder): Boolean = adHolder.casNativeContent?.let { failedToShowContents[it] } == true

    /**
     * Only CAS content is bound. Without it, nothing is drawn, but renderAd still records the
     * cell.
     */
    private fun renderThirdPartyAd(
        wrapper: AdLoaderWrapper?,
        placement: AdPlacement,
        adHolder: AdHolder,
        adViewContainer: AdViewContainer,
        callback: Callback1<AdHolder>?,
    ) {
        if (adHolder.casNativeContent != null) {
            renderCasAd(placement, adHolder, adViewContainer, callback)
        }
    }

    /**
     * Cells are shared with CAS ads, so CAS leftovers are removed first: choices view, hierarchy
     * watchers, badge watcher and forwarding target. Then texts, favicon, image and video are set,
     * and the render is tracked once.
     */
    private fun renderOwnAd(placement: AdPlacement, ownAd: OwnAd, adViewContainer: AdViewContainer, isAlreadyRendered: Boolean) {
        adViewContainer.casChoicesView?.removeAllViews()
        adViewContainer.casChoicesView?.visibility = View.GONE
        removeAdChoicesWatcher(adViewContainer)
        adViewContainer.mediaView?.let(::removeMetaMediaBadgeWatcher)
        adViewContainer.providerForwardingActive = false
        adViewContainer.providerForwardTarget = null
        setupFeedbackIcon(placement, adViewContainer.feedbackImageView)
        val ad = ownAd.assets
        taggedTimber.d {
            "renderOwnAd() | placement: $placement, viewKey: ${ownAd.assets.data.viewKey}, isAlreadyRendered: $isAlreadyRendered, isCasBlocked: ${AdsManager.isCasBlocked}, isOwnAdBlocked: ${AdsManager.isOwnAdBlocked}, price: ${ad.price}, title: ${ad.title}, body: ${ad.body}, domain: ${ad.domain}, warning: ${ad.warning}, age: ${ad.age}, sponsored: ${ad.sponsored}, icon: ${ad.icon}, favicon: ${ad.favicon}, appIconImageView: ${adViewContainer.appIconImageView}, media: ${ad.media}, image: ${ad.image}"
        }
        val isStories = placement == AdPlacement.STORIES
        // Body text is clickable only in stories, where setupOwnAdListeners also attaches a click
        // handler to it.
        adViewContainer.bodyTextView?.isEnabled = isStories
        adViewContainer.bodyTextView?.isClickable = isStories
        adViewContainer.titleTextView?.isEnabled = true
        adViewContainer.domainTextView?.isEnabled = true
        adViewContainer.faviconImageView?.isEnabled = true
        adViewContainer.bodyTextView?.text = ad.body
        adViewContainer.titleTextView?.text = ad.title
        adViewContainer.domainTextView?.text = ad.domain
        adViewContainer.callToActionButton?.text = ad.callToAction
        adViewContainer.sponsoredTextView?.text = ad.sponsored
        // The favicon is loaded only for a non-blank URL; otherwise the previous image may remain.
        if (!ad.favicon.url.isNullOrBlank()) {
            adViewContainer.faviconImageView?.loadFromWithBase64Thumb(
                ad.favicon.url,
                ad.favicon.thumb,
                centerCrop = true,
            )
        }
        // Reduced: crop when the large-format chat bubble applies, when the placement is in the
        // archive group, or when it is the video overlay without large format. Example:
        // VIDEO_OVERLAY with isVideoOverlayLargeFormat false gives CENTER_CROP; CHATS_LIST with
        // large format off gives FIT_CENTER.
        ad.image?.let { imageModel ->
            val cropToFill =
                !(
                    !shouldUseCenterCropForLargeFormatChatBubble(placement) &&
                        placement.group() != AdPlacement.ARCHIVE.group() &&
                        (placement != AdPlacement.VIDEO_OVERLAY || adsConfig.isVideoOverlayLargeFormat)
                    )
            adViewContainer.adView.ownAdView?.mediaImageView?.scaleType =
                if (cropToFill) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
            taggedTimber.d { "load own ad view url:${imageModel.url} thumb: ${imageModel.thumb} mediaImageView.isVisible:${adViewContainer.adView.ownAdView?.mediaImageView?.isVisible} context.isDestroyed:${(context as? Activity)?.isDestroyed}" }
            adViewContainer.adView.ownAdView?.mediaImageView?.loadFromWithBase64Thumb(
                imageModel.url.orEmpty(),
                imageModel.thumb,
                false,
                false,
                cropToFill,
            )
        }
        ad.media?.let { mediaModel ->
            adViewContainer.adView.ownAdView?.mediaVideoView?.playVideo(
                mediaModel.path,
                mediaModel.thumb,
            )
        }
        // The render is tracked only the first time this view shows this ad in this placement.
        if (!isAlreadyRendered) {
            val viewKey = ownAd.assets.data.viewKey
            // Latency is the time elapsed since the ad data was received, measured now.
            val latencyMs = ownAd.assets.data.msElapsedAt(now())
            val advertisingId = getAdvertisingId()
            val (channel, channelUrl) = AdChannelInfoResolver.resolve(placement = placement)
            // The result is handled on the UI thread; a rejection is reported, and the
            // subscription is disposed by clear().
            ownAdsInteractor
                .trackRender(viewKey, advertisingId, channel, channelUrl, latencyMs)
                .observeOn(schedulersProvider.ui())
                .subscribeWithErrorHandle({ result ->
                    taggedTimber.d { "Ads ownAd trackRender viewKey:$viewKey | result: $result" }
                    OwnAdTrackingIssues.reportIfRejected("own_ad_track_render_rejected", result, placement)
                })
                .autoDispose(subscriptions)
        }
        setupOwnAdListeners(placement, ownAd, adViewContainer, isAlreadyRendered)
    }

    /**
     * Prepares a cell for CAS content. Outside stories, only the call-to-action button stays
     * enabled and clickable; in stories, title, body, domain, icons and media are enabled too.
     */
    private fun setupAdViewContainer(placement: AdPlacement, adViewContainer: AdViewContainer, adHolder: AdHolder) {
        adViewContainer.bodyTextView?.isEnabled = placement == AdPlacement.STORIES
        adViewContainer.bodyTextView?.isClickable = placement == AdPlacement.STORIES
        adViewContainer.priceTextView?.isEnabled = false
        adViewContainer.warningTextView?.isEnabled = false
        adViewContainer.sponsoredTextView?.isEnabled = false
        adViewContainer.ageTextView?.isEnabled = false
        adViewContainer.titleTextView?.apply {
            isEnabled = placement == AdPlacement.STORIES
            isClickable = placement == AdPlacement.STORIES
        }
        adViewContainer.domainTextView?.apply {
            isEnabled = placement == AdPlacement.STORIES
            isClickable = placement == AdPlacement.STORIES
        }
        adViewContainer.appIconImageView?.isEnabled = placement == AdPlacement.STORIES
        adViewContainer.faviconImageView?.isEnabled = placement == AdPlacement.STORIES
        adViewContainer.callToActionButton?.apply {
            isEnabled = true
            isClickable = true
        }
        adViewContainer.mediaView?.apply {
            isEnabled = placement == AdPlacement.STORIES
            isClickable = placement == AdPlacement.STORIES
        }
        setupFeedbackIcon(placement, adViewContainer.feedbackImageView)
    }

    /**
     * Binds CAS content into the cell's CAS view. It registers the views for the assets present,
     * fills missing assets from the holder, hides network overlays and badges, keeps media muted
     * outside stories, and sends the render event on the first bind. Failures inside the block are
     * logged and reported, not thrown.
     */
    private fun renderCasAd(
        placement: AdPlacement,
        adHolder: AdHolder,
        adViewContainer: AdViewContainer,
        callback: Callback1<AdHolder>?,
    ) {
        val casNativeContent = requireNotNull(adHolder.casNativeContent)
        taggedTimber.d {
            "(CAS) renderCasAd | placement: $placement, sourceName: ${adHolder.casContentInfo?.sourceName}, hasAdChoices: ${casNativeContent.hasAdChoices}, adLabel: ${casNativeContent.adLabel}"
        }
        // Content that may register its views once is bound only in the first view that claimed
        // it.
        if (!claimSingleRegistration(placement, adHolder, adViewContainer)) {
            return
        }
        // Drop any forwarding target left by the previous occupant of the slot.
        adViewContainer.providerForwardingActive = false
        adViewContainer.providerForwardTarget = null
        // The listener captures this bind's placement and holder, so the impression goes to
        // processImpression with them.
        casNativeContent.setOnImpressionListener { adInfo ->
            taggedTimber.d {
                "(CAS) onImpression() | placement: $placement, network: ${adInfo.sourceName}, revenue: ${adInfo.revenue}"
            }
            processImpression(placement, adHolder, CasImpressionParser.parseRevenue(adInfo))
        }
        val view = adViewContainer.adView.casAdView as? ForkCasNativeView
        // A cell without a CAS view is reported, but the fallback texts below are still filled.
        if (view == null) {
            reportRenderWithoutCasView(placement, adViewContainer)
        }
        adHolder.adAssets.apply {
            taggedTimber.d {
                "(CAS) renderNativeAd() | placement: $placement, network: ${adHolder.casContentInfo?.sourceName}, title: $title, body: $body, domain: $domain, callToAction: $callToAction, sponsored: $sponsored, icon: $icon, media: $media"
            }
        }
        setupAdViewContainer(placement, adViewContainer, adHolder)
        runCatching {
            val rawMediaView = adViewContainer.mediaView
            val choicesView = adViewContainer.casChoicesView
            val feedbackImageView = adViewContainer.feedbackImageView
            feedbackImageView?.visibility = View.VISIBLE
            val adRootForListener = adViewContainer.adView.adView
            // Clicks on our feedback icon are forwarded to the ad choices view the SDK adds.
            choicesView?.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View?, child: View?) {
                    if (child != null) {
                        // findByName picks a known badge inside the added child; if none is found,
                        // the whole child becomes the target.
                        adViewContainer.providerForwardTarget = findByName(child) ?: child
                        adViewContainer.providerForwardingActive = true
                        adRootForListener.invalidate()
                    }
                }

                override fun onChildViewRemoved(parent: View?, child: View?) {}
            })
            // Only assets the content actually carries are registered; passing null keeps an empty
            // view out of the SDK's registration.
            val hasHeadline = !casNativeContent.headline.isNullOrBlank()
            val hasBody = !casNativeContent.body.isNullOrBlank()
            val hasAdvertiser = !casNativeContent.advertiser.isNullOrBlank()
            val hasPrice = !casNativeContent.price.isNullOrBlank()
            val hasAdLabel = !casNativeContent.adLabel.isNullOrBlank()
            val hasIcon = adHolder.adAssets.icon != null
            // Runs before binding. It may unbind this view's stale copy, and it returns false when
            // the content should stay with another on-screen view.
            val reassigned = view != null && reclaimCasContentIfTaken(view, casNativeContent, placement)
            view?.let {
                it.setHeadlineView(if (hasHeadline) adViewContainer.titleTextView else null)
                it.setBodyView(if (hasBody) adViewContainer.bodyTextView else null)
                it.setIconView(if (hasIcon) adViewContainer.appIconImageView else null)
                it.setAdvertiserView(if (hasAdvertiser) adViewContainer.domainTextView else null)
                it.setPriceView(if (hasPrice) adViewContainer.priceTextView else null)
                it.setAdLabelView(if (hasAdLabel) adViewContainer.sponsoredTextView else null)
                it.setCallToActionView(adViewContainer.callToActionButton)
                it.setMediaView(rawMediaView)
                it.setAdChoicesView(choicesView)
                it.bindAdContent(casNativeContent)
                it.boundContent = WeakReference(casNativeContent)
                // Ownership moves to this view only when reclaim allowed it; otherwise the view
                // binds the content without owning it, and releaseCasView will not unbind it.
                if (reassigned) casContentOwners[casNativeContent] = WeakReference(it)
            }
            // Assets the SDK does not provide are filled from the ad holder.
            if (!hasHeadline) {
                adViewContainer.titleTextView?.text = adHolder.adAssets.title
                adViewContainer.titleTextView?.visibility = View.VISIBLE
            }
            if (!hasBody) adViewContainer.bodyTextView?.text = adHolder.adAssets.body
            if (!hasAdvertiser) {
                adViewContainer.domainTextView?.text = adHolder.adAssets.domain
            }
            // Without an icon, the image left by a previous ad is cleared.
            if (!hasIcon) adViewContainer.appIconImageView?.setImageDrawable(null)
            installNetworkAdChoicesWatcher(placement, adHolder, adViewContainer, feedbackImageView, adViewContainer.adView.adView)
            installMetaMediaBadgeWatcher(placement, adHolder, adViewContainer)
            logAdDiagnostics(placement, adHolder, choicesView, adViewContainer.adView.adView, rawMediaView, casNativeContent)
            // Stories media keeps its sound; every other placement keeps the media muted.
            if (placement != AdPlacement.STORIES) {
                rawMediaView?.let {
                    AdMediaMuter.keepMuted(
                        it,
                        casNativeContent,
                        adHolder.casContentInfo?.sourceName,
                        casNativeContent.hasVideoContent,
                    )
                }
            }
            // The render event is sent only when markBound returns true.
            if (adsCache.markBound(adHolder)) {
                AdsFunnelTracker.track(
                    AnalyticsEvent.ThirdsPartAdsRender(
                        placement,
                        AdsManager.getProviderForAnalytics(adHolder),
                        adsCache.adSourceOf(adHolder),
                    ),
                )
            }
        }.onFailure {
            FileLog.e(it)
            trackRenderError(placement, adHolder, it)
        }
    }

    /**
     * Title, domain, favicon and call-to-action always open the ad; in stories, body and media do
     * too. Each handler passes the same ad data to ownAdClicked. On the first render it also
     * installs a one-shot check that tracks the show once the ad is visible.
     */
    private fun setupOwnAdListeners(placement: AdPlacement, ownAd: OwnAd, adViewContainer: AdViewContainer, isAlreadyRendered: Boolean) {
        val ownAdData = ownAd.assets.data
        adViewContainer.callToActionButton?.safeThrottledClick {
            ownAdClicked(
                placement = placement,
                provider = ownAd.provider,
                url = ownAdData.clickUrl,
                clickAction = ownAdData.clickAction,
                viewKey = ownAdData.viewKey,
                receivedAtMs = ownAdData.receivedAtMs,
                navigationSource = adViewContainer.navigationSource,
            )
        }
        adViewContainer.titleTextView?.safeThrottledClick {
            ownAdClicked(
                placement = placement,
                provider = ownAd.provider,
                url = ownAdData.clickUrl,
                clickAction = ownAdData.clickAction,
                viewKey = ownAdData.viewKey,
                receivedAtMs = ownAdData.receivedAtMs,
                navigationSource = adViewContainer.navigationSource,
            )
        }
        adViewContainer.domainTextView?.safeThrottledClick {
            ownAdClicked(
                placement = placement,
                provider = ownAd.provider,
                url = ownAdData.clickUrl,
                clickAction = ownAdData.clickAction,
                viewKey = ownAdData.viewKey,
                receivedAtMs = ownAdData.receivedAtMs,
                navigationSource = adViewContainer.navigationSource,
            )
        }
        adViewContainer.faviconImageView?.safeThrottledClick {
            ownAdClicked(
                placement = placement,
                provider = ownAd.provider,
                url = ownAdData.clickUrl,
                clickAction = ownAdData.clickAction,
                viewKey = ownAdData.viewKey,
                receivedAtMs = ownAdData.receivedAtMs,
                navigationSource = adViewContainer.navigationSource,
            )
        }
        if (placement == AdPlacement.STORIES) {
            adViewContainer.bodyTextView?.safeThrottledClick {
                ownAdClicked(
                    placement = placement,
                    provider = ownAd.provider,
                    url = ownAdData.clickUrl,
                    clickAction = ownAdData.clickAction,
                    viewKey = ownAdData.viewKey,
                    receivedAtMs = ownAdData.receivedAtMs,
                    navigationSource = adViewContainer.navigationSource,
                )
            }
            adViewContainer.mediaView?.safeThrottledClick {
                ownAdClicked(
                    placement = placement,
                    provider = ownAd.provider,
                    url = ownAdData.clickUrl,
                    clickAction = ownAdData.clickAction,
                    viewKey = ownAdData.viewKey,
                    receivedAtMs = ownAdData.receivedAtMs,
                    navigationSource = adViewContainer.navigationSource,
                )
            }
        }
        if (!isAlreadyRendered) {
            val ownAdView =
                requireNotNull(
                    if (placement == AdPlacement.CHANNEL) {
                        adViewContainer.bodyTextView
                    } else {
                        adViewContainer.adView.adView
                    },
                )
            taggedTimber.d {
                "setupOwnAdListeners() | key: ${ownAd.assets.data.viewKey}, viewTreeObserver: ${ownAdView.viewTreeObserver}, isAlive: ${ownAdView.viewTreeObserver.isAlive}"
            }
            // One-slot array shared by all checks of this listener, so the RecyclerView ancestor
            // is looked up once and then reused.
            val cachedRecyclerView = arrayOfNulls<RecyclerView>(1)
            // Tracks the show once the ad becomes visible on screen.
            ConditionalOneShotPreDrawListener.addConditionPreDrawListener(
                ownAdView,
                { checkOwnAdVisible(ownAdView, placement, cachedRecyclerView, ownAd) },
            ) {
                val viewKey = ownAd.assets.data.viewKey
                // Skips a second show for the same view key, for example when the listener is
                // installed again for another cell.
                if (!markOwnAdAsTracked(viewKey)) {
                    taggedTimber.d { "Ads ownAd already tracked, skip duplicate trackShow for viewKey:$viewKey" }
                    return@addConditionPreDrawListener
                }
                taggedTimber.d { "Ads ownAd is visible and start trackShow for viewKey:$viewKey" }
                // A new holder wrapping only the own ad still dedups correctly, because its keys
                // are derived from the view key.
                processImpression(placement, AdHolder(ownAd = ownAd), OwnImpressionParser.parseRevenue(ownAd.assets.data))
                val latencyMs = ownAd.assets.data.msElapsedAt(now())
                val advertisingId = getAdvertisingId()
                val (channel, channelUrl) = AdChannelInfoResolver.resolve(placement = placement)
                ownAdsInteractor
                    .trackShow(viewKey, advertisingId, channel, channelUrl, latencyMs)
                    .observeOn(schedulersProvider.ui())
                    .subscribeWithErrorHandle(
                        { result ->
                            taggedTimber.d { "Ads ownAd trackShow viewKey:$viewKey | result: $result" }
                            OwnAdTrackingIssues.reportIfRejected("own_ad_track_show_rejected", result, placement)
                        },
                        { error ->
                            taggedTimber.e(error) { "Ads ownAd trackShow error viewKey:$viewKey" }
                            // A failed show request unmarks the key, so a later visibility check
                            // can track it again.
                            unmarkOwnAdAsTracked(viewKey)
                        },
                    )
                    .autoDispose(subscriptions)
            }
        }
    }

    /**
     * Needs a parent, a positive height and some local visible area. Stories, bot and video
     * overlay require a visible global rect, a shown view in a visible window and non-zero alpha.
     * Other placements clip the view against the RecyclerView's padded area: a view 200 px tall at
     * top -60 in a 1000 px list without padding gives min(140, 1000) - max(-60, 0) = 140, so it is
     * visible.
     */
    private fun checkOwnAdVisible(
        view: View,
        placement: AdPlacement,
        cachedRecyclerView: Array<RecyclerView?>,
        ownAd: OwnAd,
    ): Boolean {
        val rectTmp = AndroidUtilities.rectTmp2
        if (view.parent !is View || view.height <= 0 || !view.getLocalVisibleRect(rectTmp)) return false
        if (placement == AdPlacement.STORIES || placement == AdPlacement.BOT || placement == AdPlacement.VIDEO_OVERLAY) {
            val globalVisible = view.getGlobalVisibleRect(rectTmp)
            val viewVisibleHeight = if (globalVisible) rectTmp.height() else 0
            val isVisible = globalVisible && view.isShown && view.windowVisibility == View.VISIBLE && view.alpha > 0f && viewVisibleHeight > 0
            if (isVisible) {
                val location = IntArray(2)
                view.getLocationOnScreen(location)
                taggedTimber.d {
                    "conditionCheck triggered | key: ${ownAd.assets.data.viewKey}, " +
                        "viewHeight: ${view.height}, effectiveVisibleHeight: $viewVisibleHeight, viewTopInRv: n/a, rvPaddingTop: n/a, viewTop: ${location[1]}"
                }
            }
            return isVisible
        }
        val viewVisibleHeight = rectTmp.height()
        var top = 0
        var recyclerView = cachedRecyclerView[0]
        if (recyclerView != null) {
            var parent: View = view
            // Sums the tops of the view and its ancestors up to the RecyclerView's direct child,
            // giving the view's top in list coordinates.
            while (parent.parent is View) {
                top += parent.top
                if (parent.parent === recyclerView) break
                parent = parent.parent as View
            }
        } else {
            var parent: View = view
            while (parent.parent is View) {
                val parentView = parent.parent as View
                top += parent.top
                if (parentView is RecyclerView) {
                    cachedRecyclerView[0] = parentView
                    recyclerView = parentView
                    break
                }
                parent = parentView
            }
        }
        // Outside a RecyclerView, these placements never count as visible.
        if (recyclerView == null) return false
        val recyclerViewPaddingTop = recyclerView.paddingTop
        val recyclerViewHeight = recyclerView.height - recyclerView.paddingBottom
        val effectiveVisibleHeight = min(
            viewVisibleHeight,
            max(0, min(view.height + top, recyclerViewHeight) - max(top, recyclerViewPaddingTop)),
        )
        val isVisible = effectiveVisibleHeight > 0
        if (isVisible) {
            val location = IntArray(2)
            view.getLocationOnScreen(location)
            taggedTimber.d {
                "conditionCheck triggered | key: ${ownAd.assets.data.viewKey}, " +
                    "viewHeight: ${view.height}, effectiveVisibleHeight: $effectiveVisibleHeight, viewTopInRv: $top, rvPaddingTop: ${recyclerView.paddingTop}, viewTop: ${location[1]}"
            }
        }
        return isVisible
    }

    /**
     * Null without user consent or when the provider returns an empty id.
     */
    private fun getAdvertisingId(): String? {
        if (!AdsManager.isUserConsentAccepted) return null
        return adIdProvider.getAdId().takeIf { it.isNotEmpty() }
    }

    /**
     * Sends the viewable impression with the tracker's ad source and counters and the configured
     * thresholds.
     */
    private fun trackViewableImpression(
        placement: AdPlacement,
        adPlatform: String?,
        tracker: AdViewabilityTracker,
        config: AdsConfig,
    ) {
        taggedTimber.d {
            "trackViewableImpression() | placement: $placement, adPlatform: $adPlatform, visibleMs: ${tracker.state.visibleMsTotal}"
        }
        AnalyticsManager.trackEvent(
            AnalyticsEvent.AdViewableImpression(
                placement,
                adPlatform,
                "native",
                tracker.adSource,
                config.viewableMinMs,
                config.viewableMinPercent(),
                tracker.impressionCounters,
            ),
        )
    }

    /**
     * Sends the final visible time, peak visible percent and viewable verdict of one finished
     * tracker.
     */
    private fun trackViewQuality(
        placement: AdPlacement,
        adPlatform: String?,
        tracker: AdViewabilityTracker,
        config: AdsConfig,
    ) {
        val adSource = tracker.adSource
        val state = tracker.state
        taggedTimber.d {
            "trackViewQuality() | placement: $placement, adPlatform: $adPlatform, visibleMs: ${state.visibleMsTotal}, " +
                "maxVisiblePct: ${state.maxVisiblePercent()}, isViewable: ${state.isViewable}"
        }
        AnalyticsManager.trackEvent(
            AnalyticsEvent.AdViewQuality(
                placement,
                adPlatform,
                "native",
                adSource,
                state.visibleMsTotal,
                state.maxVisiblePercent(),
                state.isViewable,
                config.viewableMinMs,
                config.viewableMinPercent(),
                tracker.impressionCounters,
            ),
        )
    }

    /**
     * True only when the large chat format is enabled and the placement is CHANNEL, CHANNEL_OPEN
     * or INTEPROST.
     */
    private fun shouldUseCenterCropForLargeFormatChatBubble(placement: AdPlacement): Boolean = adsConfig.isAdChatLargeFormatEnabled &&
        (
            placement == AdPlacement.CHANNEL ||
                placement == AdPlacement.CHANNEL_OPEN ||
                placement == AdPlacement.INTEPROST
        )

    // Links with the "ime" scheme are handled inside the app.
    private fun tryHandleForkDeepLink(url: String): Boolean {
        // Returns false on a parse failure, another scheme or a missing activity, so the caller
        // falls through to the normal redirect; otherwise the deep-link helper's result decides.
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        if (!uri.scheme.equals("ime", ignoreCase = true)) return false
        val activity = LaunchActivity.instance ?: return false
        taggedTimber.d { "ownAdClicked() | fork deeplink | url:$url" }
        return DeepLinksHelper.handleDeepLink(activity, uri)
    }

    /**
     * Handles one own-ad click. It throttles, records analytics, cancels earlier redirects, and
     * then uses an in-app deep link, the click action with click tracking, or a tracked redirect
     * with a delayed loading dialog.
     */
    private fun ownAdClicked(
        placement: AdPlacement,
        provider: AdsProvider,
        url: String,
        clickAction: AdvertisementClickActionData?,
        viewKey: String,
        receivedAtMs: Long?,
        navigationSource: MessagesControllerNavigationSource?,
    ) {
        val currentTimeMillis = System.currentTimeMillis()
        // Clicks within 500 ms of the last accepted one are dropped; the time is stored only after
        // both checks pass.
        if (currentTimeMillis - lastOwnAdClickTime < 500) return
        // While a redirect is still open, another plain-URL click is ignored; clicks with an
        // action go through.
        if (clickAction == null && redirectDisposable?.isDisposed == false) return
        lastOwnAdClickTime = currentTimeMillis
        taggedTimber.d { "ownAdClicked url: $url clickAction:${clickAction?.type} viewKey:${viewKey.shortened(8)}" }
        AdsManager.onOwnAdClicked(viewKey, placement, receivedAtMs)
        // The click analytics event includes how long and how much of the ad was visible, when a
        // tracker exists.
        if (AdsManager.acceptNativeAdClick()) {
            val visibility = visibilityOf(placement) { it.ownAd?.assets?.data?.viewKey == viewKey }
            AnalyticsManager.trackEvent(
                AnalyticsEvent.ThirdsPartAdsClick(
                    placement = placement,
                    provider = provider.rawName,
                    adKind = "native",
                    visibleMs = visibility?.visibleMsTotal,
                    maxVisiblePct = visibility?.maxVisiblePercent(),
                ),
            )
        }
        // Earlier tracking, redirect and dialog timer are cancelled before the new click proceeds.
        trackingDisposable?.dispose()
        redirectDisposable?.dispose()
        showDialogDisposable?.dispose()
        if (tryHandleForkDeepLink(url)) return
        // The URL gets the elapsed time since the ad was received.
        val trackedUrl = url.withMsElapsed(receivedAtMs.msElapsedSince(now()))
        if (clickAction != null) {
            trackingDisposable = adRedirectManager.trackClick(trackedUrl)
            // On failure the action falls back to openOwnAdClickActionFallback with the action's
            // target URL.
            ownAdClickActionExecutor.execute(viewKey, clickAction, navigationSource) { error ->
                taggedTimber.e(error) { "ownAdClicked auto action error | targetUrl:${clickAction.url} viewKey:${viewKey.shortened(8)}" }
                openOwnAdClickActionFallback(clickAction.url, error)
            }
        } else {
            // The loading dialog appears only if the redirect takes longer than a second.
            showDialogDisposable = Observable.timer(1, TimeUnit.SECONDS)
                .observeOn(schedulersProvider.ui())
                .subscribe { showLoadingDialog() }
            // The last callback hides the dialog and disposes the pending timer.
            redirectDisposable =
                adRedirectManager.openAdUrl(
                    context,
                    trackedUrl,
                    {},
                    { hideLoadingDialog() },
                )
        }
    }

    private fun openOwnAdClickActionFallback(
        targetUrl: String,
        error: Throwable,
    ) {
        // A fallback carried by the error is tried first; if it is absent or throws, the target
        // URL is opened directly.
        val sourceAwareAction = (error as? OwnAdClickActionError)?.fallbackAction
        if (sourceAwareAction != null) {
            try {
                taggedTimber.d { "ownAdClicked source-aware fallback open | targetUrl:$targetUrl" }
                sourceAwareAction()
                return
            } catch (e: Throwable) {
                taggedTimber.e(e) { "ownAdClicked source-aware fallback failed | targetUrl:$targetUrl" }
            }
        }
        adRedirectManager.openTargetUrl(context, targetUrl)
    }

    private fun showLoadingDialog() {
        // Passes the current redirect disposable to the dialog.
        LaunchActivity.instance?.showLoadingDialog(true, redirectDisposable)
    }

    private fun hideLoadingDialog() {
        // Disposes the timer too, so a dialog that has not appeared yet never will.
        showDialogDisposable?.dispose()
        showDialogDisposable = null
        LaunchActivity.instance?.hideLoadingDialog()
    }

    /**
     * An own-ad view still in a parent and attached counts as "temporary_hide_rebind"; a detached
     * one counts as "final_destroy".
     */
    private fun resolveOwnAdClearReason(ownAdView: View?): String = when {
        ownAdView == null -> "no_own_ad_view"
        ownAdView.parent != null && ownAdView.isAttachedToWindow -> "temporary_hide_rebind"
        else -> "final_destroy"
    }

    // Keeps a cached ad that can still be shown; otherwise destroys it, or waits while another
    // attached view still shows it.
    private fun destroyUnlessStillUnshown(
        placement: AdPlacement,
        adHolder: AdHolder?,
        adView: AdViewHolder? = null,
    ) {
        // In the cache with its registration spent, the ad is removed as DESTROYED and goes on to
        // be destroyed; with its registration unspent, it is left for reuse.
        if (adHolder != null && adsCache.hasAd(adHolder)) {
            if (adsCache.isRegistrationSpent(adHolder)) {
                taggedTimber.d { "destroyUnlessStillUnshown() | registration spent, not reused | placement: $placement, adHolder: $adHolder" }
                adsCache.removeAdSafely(placement, adHolder, AdOutcomeReason.DESTROYED)
            } else {
                taggedTimber.d { "destroyUnlessStillUnshown() | keep for reuse | placement: $placement, adHolder: $adHolder" }
                return
            }
        }
        // The cell being cleared is passed as preferred, so if it is still attached the destroy
        // waits for it to detach; otherwise any other attached cell showing the ad is used.
        val holder = adHolder?.let { attachedViewFor(it, adView) }
        if (adHolder != null && holder != null) {
            postponeDestroyUntilDetached(placement, adHolder, holder)
        } else {
            AdsManager.destroyThirdPartyAd(placement, adHolder)
        }
    }

    /**
     * Skips a duplicate entry for the same view and ad. The listener runs the destroy when the
     * view leaves its window.
     */
    private fun postponeDestroyUntilDetached(placement: AdPlacement, adHolder: AdHolder, adView: AdViewHolder) {
        if (postponedDestroys.any { it.adView == adView && it.adHolder.isSameAd(adHolder) }) return
        taggedTimber.d { "destroyUnlessStillUnshown() | postponed, view still on screen | placement: $placement, adHolder: $adHolder" }
        val destroy = PostponedDestroy(placement, adHolder, adView, adView.adView)
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View) {
                runPostponedDestroy(destroy, "detached")
            }
        }
        destroy.listener = listener
        postponedDestroys.add(destroy)
        destroy.view.addOnAttachStateChangeListener(destroy.listener)
    }

    private fun runPostponedDestroy(destroy: PostponedDestroy, reason: String) {
        // Removal fails if the entry was already handled, so a destroy never runs twice.
        if (!postponedDestroys.remove(destroy)) return
        destroy.view.removeOnAttachStateChangeListener(destroy.listener)
        // Bound elsewhere meanwhile: wait on the view that holds it now.
        attachedViewFor(destroy.adHolder, null, destroy.adView)?.let { holder ->
            taggedTimber.d { "runPostponedDestroy() | still bound elsewhere, waiting on that slot | reason: $reason, placement: ${destroy.placement}, adHolder: ${destroy.adHolder}" }
            postponeDestroyUntilDetached(destroy.placement, destroy.adHolder, holder)
            return
        }
        // Another postponed entry for this ad on an attached view keeps it alive.
        if (postponedDestroys.any { it.adHolder.isSameAd(destroy.adHolder) && it.view.isAttachedToWindow }) {
            taggedTimber.d { "runPostponedDestroy() | another slot still shows it, keep | reason: $reason, placement: ${destroy.placement}, adHolder: ${destroy.adHolder}" }
            return
        }
        // Every remaining entry for the ad is dropped with its listener before the ad is
        // destroyed.
        dropPostponedFor(destroy.adHolder)
        if (adsCache.hasAd(destroy.adHolder)) {
            taggedTimber.d { "runPostponedDestroy() | back in cache, keep | reason: $reason, placement: ${destroy.placement}, adHolder: ${destroy.adHolder}" }
            return
        }
        taggedTimber.d { "runPostponedDestroy() | reason: $reason, placement: ${destroy.placement}, adHolder: ${destroy.adHolder}" }
        // The tracker is finished before the ad is destroyed, so its final quality is reported
        // first.
        viewabilityTrackers[viewQualityDedupKey(destroy.adHolder)]?.finish()
        AdsManager.destroyThirdPartyAd(destroy.placement, destroy.adHolder)
    }

    // A view rebound to another ad settles the destroy it was holding back.
    private fun settlePostponedDestroysForRebind(adView: AdViewHolder, incoming: AdHolder) {
        // Entries for the incoming ad itself are left alone, because the cell keeps showing it.
        postponedDestroys.filter { it.adView == adView && !it.adHolder.isSameAd(incoming) }.forEach {
            runPostponedDestroy(it, "rebound")
        }
    }

    private fun dropPostponedFor(adHolder: AdHolder) {
        // Removes every postponed entry for this ad and detaches each one's listener.
        postponedDestroys.filter { it.adHolder.isSameAd(adHolder) }.forEach {
            if (postponedDestroys.remove(it)) {
                it.view.removeOnAttachStateChangeListener(it.listener)
            }
        }
    }

    /**
     * True while any destroy for this ad is still waiting on a view.
     */
    fun isDestroyPostponed(adHolder: AdHolder): Boolean = postponedDestroys.any { it.adHolder.isSameAd(adHolder) }

    private fun flushPostponedDestroys() {
        // Iterates a copy, since dropPostponedFor also edits the list. Ads still in the cache are
        // kept; others are destroyed through their placement's loader, without waiting for views.
        postponedDestroys.toList().forEach {
            if (!postponedDestroys.remove(it)) return@forEach
            it.view.removeOnAttachStateChangeListener(it.listener)
            dropPostponedFor(it.adHolder)
            if (adsCache.hasAd(it.adHolder)) return@forEach
            AdsManager.getLoader(it.placement)?.destroy(it.adHolder)
        }
    }

    // The CAS view is released only once it has left the window.
    private fun releaseCasViewWhenDetached(adViewHolder: AdViewHolder) {
        // A detached view is released at once. An attached one gets a single listener, which
        // removes itself and releases only if the entry is still pending, so cancelCasViewRelease
        // can call it off.
        val view = adViewHolder.casAdView as? ForkCasNativeView ?: return
        if (!view.isAttachedToWindow) {
            releaseCasView(view)
            return
        }
        if (pendingCasViewReleases.containsKey(view)) return
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(attachedView: View) {}

            override fun onViewDetachedFromWindow(detachedView: View) {
                detachedView.removeOnAttachStateChangeListener(this)
                if (pendingCasViewReleases.remove(detachedView) != null) {
                    (detachedView as? ForkCasNativeView)?.let(::releaseCasView)
                }
            }
        }
        pendingCasViewReleases[view] = listener
        view.addOnAttachStateChangeListener(listener)
    }

    private fun cancelCasViewRelease(adViewHolder: AdViewHolder) {
        // Removes the pending entry and its listener; nothing happens when no release was pending.
        val view = adViewHolder.casAdView ?: return
        pendingCasViewReleases.remove(view)?.let(view::removeOnAttachStateChangeListener)
    }

    // Releases the CAS view when it is detached or its activity is going away.
    private fun releaseCasViewIfScreenGone(adViewHolder: AdViewHolder) {
        val view = adViewHolder.casAdView as? ForkCasNativeView ?: return
        // A destroyed or finishing activity counts as gone even while its views are still
        // attached.
        val hostGone = AndroidUtilities.findActivity(view.context)?.let { it.isDestroyed || it.isFinishing } == true
        if (view.isAttachedToWindow && !hostGone) return
        cancelCasViewRelease(adViewHolder)
        releaseCasView(view)
    }

    /**
     * Content is unbound only by its owner. boundContent is cleared and media children are removed
     * in every case.
     */
    private fun releaseCasView(view: ForkCasNativeView) {
        var detached = false
        view.boundContent?.get()?.let { content ->
            // Only the owning view unbinds the content.
            if (casContentOwners[content]?.get() === view) {
                view.bindAdContent(null)
                casContentOwners.remove(content)
                detached = true
            }
        }
        view.boundContent = null
        view.mediaView?.removeAllViews()
        taggedTimber.d { "(CAS) releaseCasView() | detached: $detached" }
    }

    // For content that registers its views only once: returns false when this slot must not bind it.
    private fun claimSingleRegistration(placement: AdPlacement, adHolder: AdHolder, adViewContainer: AdViewContainer): Boolean {
        // The first view that renders this content claims it. The same view already bound to it
        // skips the bind. Any other view marks the content failed and releases its own slot on the
        // UI thread.
        val content = adHolder.casNativeContent ?: return true
        val view = adViewContainer.adView.casAdView as? ForkCasNativeView ?: return true
        if (!adHolder.registersViewsOnce) return true
        val registered = singleRegistrationViews[content]
        if (registered == null) {
            singleRegistrationViews[content] = WeakReference(view)
            return true
        }
        if (registered.get() === view && view.boundContent?.get() === content) {
            taggedTimber.d { "(CAS) renderCasAd | bound here already, bind skipped | placement: $placement" }
            return false
        }
        taggedTimber.d { "(CAS) renderCasAd | registered in another view, slot given up | placement: $placement" }
        failedToShowContents[content] = true
        val loser = adViewContainer.adView
        AndroidUtilities.runOnUIThread { releaseSlot(placement, loser, adHolder) }
        return false
    }

    // Returns false when the content must stay with the other view that shows it on screen.
    private fun reclaimCasContentIfTaken(
        view: ForkCasNativeView,
        content: NativeAdContent,
        placement: AdPlacement,
    ): Boolean {
        // True when no other view owns the content, when this view is the owner, or when this view
        // is not bound to it. When this view is off screen and the owner is on screen, it returns
        // false. Otherwise this view unbinds its copy and takes over.
        val current = casContentOwners[content]?.get()
        if (current == null || current === view) return true
        if (view.boundContent?.get() !== content) return true
        if (!isOnScreen(view) && isOnScreen(current)) {
            taggedTimber.d { "(CAS) reclaimCasContent() | left with the slot on screen | placement: $placement" }
            return false
        }
        taggedTimber.d { "(CAS) reclaimCasContent() | another slot holds this creative | placement: $placement" }
        view.bindAdContent(null)
        return true
    }

    /**
     * Uses the shared temp rect, so it must run on the UI thread like the other callers of
     * rectTmp2.
     */
    private fun isOnScreen(view: View): Boolean = view.isAttachedToWindow && view.getGlobalVisibleRect(AndroidUtilities.rectTmp2)

    // Networks' ad choices views are recognized by their class names.
    private fun findByName(view: View): View? {
        // Matches names containing AdChoice or Privacy, or containing both AppLovin and Icon,
        // since && binds tighter than ||. It checks the view first and then searches children
        // depth-first.
        val className = view.javaClass.name
        if (className.contains("AdChoice", ignoreCase = true) ||
            className.contains("Privacy", ignoreCase = true) ||
            className.contains("AppLovin", ignoreCase = true) &&
            className.contains("Icon", ignoreCase = true)
        ) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findByName(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    // The icon-sized badge inside the overlay, or the overlay itself when there is none.
    private fun privacyBadge(overlay: View, cell: View): View {
        // Tries a name-matched badge and then the first image view; each must be icon-sized, and
        // the result is widened by badgeAround.
        val named =
            findByName(overlay)
                ?.takeIf { it.isIconSized(cell) }
        if (named != null) return badgeAround(named, overlay, cell)
        val icon = findFirstImageView(overlay)?.takeIf { it.isIconSized(cell) } ?: return overlay
        return badgeAround(icon, overlay, cell)
    }

    // Climbs out of the icon while the parents are still icon-sized.
    private fun badgeAround(icon: View, overlay: View, cell: View): View {
        // Stops at the overlay or at the first parent larger than icon size.
        var container = icon
        while (container !== overlay) {
            val parent = container.parent as? View ?: break
            if (!parent.isIconSized(cell)) break
            container = parent
        }
        return container
    }

    private fun View.isIconSized(cell: View): Boolean {
        // Icon-sized means at most a quarter of the cell's area: a 400x200 cell allows 20,000 px²,
        // so 100x100 passes. A cell with no area lets anything pass. Longs keep the products from
        // overflowing.
        val cellArea = cell.width.toLong() * cell.height
        if (cellArea <= 0L) return true
        return width.toLong() * height.toLong() <= cellArea / 4
    }

    private fun findFirstImageView(view: View): ImageView? {
        // Depth-first; the view itself comes first.
        if (view is ImageView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findFirstImageView(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    private fun findClickableAncestor(from: View, stopAt: View): View? {
        // Returns the first ancestor with a click listener, or stopAt, and null if the root is
        // reached without either.
        var view: View? = from
        while (view != null) {
            if (view.hasOnClickListeners() || view === stopAt) return view
            view = view.parent as? View
        }
        return null
    }

    // Hides every sibling of the spine at each level: those are overlays the network added.
    private fun hideOffSpineOverlays(
        placement: AdPlacement,
        adHolder: AdHolder,
        adViewContainer: AdViewContainer,
        feedbackImageView: ImageView?,
        spine: List<View>,
    ) {
        // For each level, every child of the parent except the next spine view is treated as a
        // network overlay; the walk stops at the first level that is not a ViewGroup.
        for (level in 0 until spine.lastIndex) {
            val parent = spine[level] as? ViewGroup ?: return
            val child = spine[level + 1]
            for (index in 0 until parent.childCount) {
                hideNetworkOverlay(placement, adHolder, adViewContainer, feedbackImageView, parent.getChildAt(index), child)
            }
        }
    }

    /**
     * Skips the spine child, overlays already at alpha 0 and anything fork-owned. Otherwise it
     * fades or hides the overlay, picks the view that receives forwarded clicks, and activates
     * forwarding only when a badge was found and the target has size.
     */
    private fun hideNetworkOverlay(
        placement: AdPlacement,
        adHolder: AdHolder,
        adViewContainer: AdViewContainer,
        feedbackImageView: ImageView?,
        overlay: View,
        spineChild: View,
    ) {
        if (overlay === spineChild) return
        if (overlay.alpha == 0f) return
        if (isForkOwnedSubtree(overlay)) return
        // A badge that must stay clickable is only faded, everything else is fully hidden.
        val keepsBadgeClickable = keepsBadgeClickable(overlay)
        val faded = if (keepsBadgeClickable) privacyBadge(overlay, spineChild) else overlay
        // 0.02 leaves the badge nearly invisible but not fully transparent; anything else goes to
        // 0, which also makes the earlier alpha check skip it next time.
        faded.alpha = if (keepsBadgeClickable) 0.02f else 0f
        val clickSource = if (keepsBadgeClickable) faded else findFirstImageView(overlay) ?: overlay
        // The clickable ancestor within the overlay receives forwarded clicks; the faded view is
        // used when none has a listener.
        val target = findClickableAncestor(clickSource, overlay) ?: faded
        if (feedbackImageView != null && feedbackImageView.visibility != View.VISIBLE) {
            feedbackImageView.visibility = View.VISIBLE
        }
        val hasBadge = findByName(overlay) != null || (keepsBadgeClickable && faded.isIconSized(spineChild))
        if (hasBadge && target.width > 0 && target.height > 0) {
            adViewContainer.providerForwardTarget = target
            adViewContainer.providerForwardingActive = true
        }
        taggedTimber.d {
            "hideNetworkOverlay() | network ad choices hidden | placement: $placement, network: ${adHolder.casContentInfo?.sourceName ?: "unknown"}, hasBadge: $hasBadge, overlay: ${overlay.javaClass.name}, faded: ${faded.javaClass.name}, target: ${target.javaClass.name}, size: ${overlay.width}x${overlay.height}"
        }
    }

    private fun installMetaMediaBadgeWatcher(placement: AdPlacement, adHolder: AdHolder, adViewContainer: AdViewContainer) {
        // The old listener is removed first, so a media view has at most one. Only sources
        // accepted by isMetaAudienceNetwork get one, and the container is held weakly so the
        // listener does not keep it alive.
        val mediaView = adViewContainer.mediaView ?: return
        removeMetaMediaBadgeWatcher(mediaView)
        if (adHolder.casContentInfo?.sourceName.isMetaAudienceNetwork().not()) return
        val container = WeakReference(adViewContainer)
        val listener = View.OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            container.get()?.let { fadeMetaMediaBadge(placement, view as ViewGroup, it) }
        }
        mediaView.addOnLayoutChangeListener(listener)
        metaBadgeWatchers[mediaView] = listener
        // Runs once now, then again on every layout of the media view.
        fadeMetaMediaBadge(placement, mediaView, adViewContainer)
    }

    private fun removeMetaMediaBadgeWatcher(mediaView: View) {
        metaBadgeWatchers.remove(mediaView)?.let(mediaView::removeOnLayoutChangeListener)
    }

    private fun fadeMetaMediaBadge(placement: AdPlacement, mediaView: ViewGroup, adViewContainer: AdViewContainer) {
        // Returns early once the badge is already faded and targeted, so repeated layouts do not
        // log again.
        val badge = mediaView.findMetaMediaBadge() ?: return
        if (adViewContainer.providerForwardTarget === badge && badge.alpha == 0.02f) return
        badge.alpha = 0.02f
        adViewContainer.providerForwardTarget = badge
        adViewContainer.providerForwardingActive = true
        taggedTimber.d {
            "metaMediaBadge() | faded, the three dots forward to it | placement: $placement, badge: ${badge.javaClass.name} ${badge.width}x${badge.height}"
        }
    }

    // Overlays added later by the network are hidden again whenever the spine's hierarchy changes.
    private fun installNetworkAdChoicesWatcher(
        placement: AdPlacement,
        adHolder: AdHolder,
        adViewContainer: AdViewContainer,
        feedbackImageView: ImageView?,
        adRoot: View?,
    ) {
        // Removes the previous watchers, rebuilds the spine and hides its overlays. It then sets a
        // listener on each spine group except the last that reruns this whole install when a child
        // is added. Without a spine it returns after the removal.
        adRoot ?: return
        removeAdChoicesWatcher(adViewContainer)
        val spine = buildForkSpine(adRoot, adViewContainer)
        if (spine == null) {
            taggedTimber.d {
                "installNetworkAdChoicesWatcher() | fork cell not found under ad root, skip | placement: $placement, network: ${adHolder.casContentInfo?.sourceName ?: "unknown"}"
            }
            return
        }
        hideOffSpineOverlays(placement, adHolder, adViewContainer, feedbackImageView, spine)
        val watched = mutableListOf<ViewGroup>()
        for (parentIndex in 0 until spine.lastIndex) {
            val parent = spine[parentIndex] as? ViewGroup ?: break
            // setOnHierarchyChangeListener replaces any listener already set on that group.
            parent.setOnHierarchyChangeListener(
                object : ViewGroup.OnHierarchyChangeListener {
                    override fun onChildViewAdded(added: View?, addedChild: View?) {
                        installNetworkAdChoicesWatcher(placement, adHolder, adViewContainer, feedbackImageView, adRoot)
                    }

                    override fun onChildViewRemoved(removed: View?, removedChild: View?) {}
                },
            )
            watched.add(parent)
        }
        // Stored so removeAdChoicesWatcher can clear exactly these listeners on the next bind.
        adViewContainer.adChoicesWatchedContainers = watched
    }

    private fun removeAdChoicesWatcher(adViewContainer: AdViewContainer) {
        adViewContainer.adChoicesWatchedContainers.forEach { (it as ViewGroup).setOnHierarchyChangeListener(null) }
        adViewContainer.adChoicesWatchedContainers = emptyList()
    }

    private fun markOwnAdAsTracked(viewKey: String): Boolean {
        // Returns false for a key already tracked; past 1000 keys the oldest is dropped.
        if (!trackedOwnAdViewKeys.add(viewKey)) return false
        if (trackedOwnAdViewKeys.size > 1000) {
            trackedOwnAdViewKeys.firstOrNull()?.let(trackedOwnAdViewKeys::remove)
        }
        return true
    }

    internal fun unmarkOwnAdAsTracked(viewKey: String) {
        trackedOwnAdViewKeys.remove(viewKey)
    }

    private fun reportRenderWithoutCasView(placement: AdPlacement, adViewContainer: AdViewContainer) {
        // Sent as a warning, together with whether the cell had an own-ad view.
        SentryHelper.captureIssue(
            "cas_ad_rendered_without_cas_view",
            "A CAS creative was rendered into a cell that has no CAS view",
            mapOf(
                "placement" to placement.name,
                "has_own_ad_view" to (adViewContainer.adView.ownAdView != null).toString(),
            ),
            level = SentryLevel.WARNING,
        )
    }

    private fun logAdDiagnostics(
        placement: AdPlacement,
        adHolder: AdHolder,
        choicesView: CASChoicesView?,
        adView: View,
        mediaView: ViewGroup?,
        casNativeContent: NativeAdContent,
    ) {
        // Diagnostics run only with logs enabled, 600 ms after binding, with a second viewability
        // log at 3 s for sources accepted by isMetaAudienceNetwork.
        if (BuildVars.LOGS_ENABLED) {
            val sourceName = adHolder.casContentInfo?.sourceName
            val isMeta = sourceName.isMetaAudienceNetwork()
            adView.postDelayed({
                taggedTimber.d { "adChoicesSlot() | placement: $placement, network: ${sourceName ?: "unknown"}, ${describeAdChoicesSlot(choicesView)}" }
                if (countsCoverageAgainstImpression(sourceName) && !isMeta) {
                    taggedTimber.d { "adCoverage() | placement: $placement, network: ${sourceName ?: "unknown"}, ${describeAdCoverage(adView)}" }
                }
                logMetaViewability(placement, sourceName, mediaView, casNativeContent, isMeta)
            }, 600)
            if (isMeta) adView.postDelayed({ logMetaViewability(placement, sourceName, mediaView, casNativeContent, isMeta) }, 3_000)
        }
    }

    private fun logMetaViewability(placement: AdPlacement, sourceName: String?, mediaView: ViewGroup?, casNativeContent: NativeAdContent, isMeta: Boolean) {
        if (mediaView == null) return
        taggedTimber.d {
            "metaViewability() | placement: $placement, network: ${sourceName ?: "unknown"}, " +
                describeMetaViewability(mediaView) +
                if (isMeta) ", sdk: ${describeMetaSdkVerdict(casNativeContent)}" else ""
        }
    }

    // Destroy of an ad waiting until its view leaves the window.
    private class PostponedDestroy(
        val placement: AdPlacement,
        val adHolder: AdHolder,
        val adView: AdViewHolder,
        val view: View,
    ) {
        /**
         * Assigned in postponeDestroyUntilDetached before the entry is added or registered;
         * reading it earlier would throw.
         */
        lateinit var listener: View.OnAttachStateChangeListener
    }

    /**
     * Links a cell to its tracker key and the surface it bound, so the same surface can be unbound
     * later.
     */
    private class ViewabilityBinding(
        val key: String,
        val surface: AdViewabilityTracker.Surface,
    )

    /**
     * Log tags for render and viewability messages.
     */
    companion object {
        private const val TAG = "Ads RENDER"
        private const val VIEWABILITY_TAG = "Ads VIEWABILITY"
    }
}
