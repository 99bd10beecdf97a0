/*
 * Loads the main ad banner for the current account, keeps at most one banner per account, and
 * sends load and show tracking events once per account, user and view key. getBanner checks for an
 * active user, no subscription and the first-login delay. It then returns a stored banner that is
 * still valid, or joins a request already running, or starts a new one; on success, mapResult
 * stores the banner. onBannerShown starts the banner's time to live on its first show and returns
 * the milliseconds left. The mark methods drop the stored state. All maps and sets are touched
 * only on stateScheduler, which by default runs one task at a time, so every public method
 * subscribes on it.
 */
package com.dalsaLix.manager.dialogs

import com.dalsaLix.fork.extensions.getStaticCurrentAccount
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.own.OwnAdTrackingIssues
import com.dalsaLix.model.dialogs.DialogsBanner
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.model.error.analyticsName
import com.dalsaLix.storage.data.network.model.error.firebase.AdvertisementErrorStatus
import com.dalsaLix.storage.data.utils.extentions.isHoursAgo
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.interactor.advertisement.AdvertisementInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementData
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.extentions.common.parseISODate
import com.dalsaLix.utils.helper.DeviceHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper

import io.reactivex.Completable
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.util.Optional
import java.util.concurrent.TimeUnit

import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.UserConfig

class AdsDialogBannerManager(
    private val advertisementInteractor: AdvertisementInteractor,
    private val preferenceHelper: PreferenceHelper,
    private val resourceManager: ResourceManager,
    private val stateScheduler: Scheduler = Schedulers.single(),
) {
    private val taggedTimber = TaggedTimber(TAG)
    /**
     * Each entry records the user id it was stored for, so a different user signed in on the same
     * account slot is not given the banner.
     */
    private val statesByAccount = linkedMapOf<Int, BannerState>()
    /**
     * Shared request per account; it is removed when the request finishes, so a later call reads
     * the stored state or starts a new fetch.
     */
    private val requestByAccount = linkedMapOf<Int, Single<Optional<DialogsBanner.Ads>>>()
    /**
     * Holds keys from trackingKey; an entry is removed when its banner's state is cleared or
     * replaced, so the same banner stored again is tracked again.
     */
    private val loadTrackedViewKeys = linkedSetOf<String>()
    private val showTrackedViewKeys = linkedSetOf<String>()
    /**
     * Never cleared here, so each error status name is reported to analytics at most once per
     * instance.
     */
    private val reportedLoadErrorStatuses = linkedSetOf<String>()

    fun getBanner(): Single<Optional<DialogsBanner.Ads>> =
        Single.defer {
            val account = getStaticCurrentAccount()
            val userId = getCurrentAccountUserId(account)
            // A user id of 0 means no active user; in any of these cases the account's state is
            // dropped and empty is emitted.
            if (userId <= 0L || ForkPremiumHelper.hasAnySubscription() || !isDelayPassed()) {
                clearState(account)
                return@defer Single.just(Optional.empty())
            }

            // Returns state only if it was stored for the same user and has not expired; otherwise
            // the stale state is cleared first.
            getAndCleanupStoredState(account)?.banner?.let {
                return@defer Single.just(Optional.of(it))
            }

            // A request already in flight for this account is shared
            requestByAccount[account]?.let {
                return@defer it
            }

            clearState(account)

            val context = ApplicationLoader.applicationContext
            val advertisingId = DeviceHelper.getAdDeviceInfo(context)
            // firstOrError takes only the first emission, and observeOn moves the mapping onto
            // stateScheduler because mapResult writes to the shared maps.
            val request = advertisementInteractor
                .getAdvertisement(
                    placement = AdPlacement.MAIN_BANNER,
                    deviceInfo = advertisingId,
                )
                .firstOrError()
                .observeOn(stateScheduler)
                .map { result ->
                    when (result) {
                        is Result.Success -> mapResult(
                            result = result,
                            account = account,
                            advertisingId = advertisingId.advertisingId,
                        )
                        is Result.Error -> {
                            // Having no ads is an ordinary empty result, so it is neither logged
                            // nor reported.
                            if (result.error.status != AdvertisementErrorStatus.ERR_NO_ADS_AVAILABLE) {
                                val statusName = result.error.status.analyticsName()
                                if (StorageGateway.isLogsEnabled()) {
                                    taggedTimber.timber.d("${taggedTimber.tagPrefix} [$account] Main banner fetch error | status:$statusName, message:${result.error.getMessage(resourceManager)}")
                                }
                                // add returns false for a status seen before, which limits
                                // analytics to one event per status.
                                if (reportedLoadErrorStatuses.add(statusName)) {
                                    AnalyticsManager.trackEvent(
                                        AnalyticsEvent.MainBannerAdLoadError(statusName)
                                    )
                                }
                            }
                            Optional.empty()
                        }
                        else -> Optional.empty()
                    }
                }
                .timeout(REQUEST_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .doOnError {
                    // Failures, including the 10-second timeout, are logged here and then turned
                    // into empty, so subscribers never receive an error.
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.e(it, "${taggedTimber.tagPrefix} [$account] get remote banner error")
                    }
                }
                .onErrorReturnItem(Optional.empty())
                .doFinally {
                    // Removal is posted to stateScheduler because doFinally can run on another
                    // thread, such as the timeout's, and the map is only touched there.
                    stateScheduler.scheduleDirect {
                        requestByAccount.remove(account)
                    }
                }
                .cache()

            // Stored before returning, so a later getBanner for this account, while the request is
            // still running, subscribes to the same cached Single instead of fetching again.
            requestByAccount[account] = request
            request
        }.subscribeOn(stateScheduler)

    /**
     * Emits -1 when the banner is not the account's valid stored banner; otherwise it emits the
     * milliseconds until it expires.
     */
    fun onBannerShown(banner: DialogsBanner.Ads): Single<Long> =
        Single.fromCallable {
            val account = getStaticCurrentAccount()
            val now = now()
            val state = getAndCleanupStoredState(account)
            val storedBanner = state?.banner?.takeIf { it.viewKey == banner.viewKey }

            if (storedBanner == null) {
                // With a view key, clearState removes state only if it holds that banner, so a
                // different stored banner is kept.
                clearState(account, banner.viewKey)
                return@fromCallable -1L
            }

            if (storedBanner.isExpired(now)) {
                clearState(account, storedBanner.viewKey)
                return@fromCallable -1L
            }

            // The time to live starts counting from the first show
            val current = if (storedBanner.expiresAtMs == 0L) {
                // For example, with ttlSeconds 30, now 1_000_000 and validUntilMs 1_020_000, the
                // deadline is min(1_030_000, 1_020_000) = 1_020_000, which leaves 20_000 ms.
                val expiresAtMs = minOf(
                    now + TimeUnit.SECONDS.toMillis(storedBanner.ttlSeconds),
                    storedBanner.validUntilMs
                )
                if (expiresAtMs <= now) {
                    clearState(account, storedBanner.viewKey)
                    return@fromCallable -1L
                }
                // The copy carrying expiresAtMs replaces the stored one and keeps its
                // advertisingId, so later shows reuse this deadline instead of restarting the time
                // to live.
                DialogsBanner.Ads(storedBanner.advertisement, storedBanner.validUntilMs, expiresAtMs)
                    .also { storeBanner(account, it, getStoredState(account)?.advertisingId) }
            } else {
                storedBanner
            }

            if (current.isExpired(now)) {
                clearState(account, current.viewKey)
                return@fromCallable -1L
            }

            // markTracked succeeds only once per account, user and view key, so repeated shows
            // return the remaining time without sending another event.
            if (markTracked(account, current.viewKey, showTrackedViewKeys)) {
                trackShow(account, current.viewKey, current.advertisement.msElapsedAt(now))
                AnalyticsManager.trackEvent(AnalyticsEvent.MainBannerAdShown)
            }

            // The value is positive here, because the isExpired check above ruled out expiresAtMs
            // <= now.
            current.expiresAtMs - now
        }.subscribeOn(stateScheduler)

    /**
     * Drops the state only if it still holds this banner; no analytics event is sent.
     */
    fun markExpired(banner: DialogsBanner.Ads): Completable =
        Completable.fromAction {
            clearState(getStaticCurrentAccount(), banner.viewKey)
        }.subscribeOn(stateScheduler)

    fun markClicked(banner: DialogsBanner.Ads): Completable =
        Completable.fromAction {
            // Like markExpired, but it also records a click.
            clearState(getStaticCurrentAccount(), banner.viewKey)
            AnalyticsManager.trackEvent(AnalyticsEvent.MainBannerAdClicked)
        }.subscribeOn(stateScheduler)

    fun markDismissed(banner: DialogsBanner.Ads): Completable =
        Completable.fromAction {
            // Like markExpired, but it also records a close.
            clearState(getStaticCurrentAccount(), banner.viewKey)
            AnalyticsManager.trackEvent(AnalyticsEvent.MainBannerAdClosed)
        }.subscribeOn(stateScheduler)

    private fun mapResult(
        result: Result.Success<AdvertisementData>,
        account: Int,
        advertisingId: String?,
    ): Optional<DialogsBanner.Ads> {
        // A parse or cast failure gives 0, which fails the validUntilMs > now() check below, so
        // the banner is discarded.
        val validUntilMs = runCatching {
            (result.data as AdvertisementData).validUntil.parseISODate()
        }.getOrDefault(0L)

        // A banner is kept only with a positive time to live and a validity end in the future;
        // otherwise empty is returned and nothing is stored.
        val data = result.data.banner?.takeIf {
            it.ttlSeconds > 0L && validUntilMs > now()
        }?.let {
            DialogsBanner.Ads(
                advertisement = result.data,
                validUntilMs = validUntilMs,
            )
        } ?: return Optional.empty()

        // The banner must be stored before markTracked, which only accepts the view key of the
        // stored banner.
        storeBanner(account, data, advertisingId)
        if (markTracked(account, data.viewKey, loadTrackedViewKeys)) {
            trackLoad(account, data.viewKey, result.data.msElapsedAt(now()))
            AnalyticsManager.trackEvent(AnalyticsEvent.MainBannerAdLoaded)
        }
        return Optional.of(data)
    }

    /**
     * The tracking call is fire-and-forget: the subscription is not kept, a rejected result goes
     * to OwnAdTrackingIssues, and errors are only logged. The stored advertisingId is sent as the
     * source.
     */
    private fun trackLoad(account: Int, viewKey: String, msElapsed: Long?) {
        val advertisingId = getStoredState(account)?.advertisingId
        advertisementInteractor
            .trackLoad(
                viewKey = viewKey,
                source = advertisingId,
                timestamp = msElapsed,
            )
            .firstOrError()
            .subscribe(
                {
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} [$account] track main banner load | result:$it")
                    }
                    OwnAdTrackingIssues.reportIfRejected(
                        type = "own_ad_track_load_rejected",
                        result = it,
                        placement = AdPlacement.MAIN_BANNER,
                    )
                },
                {
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.e(it, "${taggedTimber.tagPrefix} [$account] track main banner load error")
                    }
                }
            )
    }

    /**
     * Same flow as trackLoad, but for the show event.
     */
    private fun trackShow(account: Int, viewKey: String, msElapsed: Long?) {
        val advertisingId = getStoredState(account)?.advertisingId
        advertisementInteractor
            .trackShow(
                viewKey = viewKey,
                source = advertisingId,
                timestamp = msElapsed,
            )
            .firstOrError()
            .subscribe(
                {
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.d("${taggedTimber.tagPrefix} [$account] track main banner show | result:$it")
                    }
                    OwnAdTrackingIssues.reportIfRejected(
                        type = "own_ad_track_show_rejected",
                        result = it,
                        placement = AdPlacement.MAIN_BANNER,
                    )
                },
                {
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.e(it, "${taggedTimber.tagPrefix} [$account] track main banner show error")
                    }
                }
            )
    }

    private fun isDelayPassed(): Boolean {
        val firstLogin = preferenceHelper.firstAppLoginTime
        // A first-login time of -1 counts as passed; otherwise the time is checked with isHoursAgo
        // over 24 hours, and AdsManager.isNoLimits always allows the banner.
        return firstLogin == -1L || isHoursAgo(24L, firstLogin) || AdsManager.isNoLimits
    }

    private fun storeBanner(
        account: Int,
        banner: DialogsBanner.Ads,
        advertisingId: String?,
    ) {
        // With no active user, nothing is stored and any old state is dropped.
        val userId = getCurrentAccountUserId(account).takeIf { it > 0L } ?: run {
            clearState(account)
            return
        }

        // When the user or the banner changes, the old tracking keys are removed; storing the same
        // banner again keeps its keys, so its events are not sent twice.
        statesByAccount[account]?.let { previous ->
            if (previous.accountUserId != userId || previous.banner.viewKey != banner.viewKey) {
                loadTrackedViewKeys.remove(trackingKey(account, previous.accountUserId, previous.banner.viewKey))
                showTrackedViewKeys.remove(trackingKey(account, previous.accountUserId, previous.banner.viewKey))
            }
        }

        statesByAccount[account] = BannerState(
            accountUserId = userId,
            banner = banner,
            advertisingId = advertisingId,
        )
    }

    /**
     * Returns true if state was removed. Without a view key, the removal is unconditional.
     */
    private fun clearState(account: Int, viewKey: String? = null): Boolean {
        val state = statesByAccount[account] ?: return false
        if (viewKey != null && state.banner.viewKey != viewKey) {
            return false
        }

        statesByAccount.remove(account)
        loadTrackedViewKeys.remove(trackingKey(account, state.accountUserId, state.banner.viewKey))
        showTrackedViewKeys.remove(trackingKey(account, state.accountUserId, state.banner.viewKey))
        return true
    }

    private fun markTracked(
        account: Int,
        viewKey: String,
        targetSet: MutableSet<String>,
    ): Boolean {
        // Only the valid stored banner can be marked; add returns false if the key was already
        // present.
        val state = getStoredState(account)
            ?.takeIf { it.banner.viewKey == viewKey }
            ?: return false
        return targetSet.add(trackingKey(account, state.accountUserId, viewKey))
    }

    private fun getStoredState(account: Int): BannerState? {
        val state = statesByAccount[account] ?: return null
        val userId = getCurrentAccountUserId(account)
        // The state is valid only while the account's active user matches and the banner has not
        // expired at the current time.
        if (userId > 0L && state.accountUserId == userId && !state.banner.isExpired()) {
            return state
        }
        return null
    }

    /**
     * Same check as getStoredState, but state that fails it is removed together with its tracking
     * keys.
     */
    private fun getAndCleanupStoredState(account: Int): BannerState? {
        val state = statesByAccount[account] ?: return null
        return getStoredState(account).also {
            if (it == null) {
                clearState(account, state.banner.viewKey)
            }
        }
    }

    /**
     * Returns 0 when the account's client is not activated, and callers treat that as having no
     * user.
     */
    private fun getCurrentAccountUserId(account: Int): Long =
        UserConfig.getInstance(account).takeIf { it.isClientActivated }?.clientUserId ?: 0L

    /**
     * For example, account 0, user 42 and view key "v1" give "0:42:v1".
     */
    private fun trackingKey(account: Int, userId: Long, viewKey: String): String =
        "$account:$userId:$viewKey"

    private data class BannerState(
        val accountUserId: Long,
        val banner: DialogsBanner.Ads,
        val advertisingId: String?,
    )

    /**
     * An expiresAtMs of 0 means the banner has not been shown yet, so only validUntilMs counts
     * until the first show sets a deadline.
     */
    private fun DialogsBanner.Ads.isExpired(now: Long = now()): Boolean =
        validUntilMs <= now || (expiresAtMs > 0L && expiresAtMs <= now)

    private companion object {
        const val TAG = "Ads Dialog Banner Manager"
        const val REQUEST_TIMEOUT_SECONDS = 10L
    }
}
