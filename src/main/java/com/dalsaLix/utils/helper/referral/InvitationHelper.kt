package com.dalsaLix.utils.helper.referral

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.domain.interactor.referral.ReferralInteractor
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.analytics.UserPropertyValues
import com.dalsaLix.storage.domain.model.referral.InvitationResult
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.helper.AuthHelper
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.sentry.SentryLevel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import org.telegram.ui.Components.BulletinFactory
import java.util.concurrent.TimeUnit

/**
 * Submits the pending invitation code to the backend.
 *
 * The code may arrive before authorization: a link can be opened while the
 * app is logged out. It is therefore kept as pending and sent once the
 * selected account has a session.
 */
object InvitationHelper : KoinComponent {

    private val referralInteractor: ReferralInteractor by inject()
    private val preferenceHelper: PreferenceHelper by inject()
    private val authManager: AuthManager by inject()
    private val schedulersProvider: SchedulersProvider by inject()

    private val taggedTimber = TaggedTimber("Invitation")

    /**
     * Starts out disposed so that the first submitIfReady call passes the in-flight check.
     */
    private var submitDisposable: Disposable = Disposables.disposed()

    /**
     * Stores the code as pending, bound to the selected account when it is
     * activated, otherwise to whoever first becomes the selected account,
     * and tries to submit it right away.
     */
    fun onInvite(code: String) {
        // A boundUserId of 0 means the code is unbound and goes to whichever account is selected
        // first with a session.
        val selectedAccount = userConfig(UserConfig.selectedAccount)
        val boundUserId = if (selectedAccount.isClientActivated()) {
            selectedAccount.clientUserId
        } else {
            0L
        }

        if (StorageGateway.isLogsEnabled) {
            val withUser = "for the selected account: ${boundUserId != 0L}"
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} invited | code: ${LinkCodeParser.mask(code)}, ${withUser}"
            )
        }

        // A new invite replaces any pending code and its binding.
        preferenceHelper.pendingInvitationUserId = boundUserId
        preferenceHelper.pendingInvitationCode = code

        submitIfReady()
    }

    fun submitIfReady() {
        // An empty string means nothing is pending.
        val code = preferenceHelper.pendingInvitationCode.takeIf { it.isNotEmpty() } ?: return

        val selectedAccount = userConfig(UserConfig.selectedAccount)
        if (!selectedAccount.isClientActivated()) return

        val boundUserId = selectedAccount.clientUserId
        val codeForUserId = preferenceHelper.pendingInvitationUserId
        when {
            // Opened while logged out: for whoever first becomes the
            // selected account.
            codeForUserId == 0L -> Unit

            // Opened while another account was selected: the code waits for
            // the account the link was opened in.
            codeForUserId != boundUserId -> {
                if (StorageGateway.isLogsEnabled) {
                    taggedTimber.timber.d(
                        "${taggedTimber.tagPrefix} waiting for the account the link was opened in"
                    )
                }
                return
            }
        }

        // The code is sent only under a finished session of the selected
        // account, never with a stale or default userId.
        if (AuthHelper.isAuthProcessing() ||
            authManager.getUser()?.id != boundUserId
        ) {
            if (StorageGateway.isLogsEnabled) {
                taggedTimber.timber.d(
                    "${taggedTimber.tagPrefix} waiting for a session of the selected account"
                )
            }
            return
        }

        // A submit is already in flight.
        if (!submitDisposable.isDisposed) return

        // From now on the code belongs to the current account.
        preferenceHelper.pendingInvitationUserId = boundUserId

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} submit | code: ${LinkCodeParser.mask(code)}")
        }

        // Only the first element is used. A completion without a value goes to the third callback
        // and a timeout goes to the error callback. In both cases the code stays pending.
        submitDisposable = referralInteractor.submitInvitation(
            boundUserId,
            code
        )
            .firstElement()
            .timeout(SUBMIT_TIMEOUT_SECONDS, TimeUnit.SECONDS, schedulersProvider.computation())
            .observeOn(schedulersProvider.ui())
            .doFinally {
                // A newer code stored while this one was in flight is sent
                // next. Runs after any answer and after a disposal both.
                submitNewerInvitation(code)
            }
            .subscribe(
                { result -> onResult(boundUserId, code, result) },
                { throwable ->
                    if (StorageGateway.isLogsEnabled) {
                        // The code stays stored. It is retried on the next submitIfReady call,
                        // which comes from auth success, an account switch or a newer invite.
                        taggedTimber.timber.w("${taggedTimber.tagPrefix} submit failed, kept for a retry: $throwable")
                    }
                },
                {
                    if (StorageGateway.isLogsEnabled) {
                        taggedTimber.timber.d(
                            "${taggedTimber.tagPrefix} not sent: the account or its session changed"
                        )
                    }
                }
            )
    }

    /**
     * userId is the account captured when the submit started. By now it may no longer be the
     * selected account.
     */
    private fun onResult(userId: Long, code: String, result: Result<InvitationResult>) {
        when (result) {
            is Result.Success<*> -> {
                // Accepted and refused both end the code's life. It is cleared only if no newer
                // code has replaced it.
                clearPending(code)

                when (val invitationResult = result.data as InvitationResult) {
                    InvitationResult.Accepted -> {
                        if (StorageGateway.isLogsEnabled) {
                            taggedTimber.timber.d("${taggedTimber.tagPrefix} accepted")
                        }
                        AnalyticsManager.trackEvent(
                            AnalyticsEvent.ReferralInvitationSubmitted("accepted", null)
                        )
                        // The accepted code is kept per account, under the account that submitted
                        // it.
                        preferenceHelper.setReferralCode(userId, code)

                        // The property is set only while the account that
                        // bound the code is still the selected one.
                        if (userConfig(UserConfig.selectedAccount).clientUserId == userId) {
                            AnalyticsManager.setUserProperty(
                                "referral_code",
                                UserPropertyValues.referralCode(code)
                            )
                        }

                        BulletinFactory.global()
                            .createSuccessBulletin(forkString(R.string.referral_invitation_accepted))
                            .show()
                    }
                    is InvitationResult.Refused -> onRefused(invitationResult)
                }
            }
            is Result.Error -> onFailure(code, result.error)
            else -> Unit
        }
    }

    private fun onRefused(refused: InvitationResult.Refused) {
        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.d("${taggedTimber.tagPrefix} refused | api code: ${refused.apiCode}")
        }

        AnalyticsManager.trackEvent(
            AnalyticsEvent.ReferralInvitationSubmitted(
                "refused",
                refused.apiCode
            )
        )

        // A null or blank message shows no bulletin. The event is still tracked.
        refused.message?.takeIf { it.isNotBlank() }?.let { message ->
            BulletinFactory.global()
                .createForkErrorBulletin(message)
                .show()
        }

        // The backend does not know a code that was resolved as an invite.
        if (refused.apiCode == "ERR_INVITATION_CODE_NOT_FOUND") {
            SentryHelper.captureIssue(
                type = "referral_invitation_refused",
                message = "submitInvitation does not know a code resolved as an invite",
                tags = mapOf("api_code" to refused.apiCode),
                level = SentryLevel.WARNING
            )
        }
    }

    private fun onFailure(code: String, error: ErrorModel) {
        // Only FINAL drops the code. Every other failure kind keeps it pending.
        val failure = ReferralFailure.of(error)
        // apiCode may be null. It is reported as "none" below.
        val apiCode = error.apiCode()

        if (StorageGateway.isLogsEnabled) {
            taggedTimber.timber.w(
                "${taggedTimber.tagPrefix} failed | failure: $failure, status: ${error.status}, api code: $apiCode"
            )
        }

        // Only a final failure drops the code; any other one keeps it for a
        // later retry.
        if (failure == ReferralFailure.FINAL) {
            clearPending(code)
            AnalyticsManager.trackEvent(
                AnalyticsEvent.ReferralInvitationSubmitted(
                    "failed",
                    apiCode
                )
            )
        }

        // A non-transient failure while a session exists is worth a report.
        if (failure != ReferralFailure.TRANSIENT &&
            !AuthHelper.isAuthProcessing() &&
            authManager.isAuthorized()
        ) {
            SentryHelper.captureIssue(
                type = "referral_invitation_submit_failed",
                message = "submitInvitation failed although a session exists: $failure",
                tags = mapOf(
                    "api_code" to (apiCode ?: "none"),
                    "error_status" to error.status.toString()
                ),
                throwable = error.originThrowable
            )
        }
    }

    // A session appeared or its data was accepted: flush a code opened
    // before sign-in.
    @JvmStatic
    fun onAuthSuccess() = submitIfReady()

    // The selected account changed: flush a code opened for the new one.
    @JvmStatic
    fun onUserChanged() = submitIfReady()

    /**
     * If the pending code is still the one just sent, for example after a kept failure, nothing is
     * resent. This prevents a tight retry loop.
     */
    private fun submitNewerInvitation(code: String) {
        if (preferenceHelper.pendingInvitationCode.isNotEmpty() &&
            preferenceHelper.pendingInvitationCode != code
        ) {
            submitIfReady()
        }
    }

    // Clears the pending entry only if it still holds this code.
    private fun clearPending(code: String) {
        // A code stored while this one was in flight stays untouched.
        if (preferenceHelper.pendingInvitationCode == code) {
            preferenceHelper.pendingInvitationCode = ""
            preferenceHelper.pendingInvitationUserId = 0L
        }
    }

    /**
     * A submit with no answer within 60 seconds counts as a failure, and the code is kept.
     */
    private const val SUBMIT_TIMEOUT_SECONDS = 60L
}
