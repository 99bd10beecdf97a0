package com.dalsaLix.manager.ads.helper.reward.flow

import com.dalsaLix.manager.ads.AdRewardedType
import com.dalsaLix.manager.ads.helper.reward.placement.RewardedPlacementStrategy
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BaseView
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.getMessage
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import io.sentry.SentryLevel
import java.util.Locale

class RewardedFlowSubmitErrorHandler(
    private val viewState: BaseView?,
    private val controller: RewardedFlowController,
    private val session: RewardedFlowSession,
    private val strategy: RewardedPlacementStrategy,
    private val providerRawName: String,
    private val adType: AdRewardedType,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        timberErr(error)
        viewState?.showErrorBulletin(error.message.orEmpty())
        // A stale session only gets a debug log. Sentry, analytics and finishing are skipped,
        // though the bulletin above has already shown.
        if (controller.currentSession !== session) {
            val staleTimber = controller.taggedTimber
            if (StorageGateway.isLogsEnabled()) {
                staleTimber.timber.d(
                    "${staleTimber.tagPrefix} submitReward() | onError skipped: stale_session | error: ${
                        error.getMessage(controller.resourceManager)
                    }",
                )
            }
            return
        }

        val errorTimber = controller.taggedTimber
        if (StorageGateway.isLogsEnabled()) {
            errorTimber.timber.e(
                error,
                "${errorTimber.tagPrefix} submitReward() | onError | provider: $providerRawName, adType: $adType, message: ${
                    error.getMessage(controller.resourceManager)
                }",
            )
        }
        // Network failures are reported at WARNING and all others at ERROR, since the reward is
        // lost either way.
        SentryHelper.captureIssue(
            type = controller.rewardIssueType("rewarded_submit_failed", session),
            subtitle = "Ad watched but reward submit threw, reward is lost (no retry)",
            tags = controller.rewardIssueTags(session, strategy, providerRawName, adType),
            throwable = error,
            level = if (error.isNetworkIssue()) SentryLevel.WARNING else SentryLevel.ERROR,
        )
        // Clears the pending resume callback so finishing does not wait on a resume.
        controller.consumePendingResumeCallback(session, "submit_reward_exception")

        // Example reason: an exception named IOException with message "timeout" gives
        // "IOException: timeout". A blank or null message gives just "IOException".
        AnalyticsManager.trackEvent(
            AnalyticsEvent.IntegrityCheckFailed(
                platform = providerRawName,
                placement = adType.name.lowercase(Locale.ROOT),
                // Compact class/msg summary, capped at 100 characters.
                reason = listOfNotNull(error.javaClass.simpleName, error.message?.takeIf { it.isNotBlank() })
                    .joinToString(": ")
                    .take(100),
            ),
        )

        controller.notifyError(error.getMessage(controller.resourceManager), session)
        // Cleared after notifying and before the finish check, which would otherwise still see a
        // submission in flight.
        session.rewardSubmissionInProgress = false
        val completedTimber = controller.taggedTimber
        if (StorageGateway.isLogsEnabled()) {
            completedTimber.timber.d(
                "${completedTimber.tagPrefix} submitReward() | onError completed | isAdDismissed: ${session.isAdDismissed}, hasPendingResumeCallback: ${controller.hasPendingResumeCallback(
                    session,
                )}",
            )
        }
        controller.maybeFinishAfterRewardHandling(session)
    }
}
