/*
 * Handles a failed precheck. It always logs the throwable and shows its message as a bulletin.
 * Only if the session is still the controller's current one does it hide loading, report the
 * failure and end the flow.
 */
package com.dalsaLix.manager.ads.helper.reward.flow

import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.ui.base.mvp.base.BaseView
import com.dalsaLix.utils.extentions.common.getMessage
import org.telegram.messenger.FileLog

class RewardedFlowPrecheckErrorHandler(
    private val viewState: BaseView?,
    private val controller: RewardedFlowController,
    private val session: RewardedFlowSession,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        timberErr(error)
        viewState?.showErrorBulletin(error.message.orEmpty())
        FileLog.e(error)
        // Identity check: a replaced session must not hide loading for, or finish, the session
        // that replaced it.
        if (controller.currentSession !== session) return
        controller.hideLoading(session)
        // The generic error reaches the user only when the webhook fallback report returns false.
        if (!controller.reportWebhookFallbackFailure(session, "precheck_exception")) {
            controller.notifyError(error.getMessage(controller.resourceManager), session)
        }
        controller.finishFlow(session, "precheck_exception")
    }
}
