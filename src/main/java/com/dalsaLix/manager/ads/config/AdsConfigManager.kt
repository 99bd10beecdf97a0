/*
 * Keeps the app's ads settings in one shared object, loading them from remote config and
 * refreshing them on a timer. A fetch or refresh calls the bulk config, maps a successful result
 * into an AdsConfig with a default and bounds for each key, and stores it on the UI scheduler.
 * Each completion, whether success or error, runs onFetchedConfig. That path notifies listeners
 * and schedules the next refresh, so the refresh loop keeps itself going until stop() disposes
 * both subscriptions. Fetch and refresh share one disposable, so starting either cancels any
 * request still in flight.
 */
package com.dalsaLix.manager.ads.config

import com.dalsaLix.fork.extensions.notificationCenter
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.storage.data.manager.common.EnvironmentManager
import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.config.RemoteConfigData
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.util.concurrent.TimeUnit
import kotlin.math.min
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.NotificationCenter

/**
 * Singleton that owns the current AdsConfig; its dependencies come lazily from Koin through the
 * inject() delegates.
 */
object AdsConfigManager : KoinComponent {

    /**
     * Invoked only after a timed refresh completes, not after fetchAdsConfig; it receives the
     * config that was current at that moment, even if the refresh failed and nothing changed.
     */
    var onAdsConfigUpdated: ((AdsConfig) -> Unit)? = null

    /**
     * Starts as the AdsConfig() defaults until the first fetch succeeds; only the subscribers
     * below replace it.
     */
    var adsConfig = AdsConfig()
        private set

    private val remoteConfigInteractor: RemoteConfigInteractor by inject()
    private val schedulersProvider: SchedulersProvider by inject()

    private val taggedTimber = TaggedTimber("Ads CONFIG")

    /**
     * Both disposables start already disposed, so the first dispose() call in fetch, refresh or
     * scheduling does nothing harmful.
     */
    private var fetchConfigDisposable: Disposable = Disposables.disposed()
    private var refreshDisposable: Disposable = Disposables.disposed()

    /**
     * Missing key gives 10; a negative value such as -3 is logged and becomes 0; 7 stays 7.
     */
    private fun mapVideoOverlayDailyLimit(data: RemoteConfigData): Int {
        val limit = data.getInteger("android_ad_video_overlay_daily_limit") ?: return 10
        if (limit < 0) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} video overlay | daily_limit $limit is out of range, using 0")
            }
        }
        return limit.coerceAtLeast(0)
    }

    /**
     * Shared completion path for success and failure, so callers get their callback and the
     * refresh timer is rearmed even when the remote call errors.
     */
    private fun onFetchedConfig(callback: Callbacks.Callback?, isRefresh: Boolean = false) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} onFetchedConfig isRefresh:$isRefresh")
        }
        // The caller's callback runs before the update listener and the notification.
        callback?.invoke()
        if (isRefresh) {
            onAdsConfigUpdated?.invoke(adsConfig)
        }
        // Posted after every fetch or refresh, whether or not the config changed.
        notificationCenter().postNotificationName(NotificationCenter.adLoaded)
        // This is the only place that arms the refresh timer, so each refresh schedules the
        // following one.
        scheduleNextRefresh()
    }

    /**
     * Initial load; the optional callback fires once the result or error has been handled on the
     * UI scheduler.
     */
    fun fetchAdsConfig(callback: Callbacks.Callback? = null) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} fetch ads config")
        }
        // Disposing first drops a pending fetch or refresh, so only the latest request can
        // overwrite adsConfig.
        fetchConfigDisposable.dispose()
        fetchConfigDisposable = remoteConfigInteractor.getBulkConfig()
            .map {
                // A non-success Result keeps the current config instead of erroring, so the
                // success branch still runs with unchanged values.
                if (it is Result.Success) mapToAdsConfig(it.data) else adsConfig
            }
            .observeOn(schedulersProvider.ui())
            .subscribe({ adsConfig ->
                this.adsConfig = adsConfig
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} fetch ads config | success $adsConfig")
                }
                onFetchedConfig(callback)
            }, {
                // On error adsConfig is left as it was and completion proceeds as on success.
                it.timberErr()
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} fetch ads config | error")
                }
                onFetchedConfig(callback)
            })
    }

    /**
     * Called by the refresh timer; same pipeline as fetchAdsConfig but with no caller callback and
     * with isRefresh set so onAdsConfigUpdated fires.
     */
    fun refreshAdsConfig() {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} refresh ads config")
        }
        // Shares fetchConfigDisposable with fetchAdsConfig, so a refresh cancels an unfinished
        // fetch, whose callback then never runs.
        fetchConfigDisposable.dispose()
        fetchConfigDisposable = remoteConfigInteractor.getBulkConfig()
            .map {
                if (it is Result.Success) mapToAdsConfig(it.data) else adsConfig
            }
            .observeOn(schedulersProvider.ui())
            .subscribe({ adsConfig ->
                this.adsConfig = adsConfig
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} refresh ads config | success $adsConfig")
                }
                // Passing true is what makes onFetchedConfig notify onAdsConfigUpdated.
                onFetchedConfig(null, true)
            }, {
                it.timberErr()
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} refresh ads config | error")
                }
                onFetchedConfig(null, true)
            })
    }

    /**
     * Builds a full AdsConfig from remote values; every key falls back to a fixed default when
     * absent, and some are clamped so later code gets usable ranges.
     */
    private fun mapToAdsConfig(data: RemoteConfigData): AdsConfig {
        // If the remote string parses to no providers, the built-in default string is parsed
        // instead, so the result is never empty from a blank or malformed value.
        val adsProviders = (data.getString("android_ad_providers_v3") ?: "cas:2,ime:2")
            .let(::parseAdsProvidersV3)
            .takeIf { it.providers.isNotEmpty() }
            ?: parseAdsProvidersV3("cas:2,ime:2")

        // Same empty-result fallback as above, using the rewarded parser with its own default.
        val rewardedAdsProviders = (data.getString("android_ad_rewarded_providers_v2") ?: "cas")
            .let(::parseRewardedAdsProviders)
            .takeIf { it.isNotEmpty() }
            ?: parseRewardedAdsProviders("cas")

        // Banner providers use the plain provider parser and fall back to its default the same
        // way.
        val miniAppBannerAdsProviders = (data.getString("android_mini_app_banner_providers_v2") ?: "cas")
            .let(::parseAdsProviders)
            .takeIf { it.isNotEmpty() }
            ?: parseAdsProviders("cas")

        val adValidationLimit = data.getInteger("ad_validation_limit") ?: 60

        val adPreloadEnabled = data.getBoolean("ad_preload_enabled") ?: true
        val adPrewarmEnabled = data.getBoolean("android_ad_prewarm_enabled") ?: false
        // The placements string is parsed without an empty-result fallback, unlike the provider
        // lists.
        val adPrewarmPlacements = (data.getString("android_prewarm_placements") ?: "chats_list,channel")
            .let(::parsePrewarmPlacements)

        val adChatLargeFormatEnabled = data.getBoolean("ad_chat_large_format_enabled")
            ?: true

        val chatsListAdEnabled = data.getBoolean("android_chats_list_ad_enabled") ?: true
        val dailyAdCount =
            data.getInteger("android_daily_ad_count") ?: 200

        val archiveAdShowingTimeout = data.getInteger("android_archive_ad_showing_timeout_v2")
            ?: 60
        val searchAdShowingTimeout = data.getInteger("android_search_ad_showing_timeout_v2")
            ?: 60
        val chatsAdShowingTimeout =
            data.getInteger("android_chats_ad_showing_timeout_v2") ?: 90
        val storiesAdShowingTimeout =
            data.getInteger("android_stories_ad_showing_timeout_v2") ?: 60

        val chatsListAdShowingTimeout = data.getInteger("android_chats_list_ad_showing_timeout")
            ?: 120
        val botAdShowingTimeout = data.getInteger("android_bot_ad_showing_timeout")
            ?: 30
        val chatsListAdFirstDelay = data.getInteger("android_chats_list_ad_first_delay")
            ?: 1

        val interpostAdShowingTimeout = data.getInteger("android_interpost_ad_showing_timeout")
            ?: 60
        val interpostInterval = data.getInteger("android_interpost_interval")
            ?: 8
        val interpostAdFirstDelay = data.getInteger("android_interpost_ad_first_delay")
            ?: 0
        // Caps the value at 10: a remote 25 becomes 10, a remote 3 stays 3, and a missing key
        // gives 5.
        val interpostMaxAdCount = min(
            10,
            data.getInteger("android_interpost_max_ad_count")
                ?: 5,
        )
        val interpostAdEnabled = data.getBoolean("android_interpost_ad_enabled")
            ?: true

        val channelOpenAdEnabled = data.getBoolean("android_channel_open_ad_enabled")
            ?: false
        // Clamping runs only on a present value, so a remote -4 becomes 0 while a missing key
        // gives 1; the next two values follow the same pattern.
        val channelOpenAdOffset = data.getInteger("android_channel_open_ad_offset")
            ?.coerceAtLeast(0)
            ?: 1
        val channelOpenAdMinUnreadCount = data.getInteger("android_channel_open_ad_min_unread_count")
            ?.coerceAtLeast(0)
            ?: 3
        val channelOpenAdDialogCooldownHours = data.getInteger("android_channel_open_ad_dialog_cooldown_hours")
            ?.coerceAtLeast(0)
            ?: 2
        val channelOpenAdDailyLimit = data.getInteger("android_channel_open_ad_daily_limit")
            ?: 10
        val channelOpenAdFirstDelay = data.getInteger("android_channel_open_ad_first_delay")
            ?: 24
        val channelOpenAdShowingTimeout = data.getInteger("android_channel_open_ad_showing_timeout")
            ?: 60

        val adVideoOverlayEnabled = data.getBoolean("android_ad_video_overlay_enabled")
            ?: false
        val videoOverlayTiming = mapVideoOverlayTiming(data)
        val videoOverlayDailyLimit = mapVideoOverlayDailyLimit(data)
        val videoOverlayLargeFormat = data.getBoolean("android_ad_video_overlay_large_format")
            ?: false

        val chatsListDialogsMinCount = data.getInteger("chats_list_dialogs_min_count")
            ?: 1
        val chatsListMaxAdCount = data.getInteger("android_chats_list_max_ad_count")
            ?: 200

        // Floors here keep counts and durations usable: a remote 0 attempts becomes 1, while a
        // remote 0 TTL stays 0.
        val ttlDeadProvider = data.getInteger("android_ttl_dead_provider")?.coerceAtLeast(0)
            ?: 3
        val deadProviderAttempts = data.getInteger("android_dead_provider_attempts")?.coerceAtLeast(1)
            ?: 2
        val prewarmLeadSeconds = data.getInteger("android_ad_prewarm_lead_seconds")?.coerceAtLeast(0)
            ?: 10

        val profileEventsEnabled = data.getBoolean("android_ad_profile_events_enabled")
            ?: true
        val profileEventsMaxPerMinute = data.getInteger("android_ad_profile_events_max_per_minute")
            ?: 60
        val profileTgSignalEnabled = data.getBoolean("android_ad_profile_tg_signal_enabled")
            ?: true

        val viewableEnabled = data.getBoolean("android_viewable_enabled")
            ?: true
        // Minimum visible time is at least 1, so a remote 0 or negative becomes 1 and a missing
        // key gives 1000.
        val viewableMinMs = data.getInteger("android_viewable_min_ms")?.coerceAtLeast(1)
            ?: 1000
        // The double is narrowed to Float and clamped to 0.01..1: 1.5 becomes 1.0, 0 becomes 0.01,
        // and missing gives 0.5.
        val viewableMinFraction = data.getDouble("android_viewable_min_fraction")?.toFloat()
            ?.coerceIn(0.01f, 1f)
            ?: 0.5f
        // Tick interval is floored at 50, so a remote 10 becomes 50.
        val viewableTickMs = data.getInteger("android_viewable_tick_ms")?.coerceAtLeast(50)
            ?: 300

        val maxLoadedAds = data.getInteger("android_max_loaded_ads")?.coerceAtLeast(1)
            ?: 1

        val reloadCooldownSeconds = data.getInteger("android_ad_reload_cooldown_seconds")?.coerceAtLeast(0)
            ?: 60

        val adLoadTimeoutSeconds = data.getInteger("android_ad_load_timeout_seconds")?.coerceAtLeast(1)
            ?: 90

        // Per-provider load timeouts come from a name:value string; the single
        // adLoadTimeoutSeconds above is kept alongside it in the config.
        val adLoadTimeouts = (data.getString("android_ad_load_timeout_v1") ?: "cas:90,applovin:90,yandex:30")
            .let(::parseAdLoadTimeouts)

        val adInterstitialEnabled = data.getBoolean("android_interstitial_ad_enabled")
            ?: false
        val adAppOpenEnabled = data.getBoolean("android_app_open_ad_enabled")
            ?: false
        val adAppOpenDailyLimit = data.getInteger("android_app_open_ad_daily_limit")
            ?: 1
        val adAppOpenFirstDelay = data.getInteger("android_app_open_ad_first_delay")
            ?: 24
        val adAppOpenShowingTimeout = data.getInteger("android_app_open_ad_showing_timeout")
            ?: 24
        val adAppOpenOnColdStart = data.getBoolean("android_app_open_ad_on_cold_start_enabled")
            ?: false

        val chatsListAdPosition = data.getInteger("android_chats_list_ad_position")
            ?: 8

        val storiesAdEnabled = data.getBoolean("android_stories_ad_enabled")
            ?: true
        val channelAdEnabled = data.getBoolean("android_channel_ad_enabled")
            ?: true
        val archiveAdEnabled = data.getBoolean("android_archive_ad_enabled")
            ?: true
        val searchAdEnabled = data.getBoolean("android_search_ad_enabled")
            ?: true
        val botsAdEnabled = data.getBoolean("android_bots_ad_enabled")
            ?: true

        val ownAdsPoolDepth = data.getInteger("android_own_ads_pool_depth")?.coerceAtLeast(0)
            ?: 2

        val adsCoreV2Enabled = data.getBoolean("android_ads_core_v2_enabled")
            ?: true

        // The raw string, or its default, is handed to parseAdSelectionMode to get the typed mode.
        val adSelectionMode = parseAdSelectionMode(
            data.getString("android_ad_selection_mode") ?: "own_first",
        )

        // The CAS pool settings are all floored at 1, so a remote 0 depth still gives a depth of
        // 1.
        val casPoolDepth = data.getInteger("android_cas_pool_depth")?.coerceAtLeast(1)
            ?: 1
        val casPoolInFlight = data.getInteger("android_cas_pool_in_flight")?.coerceAtLeast(1)
            ?: 1
        val casPoolTtlMinutes = data.getInteger("android_cas_pool_ttl_minutes")?.coerceAtLeast(1)
            ?: 60

        val priceCompareEnabled = data.getBoolean("android_ad_fullscreen_price_compare_enabled")
            ?: false
        // Floored at 0 and defaulting to 0, so an absent or negative value gives a zero wait.
        val priceCompareMaxWaitSec = data.getInteger("android_ad_fullscreen_price_compare_max_wait_sec")
            ?.coerceAtLeast(0)
            ?: 0

        // Providers are stored twice: the raw string and the parsed list, both taken from the same
        // parse result above.
        return AdsConfig(
            adValidationLimit = adValidationLimit,
            isAdPreloadEnabled = adPreloadEnabled,
            isPrewarmEnabled = adPrewarmEnabled,
            prewarmPlacements = adPrewarmPlacements,
            isAdChatLargeFormatEnabled = adChatLargeFormatEnabled,
            isAdChatsListEnabled = chatsListAdEnabled,

            adDailyCount = dailyAdCount,

            archiveTimeInterval = archiveAdShowingTimeout,
            searchTimeInterval = searchAdShowingTimeout,
            channelTimeInterval = chatsAdShowingTimeout,
            storiesTimeInterval = storiesAdShowingTimeout,

            chatsListTimeInterval = chatsListAdShowingTimeout,
            botTimeInterval = botAdShowingTimeout,
            chatsListFirstTimeInterval = chatsListAdFirstDelay,

            interpostTimeInterval = interpostAdShowingTimeout,
            interpostInterval = interpostInterval,
            interpostFirstDelayInHours = interpostAdFirstDelay,
            interpostMaxCount = interpostMaxAdCount,
            isInterpostEnabled = interpostAdEnabled,

            isChannelOpenEnabled = channelOpenAdEnabled,
            channelOpenAdOffset = channelOpenAdOffset,
            channelOpenMinUnreadCount = channelOpenAdMinUnreadCount,
            channelOpenDialogCooldownHours = channelOpenAdDialogCooldownHours,
            channelOpenDailyLimit = channelOpenAdDailyLimit,
            channelOpenFirstDelayInHours = channelOpenAdFirstDelay,
            channelOpenTimeInterval = channelOpenAdShowingTimeout,

            isVideoOverlayEnabled = adVideoOverlayEnabled,
            videoOverlayTiming = videoOverlayTiming,
            videoOverlayDailyLimit = videoOverlayDailyLimit,
            isVideoOverlayLargeFormat = videoOverlayLargeFormat,

            adChatsListDialogsMinCount = chatsListDialogsMinCount,
            adChatsListMaxCount = chatsListMaxAdCount,

            adsProvidersV2Raw = adsProviders.raw,
            adsProvidersV2 = adsProviders.providers,
            rewardedAdsProviders = rewardedAdsProviders,

            ttlDeadProviderMinutes = ttlDeadProvider,
            deadProviderAttempts = deadProviderAttempts,
            prewarmLeadSeconds = prewarmLeadSeconds,

            isAdProfileEventsEnabled = profileEventsEnabled,
            adProfileEventsMaxPerMinute = profileEventsMaxPerMinute,
            isAdProfileTgSignalEnabled = profileTgSignalEnabled,

            isViewableTrackingEnabled = viewableEnabled,
            viewableMinMs = viewableMinMs,
            viewableMinFraction = viewableMinFraction,
            viewableTickMs = viewableTickMs,

            maxLoadedAds = maxLoadedAds,
            reloadCooldownSeconds = reloadCooldownSeconds,

            adLoadTimeoutSeconds = adLoadTimeoutSeconds,
            adLoadTimeoutsByProvider = adLoadTimeouts,

            isInterstitialEnabled = adInterstitialEnabled,
            isAppOpenEnabled = adAppOpenEnabled,
            appOpenDailyLimit = adAppOpenDailyLimit,
            appOpenFirstDelayInHours = adAppOpenFirstDelay,
            appOpenTimeIntervalHours = adAppOpenShowingTimeout,
            isAppOpenOnColdStartEnabled = adAppOpenOnColdStart,

            adPositionInChatsList = chatsListAdPosition,

            isStoriesEnabled = storiesAdEnabled,
            isChannelEnabled = channelAdEnabled,
            isArchiveEnabled = archiveAdEnabled,
            isSearchEnabled = searchAdEnabled,
            isBotsEnabled = botsAdEnabled,

            miniAppBannerProviders = miniAppBannerAdsProviders,

            ownAdsPoolDepth = ownAdsPoolDepth,

            isAdsCoreV2Enabled = adsCoreV2Enabled,
            adSelectionMode = adSelectionMode,

            casPoolDepth = casPoolDepth,
            casPoolInFlight = casPoolInFlight,
            casPoolTtlMinutes = casPoolTtlMinutes,

            isFullscreenPriceCompareEnabled = priceCompareEnabled,
            fullscreenPriceCompareMaxWaitSeconds = priceCompareMaxWaitSec,
        )
    }

    /**
     * Reads the overlay timings in seconds with defaults such as 20 for the start delay and 120
     * between cards, then passes them through clamped for range checks.
     */
    private fun mapVideoOverlayTiming(data: RemoteConfigData): VideoOverlayTiming {
        val startDelay =
            data.getInteger("android_ad_video_overlay_start_delay_sec") ?: 20
        val betweenDelay =
            data.getInteger("android_ad_video_overlay_between_delay_sec") ?: 120
        val retryDelay =
            data.getInteger("android_ad_video_overlay_retry_delay_sec") ?: 15
        val minDisplay =
            data.getInteger("android_ad_video_overlay_min_display_sec") ?: 5
        val maxDisplay =
            data.getInteger("android_ad_video_overlay_max_display_sec") ?: 15
        val minVideoDuration =
            data.getInteger("android_ad_video_overlay_min_video_duration_sec") ?: 35
        val maxPerVideo =
            data.getInteger("android_ad_video_overlay_max_per_video") ?: 2

        // The lambda only logs each field that clamped reports as out of range; the value returned
        // comes from clamped itself.
        return VideoOverlayTiming(
            startDelaySeconds = startDelay,
            betweenDelaySeconds = betweenDelay,
            retryDelaySeconds = retryDelay,
            minDisplaySeconds = minDisplay,
            maxDisplaySeconds = maxDisplay,
            minVideoDurationSeconds = minVideoDuration,
            maxCardsPerVideo = maxPerVideo,
        ).clamped { name, value, fallback ->
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} video overlay | $name $value is out of range, using $fallback")
            }
        }
    }

    /**
     * Disposing both subscriptions ends the loop, because a new timer is armed only when a fetch
     * or refresh completes; onAdsConfigUpdated stays set.
     */
    fun stop() {
        fetchConfigDisposable.dispose()
        refreshDisposable.dispose()
    }

    /**
     * Disposing the previous timer first keeps a single pending refresh even if completions
     * overlap.
     */
    private fun scheduleNextRefresh() {
        refreshDisposable.dispose()
        // Observable.timer emits once after the configured number of minutes, so each completion
        // arms exactly one future refresh.
        refreshDisposable = Observable.timer(
            EnvironmentManager.currentEnvironmentInfo.adsConfigRefreshTimeInMinutes,
            TimeUnit.MINUTES
        )
            .observeOn(schedulersProvider.ui())
            .subscribe {
                // Runs on the UI scheduler and starts the next round, which calls back into
                // scheduleNextRefresh through onFetchedConfig.
                refreshAdsConfig()
            }
    }
}
