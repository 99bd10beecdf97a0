/*
 * Reacts to the outcome of one own-ad load within a waterfall attempt kept by AdsLoader. The
 * result is first checked against the loader's current attempt for its placement, and stale
 * results are logged and dropped. Errors are classified, tracked and passed to onProviderError.
 * Successes are tracked, wrapped in an AdHolder, cached, persisted and passed to
 * onProviderSuccess, then trigger a pool refill and an adLoaded notification. The handler has no
 * state of its own and works through the loader's attempts map, loading state and cache.
 */
package com.dalsaLix.manager.ads.loader

import com.dalsaLix.feature.advertisement.data.AdHolder
import com.dalsaLix.feature.advertisement.data.OwnAd
import com.dalsaLix.feature.advertisement.data.OwnAdAssets
import com.dalsaLix.fork.extensions.notificationCenter
import com.dalsaLix.manager.ads.AdErrorClassifier
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.AdsPlacementVisibility
import com.dalsaLix.manager.ads.waterfall.WaterfallAttemptState
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.model.error.analyticsName
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdOutcomeReason
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.storage.domain.model.advertisement.AdvertisementData
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.utils.helper.DeviceHelper

import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.NotificationCenter

/** Handles the result of an own ad load for a waterfall attempt. */
internal class OwnAdResultHandler(
    private val loader: AdsLoader,
    private val attempt: WaterfallAttemptState,
    private val placement: AdPlacement,
    private val provider: AdsProvider,
    private val loadMethodName: String,
) : (Result<AdvertisementData>) -> Unit {

    /**
     * Takes one of four routes: drop for a stale attempt, error, success, or any other Result
     * variant, which ends the attempt silently.
     */
    private fun handleResult(result: Result<AdvertisementData>) {
        // A newer attempt may have replaced this one while the request ran, so its result changes
        // neither tracking nor loader state.
        if (!loader.isAttemptValid(attempt)) {
            // Read only for the log line, to show which token superseded this callback's token.
            val currentAttempt = loader.attempts[attempt.placement]
            val taggedTimber = loader.taggedTimber
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} $loadMethodName() | attempt invalidated, ignoring result | " +
                        "placement: ${attempt.placement}, " +
                        "callbackToken: ${attempt.token}, " +
                        "currentToken: ${currentAttempt?.token}"
                )
            }
            return
        }
        when (result) {
            is Result.Error -> run {
                val taggedTimber = loader.taggedTimber
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} $loadMethodName() | error from result | placement: $placement, error: ${result.error}"
                    )
                }

                // The status's analytics name becomes the failure reason. The classifier maps the
                // same status to the AdErrorClass that is used for tracking and for the verdict
                // rule below.
                val status = result.error.status.analyticsName()
                val errorClass = AdErrorClassifier.forOwn(result.error.status)
                loader.trackOwnAdFailure(
                    placement = placement,
                    provider = provider,
                    reason = status,
                    message = loader.analyticsDescription(result.error),
                    aec = errorClass,
                    errorCode = result.error.code,
                )
                // AUTH and NO_FILL failures pass shouldCountVerdict false, so only other classes
                // count toward the verdict; the message falls back to "API error" when the
                // resource lookup gives null.
                loader.onProviderError(
                    attempt,
                    provider,
                    result.error.getMessage(loader.resourceManager)
                        ?: "API error",
                    shouldCountVerdict =
                        errorClass != AdErrorClass.AUTH &&
                            errorClass != AdErrorClass.NO_FILL,
                    aec = errorClass,
                )
            }

            is Result.Success -> run {
                val taggedTimber = loader.taggedTimber
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} $loadMethodName() | success | placement: $placement, ad: ${result.data}"
                    )
                }
                // Ads were switched off while loading: drop the loaded ad.
                if (loader.isAdsCompletelyOff()) {
                    // The drop is tracked but onProviderSuccess is never called. Clearing the
                    // loading flag and the attempt ends this placement's load, and return@run
                    // skips caching and the notification.
                    loader.trackDroppedOnLoad(placement, provider, provider, AdOutcomeReason.DROPPED_ADS_OFF)
                    loader.setAdLoadingState(value = false, placement = placement)
                    loader.attempts.remove(placement)
                    return@run
                }
                // Load time and whether the placement was open for the dialog it was requested for
                // come from the loader's per-placement records.
                AnalyticsManager.trackEvent(
                    AnalyticsEvent.ThirdsPartAdsLoaded(
                        adsPlacement = placement,
                        adsPartner = provider.rawName,
                        isVpnOn = DeviceHelper.isVpnActive(),
                        isNetworkOnline = ApplicationLoader.isNetworkOnline(),
                        loadTimeMs = loader.getLoadDurationMs(placement),
                        wasOpenedAtLoad =
                            AdsPlacementVisibility.isOpened(
                                placement,
                                loader.requestedForDialogIds[placement],
                            ),
                        isAdeIncluded = false,
                    ),
                )

                // Counts accepted own ads globally; trackOwnAdLoad then receives the milliseconds
                // elapsed since the ad data's reference time up to now.
                AdsManager.loadAdsSuccessfullAttempts++
                loader.trackOwnAdLoad(result.data.viewKey, placement, result.data.msElapsedAt(now()))

                // One holder instance goes to both the cache and persistence, with the provider
                // attached to the OwnAd.
                val adHolder = AdHolder(ownAd = OwnAd(
                    OwnAdAssets(result.data), provider = provider
                ))
                // Cached before onProviderSuccess and the adLoaded post, so anything reacting to
                // either already finds the ad in the cache.
                loader.adsCache.addAd(placement, adHolder, loader.getLoadDurationMs(placement))
                loader.persistOwnAd(placement, provider, result.data, adHolder)
                loader.onProviderSuccess(attempt, provider)
                // Asks the loader to top up the own-ad pool for this placement only after the
                // current ad is stored.
                loader.refillOwnPoolIfNeeded(placement)

                // Posted last, with the placement as its argument.
                notificationCenter().postNotificationName(NotificationCenter.adLoaded, placement)
            }

            else -> {
                // Any other Result subtype ends the attempt without reporting success or failure
                // to the provider logic.
                loader.setAdLoadingState(value = false, placement = placement)
                loader.attempts.remove(placement)
            }
        }
    }

    /**
     * Allows the handler to be passed wherever a Result callback is expected.
     */
    override fun invoke(result: Result<AdvertisementData>) = handleResult(result)
}
