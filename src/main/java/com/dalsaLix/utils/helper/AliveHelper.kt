package com.dalsaLix.utils.helper

import android.os.SystemClock
import com.dalsaLix.fork.extensions.mediaDataController
import com.dalsaLix.fork.extensions.notificationCenter
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.storage.data.di.module.getScopedPreferenceHelper
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.error.IErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.domain.interactor.alive.AliveInteractor
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.alive.AliveState
import com.dalsaLix.storage.domain.model.alive.SubmitAliveRefusedException
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.FileLog
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig
import org.telegram.messenger.UserObject
import retrofit2.HttpException

/**
 * Submits the alive snapshot of the selected account — Premium state, Premium status
 * text, public username, first and last name — whenever it differs from the last
 * delivered one. The decision state lives in [AliveSubmitPolicy].
 */
object AliveHelper : KoinComponent, NotificationCenter.NotificationCenterDelegate {

    private val aliveInteractor: AliveInteractor by inject()
    private val authManager: AuthManager by inject()
    private val schedulersProvider: SchedulersProvider by inject()

    private val taggedTimber = TaggedTimber(value = "Alive")

    /** Notifications that can change any field of the submitted snapshot. */
    private val OBSERVED_EVENTS = intArrayOf(
        NotificationCenter.premiumPromoUpdated,
        NotificationCenter.currentUserPremiumStatusChanged,
        NotificationCenter.mainUserInfoChanged,
    )

    /** Error statuses treated as transient failures. */
    private val TRANSIENT_STATUSES = setOf<IErrorStatus>(
        ErrorStatus.UNAUTHORIZED,
        ApiErrorHandler.ErrorStatus.UNAUTHORIZED,
        ErrorStatus.UNKNOWN_SERVER_ERROR,
        ErrorStatus.ERR_TEMPORARY_SERVICE_FAILURE,
    )

    /**
     * The in-flight timeout in the policy is measured on this monotonic clock, so wall-clock
     * changes neither expire a submit early nor keep it blocking.
     */
    private val policy = AliveSubmitPolicy(SystemClock::elapsedRealtime)

    /** The account the observers are currently registered on, or -1 before registration. */
    private var observedAccount = -1

    /**
     * Starts disposed rather than null, so the field always holds a valid Disposable.
     */
    private var submitDisposable: Disposable = Disposables.disposed()

    /** Registers for the currently selected account and submits the current state. */
    @JvmStatic
    fun onCreate() {
        observeSelectedAccount()
        submitIfChanged()
    }

    /** Submits the current state after a successful authorization. */
    @JvmStatic
    fun onAuthSuccess() {
        submitIfChanged()
    }

    /** Re-registers for the newly selected account and submits its state. */
    @JvmStatic
    fun onUserChanged() {
        observeSelectedAccount()
        submitIfChanged()
    }

    /**
     * Hook: the application came to the foreground.
     *
     * Requests a fresh premium promo for a Premium user, then submits if the snapshot changed.
     */
    @JvmStatic
    fun onAppForegrounded() {
        observeSelectedAccount()
        val account = UserConfig.selectedAccount
        if (userConfig(account).isPremium) {
            mediaDataController(account).checkPremiumPromo()
        }
        submitIfChanged()
    }

    // ---------- NotificationCenterDelegate ----------

    /** Delegate entry point; keeps the flow reactive to Premium, name, username and promo changes. */
    override fun didReceivedNotification(id: Int, account: Int, vararg args: Any?) {
        // The snapshot describes only the selected account, so events from other accounts are
        // ignored.
        if (account != UserConfig.selectedAccount) return
        submitIfChanged()
    }

    // ---------- Internals ----------

    /** Moves the notification observers from the previously observed account to the selected one. */
    private fun observeSelectedAccount() {
        val selectedAccount = UserConfig.selectedAccount
        // Calls repeat on every foreground and user change; this return keeps observers from being
        // added twice for one account.
        if (observedAccount == selectedAccount) return

        val previousAccount = observedAccount
        // -1 means nothing was registered yet, so there is nothing to remove.
        if (previousAccount != -1) {
            OBSERVED_EVENTS.forEach { notificationCenter(previousAccount).removeObserver(this, it) }
        }
        OBSERVED_EVENTS.forEach { notificationCenter(selectedAccount).addObserver(this, it) }
        observedAccount = selectedAccount
    }

    private fun submitIfChanged() {
        val account = UserConfig.selectedAccount
        val userConfig = userConfig(account)
        // Without a current user or an activated client there is no snapshot to send, and this
        // returns without logging.
        val user = userConfig.getCurrentUser() ?: return
        if (!userConfig.isClientActivated()) {
            return
        }
        val userId = userConfig.clientUserId
        val premium = userConfig.isPremium()
        val premiumPromo = mediaDataController(account).getPremiumPromo()
        // Loading means the promo is not loaded yet, not that there is no status text.
        val premiumText = policy.premiumText(
            account = account,
            clientUserId = userId,
            isPremium = premium,
            promo = premiumPromo,
            rawText = premiumPromo?.status_text,
        )
        // Do not submit a temporary null text while the promo is loading.
        if (premiumText !is AliveSubmitPolicy.PremiumText.Ready) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} skipped: premium promo is not loaded yet")
            }
            return
        }
        // Submit only once the authorized session belongs to this account.
        if (AuthHelper.isAuthProcessing() || authManager.getUser()?.id != userId) {
            if (StorageGateway.isLogsEnabled()) {
                taggedTimber.timber.d("${taggedTimber.tagPrefix} skipped: no session of this account yet")
            }
            return
        }
        val state = AliveState(
            isTelegramPremium = premium,
            telegramPremiumText = premiumText.text,
            username = UserObject.getPublicUsername(user),
            firstName = user.first_name?.takeIf(String::isNotBlank),
            lastName = user.last_name?.takeIf(String::isNotBlank),
        )
        // Fingerprints are stored per user id, so each user's last delivered snapshot is compared
        // on its own.
        val storedFingerprint = getScopedPreferenceHelper(userId).submittedAliveFingerprint
        // Null when the snapshot is unchanged, was refused before for this user, or another submit
        // is still in flight.
        val ticket = policy.decide(
            clientUserId = userId,
            fingerprint = state.fingerprint,
            storedFingerprint = storedFingerprint,
        ) ?: return

        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} " +
                    "submit | premium: $premium, has text: ${state.telegramPremiumText != null}, " +
                    "has username: ${state.username != null}"
            )
        }
        // Only the first emission counts. A stream that completes empty ends as NOT_SENT, which
        // neither stores the fingerprint nor blocks a retry.
        submitDisposable = aliveInteractor.submit(userId, state)
            .firstElement()
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { result -> onResult(ticket, result) },
                { throwable ->
                    FileLog.e(throwable)
                    // A thrown error counts as FAILED, so the same snapshot is tried again on the
                    // next event.
                    finish(ticket, AliveSubmitPolicy.Outcome.FAILED)
                },
                {
                    if (StorageGateway.isLogsEnabled()) {
                        taggedTimber.timber.d(
                            "${taggedTimber.tagPrefix} not sent: the account or its session changed"
                        )
                    }
                    finish(ticket, AliveSubmitPolicy.Outcome.NOT_SENT)
                },
            )
    }

    private fun onResult(ticket: AliveSubmitPolicy.Ticket, result: Result<*>) {
        when (result) {
            is Result.Success -> {
                if (StorageGateway.isLogsEnabled()) {
                    taggedTimber.timber.d("${taggedTimber.tagPrefix} submitted")
                }
                finish(ticket, AliveSubmitPolicy.Outcome.DELIVERED)
            }
            is Result.Error -> {
                // A transient failure ends as FAILED and is retried later. Any other failure ends
                // as REFUSED, which blocks this exact snapshot for this user.
                val transientFailure = isTransient(result.error)
                reportFailure(result.error, transientFailure)
                finish(
                    ticket,
                    if (transientFailure) AliveSubmitPolicy.Outcome.FAILED
                    else AliveSubmitPolicy.Outcome.REFUSED,
                )
            }
            else ->
                finish(ticket, AliveSubmitPolicy.Outcome.FAILED)
        }
    }

    /**
     * Logs a failure and reports to Sentry a non-transient, non-HTTP failure that happened
     * while the user is authorized and no authorization is in progress.
     */
    private fun reportFailure(error: ErrorModel, transientFailure: Boolean) {
        val refusal = error.originThrowable as? SubmitAliveRefusedException
        val apiCode = refusal?.apiCode
        if (StorageGateway.isLogsEnabled()) {
            taggedTimber.timber.d(
                "${taggedTimber.tagPrefix} " +
                    "failed | status: ${error.status}, api code: $apiCode, " +
                    "http code: ${error.code}, transient: $transientFailure"
            )
        }

        // This holds for every non-transient failure that did not come from an HttpException.
        val authRejectedDespiteSession = !transientFailure &&
            error.originThrowable !is HttpException
        if (
            authRejectedDespiteSession &&
            !AuthHelper.isAuthProcessing() &&
            authManager.isAuthorized()
        ) {
            SentryHelper.captureIssue(
                type = "alive_submit_failed",
                message = "submitAlive failed although a session exists",
                tags = mapOf(
                    "error_status" to error.status.toString(),
                    "api_code" to (apiCode ?: "none"),
                ),
                throwable = error.originThrowable
            )
        }
    }

    private fun finish(ticket: AliveSubmitPolicy.Ticket, outcome: AliveSubmitPolicy.Outcome) {
        val completion = policy.finish(ticket, outcome)
        // The fingerprint is stored before the recheck, so the recheck compares against the
        // snapshot just delivered and does not resend it.
        if (completion.shouldStore) {
            getScopedPreferenceHelper(ticket.userId).submittedAliveFingerprint = ticket.fingerprint
        }
        // Catches changes that arrived while this submit was in flight.
        if (completion.shouldRecheck) submitIfChanged()
    }

    private fun isTransient(error: ErrorModel): Boolean {
        // Null when the failure did not come from an HTTP response.
        val httpCode = (error.originThrowable as? HttpException)?.code()
        // 429 and any 5xx count as transient, other HTTP codes do not. For example, 503 gives
        // FAILED and 404 gives REFUSED.
        return error.isNetworkIssue() ||
            error.status in TRANSIENT_STATUSES ||
            httpCode == 429 ||
            (httpCode != null && httpCode >= 500)
    }
}
