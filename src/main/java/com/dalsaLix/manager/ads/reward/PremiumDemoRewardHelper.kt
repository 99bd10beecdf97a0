package com.dalsaLix.manager.ads.reward

import com.dalsaLix.billing.domain.interactor.PremiumInteractor
import com.dalsaLix.fork.extensions.runOnUI
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.helper.reward.AdsLoadingCallbacks
import com.dalsaLix.manager.ads.helper.reward.AdsRewardHelper
import com.dalsaLix.manager.ads.helper.reward.TemporaryUserIdProvider
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.interceptor.integrity.IntegrityKeyManager
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.analyticsName
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.IntegrityErrorStatus
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.advertisement.PremiumDemoRewardData
import com.dalsaLix.storage.domain.model.advertisement.isWebhookOnlyMode
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.mapSuccess
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.showForkErrorBulletin
import com.dalsaLix.utils.extentions.common.showForkPremiumBulletin
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import com.dalsaLix.utils.helper.AuthHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.R
import org.telegram.ui.LaunchActivity

/**
 * Helper to claim demo **Fork Premium** after an ad watched on the premium intro screen.
 *
 * A reward comes through one of two paths:
 * - **integrity** - the ad is confirmed on the client and claimed with the time it was watched,
 * - **webhook** - the ad is confirmed by the ad SDK on the backend, the client claims it with
 *   the temporary user id and the custom data.
 *
 * The reward is stored together with the lock of the offer, claimed once the Telegram account is
 * activated and the user is authorized ([claimPendingReward]), and cleared afterwards.
 */
internal object PremiumDemoRewardHelper : KoinComponent {

    /**
     * The source of a premium demo reward:
     * - [Integrity] - an ad confirmed on the client,
     * - [Webhook] - an ad confirmed by the ad SDK on the backend.
     */
    private sealed class PendingReward(
        open val adsProvider: String,
        val type: String,
    ) {
        /** An ad confirmed on the client, claimed with the time it was watched. */
        class Integrity(
            override val adsProvider: String,
            val adsWatchedAt: Long,
            val adType: String?,
        ) : PendingReward(adsProvider, "integrity")

        /** An ad confirmed by the ad SDK on the backend. */
        class Webhook(
            override val adsProvider: String,
            val temporaryUserId: String,
            val customData: String,
        ) : PendingReward(adsProvider, "webhook")
    }

    private val premiumInteractor: PremiumInteractor by inject()
    private val authManager: AuthManager by inject()
    private val adsPreferenceHelper: AdsPreferenceHelper by inject()
    private val preferenceHelper: PreferenceHelper by inject()
    private val resourceManager: ResourceManager by inject()
    private val schedulersProvider: SchedulersProvider by inject()
    private val integrityKeyManager: IntegrityKeyManager by inject()

    private val taggedTimber = TaggedTimber("Premium Demo Reward")

    private val isClaimInProgress = AtomicBoolean(false)
    /**
     * Starts disposed, so the first dispose call does nothing.
     */
    private var claimDisposable: Disposable = Disposables.disposed()

    /**
     * Claims a saved reward, if there is one.
     * Only one claim request runs at a time.
     */
    @JvmStatic
    fun claimPendingReward() {
        val reward = getPendingReward()
        if (reward == null) {
            // getPendingReward returns null both when nothing is stored and when the stored record
            // is unreadable. The report returns early on an empty store, so only unreadable
            // records are reported. Such a record is never cleared, and the offer stays consumed.
            reportUnreadablePendingReward()
            return
        }

        // A locally active premium clears the reward without any network call.
        if (ForkPremiumHelper.isPremium()) {
            // Premium is already active, there is nothing to claim
            clearPendingReward()
            return
        }

        // These early returns keep the reward stored for a later attempt.
        if (!userConfig().isClientActivated) {
            return taggedTimber.d { "claim skipped: telegram account is not activated" }
        }

        if (!authManager.isAuthorized()) {
            return taggedTimber.d { "claim skipped: auth token is missing" }
        }

        // In the webhook only mode an integrity reward waits until an integrity proof is available
        if (reward is PendingReward.Integrity && isWebhookOnlyMode(preferenceHelper)) {
            return taggedTimber.d { "claim deferred: no integrity proof yet" }
        }

        // The checks above run before the flag is taken, so a skipped call never holds it.
        // doFinally releases it on completion, error and dispose alike. That covers
        // clearPendingReward disposing this very subscription from inside the success handler.
        if (!isClaimInProgress.compareAndSet(false, true)) return

        taggedTimber.d { "claim pending reward | type: ${reward.type}" }

        // The flag guarantees no claim is running here, and the initial value is already disposed,
        // so this only drops a finished subscription.
        claimDisposable.dispose()
        claimDisposable = getFreshRemotePremiumStatusObservable()
            .flatMap { isPremium ->
                if (isPremium) {
                    // false means premium became active remotely and no claim was sent. Both
                    // outcomes still clear the reward below.
                    Observable.just(Result.success(false))
                } else {
                    // true marks a claim that the backend accepted.
                    toClaimObservable(reward).mapSuccess { true }
                }
            }
            .observeOn(schedulersProvider.ui())
            .doFinally { isClaimInProgress.set(false) }
            .subscribeWithErrorHandle({ result ->
                when (result) {
                    is Result.Success -> {
                        // Only a real claim is tracked and announced. A remote premium already
                        // active is just logged.
                        if (result.data == true) {
                            taggedTimber.d { "pending reward claim succeeded | type: ${reward.type}, ad: ${adTypeName(reward)}" }
                            // Does nothing for a webhook reward.
                            trackIntegrityClaimResult(reward, null)
                            trackClaimResult(reward, null)
                            showActivatedBulletin()
                        } else {
                            taggedTimber.d { "pending reward claim skipped: premium is active" }
                        }
                        // Cleared both after a real claim and when premium was already active.
                        clearPendingReward()
                    }
                    is Result.Error -> {
                        val error = result.error
                        taggedTimber.d { "pending reward claim stopped | ad: ${adTypeName(reward)}, fail: ${error.status}" }
                        trackIntegrityClaimResult(reward, error)
                        trackClaimResult(reward, error.status.analyticsName())
                        when {
                            // Checked before the webhook retry branch so an authorization failure
                            // spends no retry. The reward is kept, and the next
                            // requestClaimAfterAuth picks it up.
                            isUnauthorized(error) -> {
                                // The claim is repeated after the next authorization
                            }
                            // Only claimWebhookRewardSoon sets the counter above zero. A webhook
                            // reward saved by any other path gets no retries here. The reward
                            // stays stored between attempts.
                            reward is PendingReward.Webhook && webhookClaimRetriesLeft > 0 -> {
                                // The webhook confirmation may not have reached the backend yet
                                webhookClaimRetriesLeft--
                                runOnUI(5_000L) { requestClaimAfterAuth() }
                            }
                            // clearPendingReward resets isPremiumDemoWebhookFallbackUsed to false,
                            // and startWebhookFallback then sets it to true. Swapping the two
                            // calls would leave the fallback marked unused and allow it again. The
                            // integrity reward is dropped even when the fallback returns false.
                            shouldFallBackToWebhook(reward, error) -> {
                                clearPendingReward()
                                startWebhookFallback()
                            }
                            else -> {
                                taggedTimber.d { "pending reward will be cleared" }
                                // The status name is shown when the error carries no message.
                                showCooldownErrorBulletin(error.errorMessage ?: error.status.toString())
                                clearPendingReward()
                            }
                        }
                    }
                    else -> {}
                }
            })
    }

    /**
     * Claims the saved reward once the Telegram account is activated and the user is authorized.
     * Does nothing while an authorization is in progress.
     */
    @JvmStatic
    fun requestClaimAfterAuth() {
        // Also true for an unreadable record, so every request leads to another report of it.
        if (!hasPendingReward()) return
        if (!userConfig().isClientActivated) {
            return taggedTimber.d { "claim request skipped: telegram account is not activated" }
        }
        // Only this entry point waits for an auth flow in progress. claimPendingReward itself does
        // not check it.
        if (AuthHelper.isAuthProcessing()) {
            return taggedTimber.d { "claim request skipped: auth flow is in progress" }
        }
        if (!authManager.isAuthorized()) {
            return taggedTimber.d { "claim request skipped: auth token is missing" }
        }
        claimPendingReward()
    }

    /**
     * Shows a rewarded ad in place of an interstitial whose integrity confirmation was refused,
     * so that the demo is earned through the webhook confirmation.
     *
     * @return `false` if there is no screen or another rewarded flow is active
     */
    private fun startWebhookFallback(): Boolean {
        // Returns before the fallback flag is touched, so a deferred fallback leaves it unused.
        if (AdsRewardHelper.hasActiveRewardedFlow() || LaunchActivity.instance == null) {
            taggedTimber.d { "webhook fallback deferred: no screen, or another rewarded flow is active" }
            return false
        }

        taggedTimber.d { "webhook fallback | a rewarded takes the place of the refused interstitial" }

        // Set before the ad is requested so that a second integrity refusal cannot start another
        // fallback. onWebhookFallbackNotStarted reverts it. A load or show failure keeps it set.
        adsPreferenceHelper.isPremiumDemoWebhookFallbackUsed = true

        integrityKeyManager.degradeUntilNextAppStart()

        val onError = Callback1<String> { error ->
            taggedTimber.d { "webhook fallback | error: $error" }
            onWebhookFallbackNotStarted("error")
        }
        val callbacks = AdsLoadingCallbacks(
            onFinished = { claimWebhookRewardSoon() },
            onNoAdsAvailable = { reportWebhookFallbackFailed("no_ad") },
            onShowFailed = { reportWebhookFallbackFailed("show_failed") },
            onDismissedWithoutReward = { taggedTimber.d { "webhook fallback | closed before the reward" } },
            onRejectedBusy = { busy -> onWebhookFallbackNotStarted("busy:$busy") },
            onInitRejected = { onWebhookFallbackNotStarted("init_rejected") },
        )

        // The SDK is initialized first when it is stopped and needs it. Otherwise the rewarded
        // flow is started directly.
        if (AdsManager.isStopped && AdsRewardHelper.isAdsSDKNeedInitialize()) {
            AdsRewardHelper.wantInitAdSdk(
                AdPlacement.INTRO_DEMO_PREMIUM,
                onError,
                AdRewardedType.REWARDED,
                callbacks,
                silentInit = false,
            )
        } else {
            AdsRewardHelper.startShowingRewardedFlow(
                AdPlacement.INTRO_DEMO_PREMIUM,
                true,
                onError,
                AdRewardedType.REWARDED,
                callbacks,
            )
        }
        // true means the flow was requested, not that an ad was shown or earned.
        return true
    }

    /** The fallback did not start, so it stays available and the failure is reported. */
    private fun onWebhookFallbackNotStarted(cause: String) {
        adsPreferenceHelper.isPremiumDemoWebhookFallbackUsed = false
        reportWebhookFallbackFailed(cause)
    }

    // region Webhook fallback claim scheduling

    /** How many more times a failed webhook claim is retried. */
    private var webhookClaimRetriesLeft = 0

    /**
     * The webhook reward reaches the backend from the ad SDK separately from the client,
     * so the claim is requested with a delay.
     */
    private fun claimWebhookRewardSoon() {
        // The counter is reset on every finished ad. Claims are requested about 5 s after the ad,
        // then at 10 s and 15 s if the first two fail.
        webhookClaimRetriesLeft = 2
        runOnUI(5_000L) { requestClaimAfterAuth() }
    }

    private fun isUnauthorized(error: ErrorModel): Boolean {
        return error.status == ErrorStatus.UNAUTHORIZED ||
            error.status == ApiErrorHandler.ErrorStatus.UNAUTHORIZED
    }

    /** Only a refused interstitial falls back to the webhook, and only once - see [startWebhookFallback]. */
    private fun shouldFallBackToWebhook(reward: PendingReward, error: ErrorModel): Boolean {
        // adType is stored lowercase, so it matches "interstitial". Only a bad signature or a
        // missing integrity proof qualifies.
        return reward is PendingReward.Integrity &&
            reward.adType == "INTERSTITIAL".lowercase() &&
            (error.status == IntegrityErrorStatus.ERR_INTEGRITY_BAD_SIGNATURE ||
                error.status == IntegrityErrorStatus.ERR_INTEGRITY_IS_MISSING) &&
            !adsPreferenceHelper.isPremiumDemoWebhookFallbackUsed
    }

    /**
     * A webhook reward always comes from a rewarded ad.
     */
    private fun adTypeName(reward: PendingReward): String = when (reward) {
        is PendingReward.Integrity -> reward.adType ?: "unknown"
        is PendingReward.Webhook -> "REWARDED".lowercase()
    }

    // endregion

    // region Saved reward

    @JvmStatic
    fun hasPendingReward(): Boolean = adsPreferenceHelper.premiumDemoRewardData != null

    /** Whether the saved reward is of the [PendingReward.Integrity] type. */
    fun hasPendingIntegrityReward(): Boolean {
        // Checks only the stored type string, so an unreadable integrity record still counts.
        return adsPreferenceHelper.premiumDemoRewardData?.type == "integrity"
    }

    /** Saves an integrity reward and marks the demo offer as consumed. */
    @JvmStatic
    fun savePendingIntegrityReward(adsProvider: String, adsWatchedAt: Long, adType: String): Observable<Result<Unit>> {
        // Nothing is written until the Observable is subscribed.
        return Observable.fromCallable {
            savePendingReward(PendingReward.Integrity(adsProvider, adsWatchedAt, adType))
            Result.success(Unit)
        }
    }

    /**
     * Same as [savePendingIntegrityReward], only for a reward confirmed by the SDK's own webhook.
     */
    @JvmStatic
    fun savePendingWebhookReward(
        adsProvider: String,
        temporaryUserId: String,
        customData: String,
    ): Observable<Result<Unit>> {
        return Observable.fromCallable {
            savePendingReward(
                PendingReward.Webhook(adsProvider, temporaryUserId, customData),
            )
            Result.success(Unit)
        }
    }

    @JvmStatic
    fun isDemoOfferConsumed(): Boolean = adsPreferenceHelper.isPremiumDemoOfferConsumed

    /** Tracks the result of the integrity check, only for an [PendingReward.Integrity] reward. */
    private fun trackIntegrityClaimResult(reward: PendingReward?, error: ErrorModel?) {
        if (reward !is PendingReward.Integrity) return
        val adType = reward.adType ?: "unknown"
        AnalyticsManager.trackEvent(
            if (error == null) {
                AnalyticsEvent.IntegrityCheckSuccess(
                    reward.adsProvider,
                    adType,
                )
            } else {
                // The reason is "status: message", with a blank message left out. It is cut to 100
                // characters, so a 120-character reason loses its last 20.
                AnalyticsEvent.IntegrityCheckFailed(
                    reward.adsProvider,
                    adType,
                    listOfNotNull(
                        error.status.analyticsName(),
                        error.errorMessage?.takeIf { it.isNotBlank() },
                    ).joinToString(": ").take(100),
                )
            },
        )
    }

    private fun trackClaimResult(reward: PendingReward, failureReason: String?) {
        AnalyticsManager.trackEvent(
            AnalyticsEvent.PremiumDemoClaimResult(
                failureReason,
                reward.type,
                reward.adsProvider,
            ),
        )
    }

    /** The stored reward cannot be read: it can't be claimed and the offer stays blocked. */
    private fun reportUnreadablePendingReward() {
        val rewardData = adsPreferenceHelper.premiumDemoRewardData ?: return
        taggedTimber.e { "pending reward is unreadable | type: ${rewardData.type}" }
        SentryHelper.captureIssue(
            "premium_demo_pending_reward_invalid",
            "Stored premium demo reward is unreadable, the claim is impossible and the offer stays blocked",
            mapOf("claim_type" to rewardData.type.ifBlank { "blank" }),
        )
    }

    /**
     * The rewarded shown in place of the refused interstitial failed. Reported only while the network is online.
     */
    private fun reportWebhookFallbackFailed(cause: String) {
        taggedTimber.e { "webhook fallback failed | cause: $cause" }
        // Failures while offline are only logged, not sent to Sentry.
        if (!ApplicationLoader.isNetworkOnline()) return
        SentryHelper.captureIssue(
            "premium_demo_webhook_fallback_failed",
            "The rewarded meant to earn the demo after an integrity refusal could not be shown",
            mapOf("cause" to cause),
        )
    }

    private fun savePendingReward(reward: PendingReward) {
        adsPreferenceHelper.premiumDemoRewardData = when (reward) {
            is PendingReward.Integrity -> PremiumDemoRewardData(
                type = reward.type,
                adsProvider = reward.adsProvider,
                adsWatchedAt = reward.adsWatchedAt,
                adType = reward.adType,
            )
            is PendingReward.Webhook -> PremiumDemoRewardData(
                type = reward.type,
                adsProvider = reward.adsProvider,
                temporaryUserId = reward.temporaryUserId,
                customData = reward.customData,
            )
        }
        // Set after the record is written. clearPendingReward never resets it, so the offer stays
        // consumed after a claim or a clear.
        adsPreferenceHelper.isPremiumDemoOfferConsumed = true
    }

    private fun clearPendingReward() {
        // Cancels any in-flight claim, so a cleared reward cannot be claimed afterwards.
        claimDisposable.dispose()
        TemporaryUserIdProvider.clear()
        adsPreferenceHelper.premiumDemoRewardData = null
        adsPreferenceHelper.isPremiumDemoWebhookFallbackUsed = false
        // Stops any retry still scheduled from making another claim attempt; requestClaimAfterAuth
        // also returns once no reward is stored.
        webhookClaimRetriesLeft = 0
    }

    private fun getPendingReward(): PendingReward? {
        val rewardData = adsPreferenceHelper.premiumDemoRewardData ?: return null
        // A blank provider makes the whole record unreadable.
        val adsProvider = rewardData.adsProvider.takeIf { it.isNotBlank() } ?: return null
        return when (rewardData.type) {
            "integrity" -> {
                // A watch time of zero or less makes the record unreadable.
                if (rewardData.adsWatchedAt > 0) {
                    PendingReward.Integrity(adsProvider, rewardData.adsWatchedAt, rewardData.adType)
                } else {
                    null
                }
            }
            "webhook" -> {
                // Both webhook values must be non-blank, or the record is unreadable.
                val temporaryUserId = rewardData.temporaryUserId?.takeIf { it.isNotBlank() }
                val customData = rewardData.customData?.takeIf { it.isNotBlank() }
                if (temporaryUserId != null && customData != null) {
                    PendingReward.Webhook(adsProvider, temporaryUserId, customData)
                } else {
                    null
                }
            }
            else -> null
        }
    }

    private fun toClaimObservable(reward: PendingReward) = when (reward) {
        is PendingReward.Integrity -> premiumInteractor.claimDemoPremium(reward.adsProvider, reward.adsWatchedAt)
        is PendingReward.Webhook -> premiumInteractor.claimDemoPremiumWebhook(
            reward.adsProvider,
            reward.temporaryUserId,
            reward.customData,
        )
    }

    /** The remote premium status, checked again on subscription and limited to 15 seconds. */
    private fun getFreshRemotePremiumStatusObservable(): Observable<Boolean> {
        // Subscribing forces a fresh status check. A reply later than 15 s ends the claim with an
        // error, which is handled outside the Result branches.
        return ForkPremiumHelper.getRemotePremiumStatusObservable(true)
            .doOnSubscribe { forcePremiumStatusUpdate() }
            .timeout(15, TimeUnit.SECONDS, schedulersProvider.computation())
    }

    private fun forcePremiumStatusUpdate() {
        // The force flag is set before the check that depends on it.
        ForkPremiumHelper.shouldForceCheckPremiumStatus = true
        ForkPremiumHelper.checkPremiumStatusIfForce()
    }

    // endregion

    // region Notifications

    fun showActivatedBulletin() {
        // Shown after 250 ms on the UI thread. Nothing is shown when there is no fragment.
        runOnUI(250L) {
            LaunchActivity.getSafeLastFragment()?.showForkPremiumBulletin(
                resourceManager.getString(R.string.fork_premium_demo_activated_bulletin),
            )
        }
    }

    private fun showCooldownErrorBulletin(message: String) {
        runOnUI(250L) {
            LaunchActivity.getSafeLastFragment()?.showForkErrorBulletin(message)
        }
    }

    // endregion
}
