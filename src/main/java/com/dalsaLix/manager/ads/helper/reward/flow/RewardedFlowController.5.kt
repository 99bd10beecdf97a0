package com.dalsaLix.manager.ads.helper.reward.flow

import android.os.SystemClock
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.manager.ads.adFormat
import com.dalsaLix.manager.ads.helper.reward.handler.RewardedAttemptHandler
import com.dalsaLix.manager.ads.helper.reward.placement.RewardedPlacementStrategy
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.interceptor.integrity.IntegrityKeyManager
import com.dalsaLix.storage.data.network.model.error.analyticsName
import com.dalsaLix.storage.data.network.model.error.firebase.IntegrityErrorStatus
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import com.dalsaLix.utils.extentions.rx.subscribeWithErrorHandle
import io.reactivex.disposables.CompositeDisposable
import io.sentry.SentryLevel
import java.security.GeneralSecurityException
import java.security.ProviderException
import org.telegram.messenger.R

internal class RewardedFlowController(
    private val schedulersProvider: SchedulersProvider,
    internal val resourceManager: ResourceManager,
    private val integrityKeyManager: IntegrityKeyManager,
    internal val taggedTimber: TaggedTimber,
) {
    private var activeHandler: RewardedAttemptHandler? = null
    internal var currentSession: RewardedFlowSession? = null

    private val rewardSubscriptions = CompositeDisposable()

    private fun submitReward(
        session: RewardedFlowSession,
        strategy: RewardedPlacementStrategy,
        attempt: RewardedAttemptKey,
    ) {
        taggedTimber.d {
            "submitReward() | requested | attempt: $attempt, placement: ${session.request.placement}, isUserRewardedCalled: ${session.isUserRewardedCalled}, isRewardSubmissionInProgress: ${session.isRewardSubmissionInProgress}"
        }
        // Sessions are compared by reference, so a call for a session that has since been replaced
        // does nothing.
        if (currentSession !== session) {
            taggedTimber.d { "submitReward() | skipped: stale_session | attempt: $attempt" }
            return
        }
        // Both flags are checked, so a second rewarded callback for the same session is dropped,
        // whether the first submit is still running or already done.
        if (session.isUserRewardedCalled || session.isRewardSubmissionInProgress) {
            taggedTimber.d { "submitReward() | skipped: duplicate_or_in_progress | attempt: $attempt, isUserRewardedCalled: ${session.isUserRewardedCalled}, isRewardSubmissionInProgress: ${session.isRewardSubmissionInProgress}" }
            return
        }

        cancelDismissTimeoutRunnable(session, "submit_reward_starting")
        // Both flags are set before any async work starts, so a re-entrant call stops at the
        // duplicate check above. isUserRewardedCalled is never cleared here, even when the submit
        // fails.
        session.isUserRewardedCalled = true
        session.isRewardSubmissionInProgress = true
        val provider = attempt.provider.rawName
        val adType = attempt.type
        // The ad source comes from the session first and falls back to the active handler's source
        // when the session has none.
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsRewarded(
                strategy.adPlacement,
                provider,
                session.currentAdSource ?: activeHandler?.adSource,
                adType.adFormat(),
            )
        )
        taggedTimber.d { "submitReward() | start_submit | provider: $provider, adType: $adType, customData: ${session.currentShowData?.customData}" }
        // When the strategy declines to submit, the reward counts as granted locally and the flow
        // finishes without a network call.
        if (!strategy.shouldSubmitReward(attempt, session.currentShowData?.customData, session.request)) {
            taggedTimber.d { "submitReward() | skipped_strategy_submit | provider: $provider, adType: $adType" }
            session.isRewardGranted = true
            session.isRewardSubmissionInProgress = false
            handleTrackedAndResumedCallback(session)
            maybeFinishAfterRewardHandling(session)
            return
        }
        // The callback fires only when a network submit actually starts, never on the skipped path
        // above.
        session.request.loadingCallbacks?.onRewardSubmitStarted?.invoke()
        // The result is observed on the UI scheduler, so the session flags are changed on that
        // thread.
        val disposable = strategy.submitReward(
            provider,
            adType,
            session.currentShowData?.customData
        )
            .observeOn(schedulersProvider.ui())
            .subscribeWithErrorHandle(
                { result ->
                    if (currentSession !== session) {
                        // The session was replaced while the submit was in flight, so this result
                        // is dropped and none of its flags are touched.
                        taggedTimber.d { "submitReward() | onNext skipped: stale_session | result: ${result::class.java.simpleName}" }
                        return@subscribeWithErrorHandle
                    }
                    taggedTimber.d { "submitReward() | onNext | result: ${result::class.java.simpleName}, provider: $provider, adType: $adType" }
                    when (result) {
                        is Result.Success -> {
                            taggedTimber.d { "submitReward() | success | provider: $provider, adType: $adType" }
                            session.isRewardGranted = true
                            // The set is empty, so the success event is tracked for every
                            // placement.
                            if (session.request.placement !in PLACEMENTS_WITHOUT_INTEGRITY_SUBMIT) {
                                AnalyticsManager.trackEvent(
                                    AnalyticsEvent.IntegrityCheckSuccess(
                                        provider,
                                        adType.name.lowercase(),
                                    )
                                )
                            }
                            handleTrackedAndResumedCallback(session)
                        }

                        is Result.Error -> {
                            var errorMessage = result.error.getMessage(resourceManager)
                            // Only bad-signature and missing statuses count as integrity errors. A
                            // bad-device status does not, so it never leads to a webhook fallback
                            // or a key downgrade.
                            val isIntegrityError =
                                (result.error.status == IntegrityErrorStatus.ERR_INTEGRITY_BAD_SIGNATURE) ||
                                        (result.error.status == IntegrityErrorStatus.ERR_INTEGRITY_IS_MISSING)
                            val willFallBackToWebhook = isIntegrityError && canFallBackToWebhook(
                                session = session,
                                strategy = strategy,
                                key = attempt
                            )

                            taggedTimber.e(result.error.originThrowable) {
                                "submitReward() | error_result | provider: $provider, adType: $adType, status: ${result.error.status}, message: $errorMessage, webhookFallback: $willFallBackToWebhook"
                            }
                            // The ad was watched and the rewarded callback fired, but the backend rejected the submit.
                            SentryHelper.captureIssue(
                                rewardIssueType("rewarded_submit_rejected", session),
                                "Ad watched but reward rejected by backend: $errorMessage",
                                rewardIssueTags(session, strategy, provider, adType) + mapOf(
                                    "error_status" to result.error.status.toString(),
                                    "error_code" to result.error.code.toString(),
                                    "webhook_fallback" to willFallBackToWebhook.toString(),
                                ),
                                result.error.originThrowable,
                                if (result.error.isNetworkIssue()) SentryLevel.WARNING else SentryLevel.ERROR,
                            )
                            // isUserRewardedCalled stays set, so this session does not submit the reward again.
                            consumePendingResumeCallback(session, "submit_reward_result_error")
                            // The reason is the status name plus the message when that message is
                            // not blank, joined by ": " and cut to 100 characters. A blank message
                            // leaves only the status name.
                            AnalyticsManager.trackEvent(
                                AnalyticsEvent.IntegrityCheckFailed(
                                    provider,
                                    adType.name.lowercase(),
                                    listOfNotNull(
                                        result.error.status.analyticsName(),
                                        result.error.errorMessage?.takeIf { it.isNotBlank() },
                                    ).joinToString(separator = ": ").take(100),
                                )
                            )
                            // Keys are downgraded only when the strategy has webhook attempt keys
                            // and the error is an integrity error.
                            val hasGooglePlayIntegrityKeys = strategy.webhookAttemptKeys()
                                .isNotEmpty()
                            if (hasGooglePlayIntegrityKeys && isIntegrityError) {
                                integrityKeyManager.degradeUntilNextAppStart()
                            }
                            // The bad-device message takes precedence. Otherwise, for these two
                            // exception types, the detailed message replaces the general one.
                            val shouldShowRealErrorMessage = result.error.originThrowable
                                .let { it is ProviderException || it is GeneralSecurityException }
                            if (result.error.status == IntegrityErrorStatus.ERR_INTEGRITY_BAD_DEVICE) {
                                errorMessage = forkString(R.string.ai_rewarded_device_should_not_be_rooted)
                            } else if (shouldShowRealErrorMessage) {
                                errorMessage = result.error.getErrorMessage(resourceManager)
                            }
                            // On fallback the error is stored on the session instead of being
                            // shown now.
                            if (willFallBackToWebhook) {
                                session.pendingWebhookFallbackError = errorMessage
                            } else {
                                notifyError(errorMessage, session)
                            }
                        }

                        else -> {
                            taggedTimber.e { "submitReward() | unexpected_result_type | result: ${result::class.java.name}" }
                            // The result is neither Success nor Error: the user gets neither the reward nor an error.
                            SentryHelper.captureIssue(
                                rewardIssueType("rewarded_submit_unexpected", session),
                                "Ad watched but reward submit returned ${result::class.java.name}, user got neither reward nor error",
                                rewardIssueTags(session, strategy, provider, adType),
                            )
                        }
                    }
                    // This is cleared after every branch, including the unexpected type, and
                    // before the finish check reads it.
                    session.isRewardSubmissionInProgress = false
                    taggedTimber.d { "submitReward() | onNext completed | isAdDismissed: ${session.isAdDismissed}, hasPendingResumeCallback: ${hasPendingResumeCallback(session)}" }
                    maybeFinishAfterRewardHandling(session)
                },
                { throwable ->
                    if (currentSession !== session) {
                        // A stale session's error is ignored, the same way a stale result is.
                        taggedTimber.d { "submitReward() | onError skipped: stale_session | error: ${throwable.message}" }
                        return@subscribeWithErrorHandle
                    }
                    taggedTimber.e { "submitReward() | onError | provider: $provider, adType: $adType, error: ${throwable.message}" }
                    SentryHelper.captureIssue(
                        rewardIssueType("rewarded_submit_error", session),
                        "Ad watched but reward submit threw exception: ${throwable.message}",
                        rewardIssueTags(session, strategy, provider, adType),
                        throwable,
                        if (throwable.isNetworkIssue()) SentryLevel.WARNING else SentryLevel.ERROR,
                    )
                    consumePendingResumeCallback(session, "submit_reward_error")
                    // A thrown error always stores the generic message and never calls notifyError
                    // directly.
                    session.pendingWebhookFallbackError = resourceManager.getString(R.string.ai_rewarded_error)
                    session.isRewardSubmissionInProgress = false
                    maybeFinishAfterRewardHandling(session)
                }
            )
        // The subscription belongs to rewardSubscriptions and is disposed together with it.
        disposable.autoDispose(rewardSubscriptions)
    }

    private fun trackDeferredOutcome(session: RewardedFlowSession, reason: String) {
        // The attempt and held time are checked before the session is marked. That way a missing
        // value does not use up the report.
        val attempt = session.currentAttempt ?: return
        // elapsedRealtime is monotonic, so the held time is not affected by changes to the wall
        // clock.
        val heldMs = session.heldMs(SystemClock.elapsedRealtime()) ?: return
        // Nothing is reported when markDeferredOutcomeReported returns false.
        if (!session.markDeferredOutcomeReported()) return
        taggedTimber.d { "trackDeferredOutcome() | outcome: $reason, placement: ${session.request.placement}, heldMs: $heldMs" }
        AnalyticsManager.trackEvent(
            AnalyticsEvent.ThirdsPartAdsDeferredOutcome(
                session.request.placement,
                attempt.provider.rawName,
                reason,
                heldMs,
                session.currentAdSource ?: activeHandler?.adSource,
            )
        )
    }

    private companion object {
        val PLACEMENTS_WITHOUT_INTEGRITY_SUBMIT: Set<AdPlacement> = emptySet()
    }
}
