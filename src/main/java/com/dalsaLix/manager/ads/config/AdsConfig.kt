/*
 * Holds the ad system's tuning values as an immutable data class whose defaults come either from
 * literals or from string constants in the companion, parsed when an instance is built.
 * Per-placement switches and intervals are mostly private, so callers read them through
 * isPlacementEnabled and getTimeInterval, which map each AdPlacement to one field. Load timeouts
 * combine a per-provider map with a global ceiling in getLoadTimeoutSeconds, and isOwnFirst is
 * derived from the core-version flag and the selection mode.
 */
package com.dalsaLix.manager.ads.config

import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import java.util.concurrent.TimeUnit

/**
 * Being a data class, instances compare by value and are changed only through copy, so a new
 * configuration means a new object; the private interval fields are read as seconds by
 * getTimeInterval, where they sit beside the APP_OPEN hours converted to seconds.
 */
data class AdsConfig(
    val adValidationLimit: Int = 60,
    val isAdPreloadEnabled: Boolean = true,
    val isPrewarmEnabled: Boolean = false,
    val prewarmPlacements: Set<AdPlacement> = parsePrewarmPlacements(DEFAULT_PREWARM_PLACEMENTS),
    val isAdChatLargeFormatEnabled: Boolean = true,
    val isAdChatsListEnabled: Boolean = true,
    val adDailyCount: Int = 200,
    private val archiveTimeInterval: Int = 60,
    private val searchTimeInterval: Int = 60,
    private val channelTimeInterval: Int = 90,
    private val storiesTimeInterval: Int = 60,
    private val chatsListTimeInterval: Int = 120,
    private val botTimeInterval: Int = 30,
    val chatsListFirstTimeInterval: Int = 1,
    private val interpostTimeInterval: Int = 60,
    val interpostInterval: Int = 8,
    val interpostFirstDelayInHours: Int = 0,
    val interpostMaxCount: Int = 5,
    val isInterpostEnabled: Boolean = true,
    val isChannelOpenEnabled: Boolean = false,
    val channelOpenAdOffset: Int = 1,
    val channelOpenMinUnreadCount: Int = 3,
    val channelOpenDialogCooldownHours: Int = 2,
    val channelOpenDailyLimit: Int = 10,
    val channelOpenFirstDelayInHours: Int = 24,
    private val channelOpenTimeInterval: Int = 60,
    // Video overlay
    private val isVideoOverlayEnabled: Boolean = false,
    val videoOverlayTiming: VideoOverlayTiming = VideoOverlayTiming(),
    val videoOverlayDailyLimit: Int = 10,
    val isVideoOverlayLargeFormat: Boolean = false,
    val adChatsListDialogsMinCount: Int = 1,
    val adChatsListMaxCount: Int = 200,
    val adsProvidersV2Raw: String = DEFAULT_ADS_PROVIDERS_V2,
    val adsProvidersV2: List<AdsProviderLimit> = parseAdsProvidersV3(DEFAULT_ADS_PROVIDERS_V2).providers,
    val rewardedAdsProviders: List<AdsProvider> = parseRewardedAdsProviders(DEFAULT_REWARDED_ADS_PROVIDERS),
    val ttlDeadProviderMinutes: Int = 3,
    val deadProviderAttempts: Int = 2,
    val prewarmLeadSeconds: Int = 10,
    val isAdProfileEventsEnabled: Boolean = true,
    val adProfileEventsMaxPerMinute: Int = 60,
    val isAdProfileTgSignalEnabled: Boolean = true,
    val isViewableTrackingEnabled: Boolean = true,
    val viewableMinMs: Int = 1000,
    val viewableMinFraction: Float = 0.5f,
    val viewableTickMs: Int = 300,
    val maxLoadedAds: Int = 1,
    val reloadCooldownSeconds: Int = 60,
    private val adLoadTimeoutSeconds: Int = 90,
    private val adLoadTimeoutsByProvider: Map<AdsProvider, Int> = parseAdLoadTimeouts(DEFAULT_AD_LOAD_TIMEOUTS),
    val isInterstitialEnabled: Boolean = false,
    private val isAppOpenEnabled: Boolean = false,
    val appOpenDailyLimit: Int = 1,
    val appOpenFirstDelayInHours: Int = 24,
    private val appOpenTimeIntervalHours: Int = 24,
    val isAppOpenOnColdStartEnabled: Boolean = false,
    val adPositionInChatsList: Int = AD_POSITION_IN_CHATS_LIST_DEFAULT,
    private val isStoriesEnabled: Boolean = true,
    private val isChannelEnabled: Boolean = true,
    private val isArchiveEnabled: Boolean = true,
    private val isSearchEnabled: Boolean = true,
    private val isBotsEnabled: Boolean = true,
    val miniAppBannerProviders: List<AdsProvider> = parseAdsProviders(DEFAULT_MINI_APP_BANNER_PROVIDERS),
    val ownAdsPoolDepth: Int = OWN_ADS_POOL_DEPTH_DEFAULT,
    val isAdsCoreV2Enabled: Boolean = true,
    val adSelectionMode: AdSelectionMode = parseAdSelectionMode(DEFAULT_AD_SELECTION_MODE),
    val casPoolDepth: Int = CAS_POOL_DEPTH_DEFAULT,
    val casPoolInFlight: Int = CAS_POOL_IN_FLIGHT_DEFAULT,
    val casPoolTtlMinutes: Int = CAS_POOL_TTL_MINUTES_DEFAULT,
    val isFullscreenPriceCompareEnabled: Boolean = FULLSCREEN_PRICE_COMPARE_ENABLED_DEFAULT,
    val fullscreenPriceCompareMaxWaitSeconds: Int = FULLSCREEN_PRICE_COMPARE_MAX_WAIT_SECONDS_DEFAULT,
) {
    // True only when both conditions hold, so disabling isAdsCoreV2Enabled turns own-first off
    // even while adSelectionMode is still OWN_FIRST.
    val isOwnFirst: Boolean get() = isAdsCoreV2Enabled && adSelectionMode == AdSelectionMode.OWN_FIRST

    /**
     * Minimum on-screen fraction expressed as an integer percent, clamped to 1..100.
     */
    fun viewableMinPercent(): Int =
        (viewableMinFraction * 100).toInt().coerceIn(1, 100)

    /**
     * Effective ad-load timeout for [provider], capped at [adLoadTimeoutSeconds].
     */
    fun getLoadTimeoutSeconds(provider: AdsProvider?): Int {
        // A null provider, or one missing from the map, falls back to the global timeout.
        val perProvider = provider?.let { adLoadTimeoutsByProvider[it] }
        // The global value acts as both fallback and ceiling, so a per-provider entry can only
        // shorten the wait: with a global of 90, an entry of 30 yields 30 and an entry of 120
        // yields 90.
        return (perProvider ?: adLoadTimeoutSeconds).coerceAtMost(adLoadTimeoutSeconds)
    }

    // Recomputed on every read, keeps the order and any duplicates of adsProvidersV2, and drops
    // the per-provider limits.
    val adsProviders get() = adsProvidersV2.map { it.provider }

    // The when has no else branch, so adding an AdPlacement value forces this mapping to be
    // extended; MAIN_BANNER and POOL are always off, while INTRO_DEMO_PREMIUM, MINI_APP,
    // AI_CREDITS and DAILY_CHECK_IN are always on whatever the fields say.
    fun isPlacementEnabled(placement: AdPlacement): Boolean = when (placement) {
        AdPlacement.CHATS_LIST -> isAdChatsListEnabled
        AdPlacement.SEARCH -> isSearchEnabled
        AdPlacement.STORIES -> isStoriesEnabled
        AdPlacement.CHANNEL -> isChannelEnabled
        AdPlacement.CHANNEL_OPEN -> isChannelOpenEnabled
        AdPlacement.ARCHIVE -> isArchiveEnabled
        AdPlacement.BOT -> isBotsEnabled
        AdPlacement.INTEPROST -> isInterpostEnabled
        AdPlacement.APP_OPEN -> isAppOpenEnabled
        AdPlacement.VIDEO_OVERLAY -> isVideoOverlayEnabled
        AdPlacement.MAIN_BANNER -> false
        AdPlacement.INTRO_DEMO_PREMIUM -> true
        AdPlacement.MINI_APP -> true
        AdPlacement.AI_CREDITS, AdPlacement.DAILY_CHECK_IN -> true
        AdPlacement.POOL -> false
    }

    fun getTimeInterval(placement: AdPlacement, ignoreTimeInterval: Boolean): Long {
        // Returning before the placement is examined means that placements which would throw below
        // still get 0 when the interval is ignored.
        if (ignoreTimeInterval) return 0;
        return when (placement) {
            AdPlacement.CHATS_LIST -> chatsListTimeInterval
            AdPlacement.SEARCH -> searchTimeInterval
            AdPlacement.STORIES -> storiesTimeInterval
            AdPlacement.CHANNEL -> channelTimeInterval
            AdPlacement.CHANNEL_OPEN -> channelOpenTimeInterval
            AdPlacement.ARCHIVE -> archiveTimeInterval
            AdPlacement.BOT -> botTimeInterval
            AdPlacement.INTEPROST -> interpostTimeInterval
            AdPlacement.VIDEO_OVERLAY -> videoOverlayTiming.betweenDelaySeconds
            // Hours are converted to seconds to match the other branches, so the default of 24
            // yields 86400.
            AdPlacement.APP_OPEN -> TimeUnit.HOURS.toSeconds(appOpenTimeIntervalHours.toLong()).toInt()
            // These placements have no interval field, so a caller asking for one without
            // ignoreTimeInterval gets an exception rather than a default.
            AdPlacement.MAIN_BANNER, AdPlacement.INTRO_DEMO_PREMIUM, AdPlacement.MINI_APP,
            AdPlacement.AI_CREDITS, AdPlacement.DAILY_CHECK_IN, AdPlacement.POOL ->
                throw IllegalArgumentException("${placement.name} is not supported for third-party ads")
        }.toLong()
    }

    // These constants supply the constructor defaults; the strings are comma-separated entries,
    // some carrying a colon and a number, passed to parse functions each time an instance is built
    // with the default.
    companion object {
        const val AD_POSITION_IN_CHATS_LIST_DEFAULT = 8

        /**
         * adsProvidersV2Raw and adsProvidersV2 both default from this string but are separate
         * parameters, so overriding one through the constructor or copy leaves the other at its
         * own value.
         */
        const val DEFAULT_ADS_PROVIDERS_V2 = "cas:2,ime:2"
        const val DEFAULT_AD_LOAD_TIMEOUTS = "cas:90,applovin:90,yandex:30"
        const val DEFAULT_PREWARM_PLACEMENTS = "chats_list,channel"
        const val DEFAULT_REWARDED_ADS_PROVIDERS = "cas"
        const val DEFAULT_MINI_APP_BANNER_PROVIDERS = "cas"
        const val DEFAULT_AD_SELECTION_MODE = "own_first"
        const val OWN_ADS_POOL_DEPTH_DEFAULT = 2
        const val CAS_POOL_DEPTH_DEFAULT = 1
        const val CAS_POOL_IN_FLIGHT_DEFAULT = 1
        const val CAS_POOL_TTL_MINUTES_DEFAULT = 60
        const val FULLSCREEN_PRICE_COMPARE_ENABLED_DEFAULT = false
        const val FULLSCREEN_PRICE_COMPARE_MAX_WAIT_SECONDS_DEFAULT = 0
    }
}
