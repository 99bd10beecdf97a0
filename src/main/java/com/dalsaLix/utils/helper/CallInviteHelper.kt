/*
 * Decides, when a call to a user is about to start, whether to first ask the backend if that user
 * is an ime-user and, if not, show an invite sheet instead of dialing. interceptCall filters out
 * cheap cases, then starts one shared check. onCheckFinished always records its outcome, while a
 * 3-second wait on the same check routes to onCheckWaited or onCheckNotWaited, which show the
 * sheet or run the call. Shared state is the in-progress flag, a timeout pause and a flag readable
 * while a sheet-confirmed call starts. It also keeps persisted sets of users already shown the
 * sheet and of confirmed ime-users with timestamps.
 */
package com.dalsaLix.utils.helper

import android.app.Activity
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.dalsaLix.fork.ui.dialog.AppShareSheet
import com.dalsaLix.fork.ui.dialog.CallInviteBottomSheet
import com.dalsaLix.manager.connection.StableConnectionManager
import com.dalsaLix.storage.data.network.handlers.model.GlobalApiErrorCode
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.utils.extentions.now
import com.dalsaLix.storage.domain.interactor.ime_user.ImeUserInteractor
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.ime_user.CheckImeUserException
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.FileLog
import org.telegram.messenger.UserConfig
import org.telegram.messenger.voip.VoIPService
import org.telegram.tgnet.TLRPC
import org.telegram.ui.ActionBar.AlertDialog
import retrofit2.HttpException
import timber.log.Timber

object CallInviteHelper : KoinComponent {

    /**
     * Koin's inject() resolves each dependency lazily on first access, so the Koin graph must be
     * started before interceptCall runs.
     */
    private val imeUserInteractor: ImeUserInteractor by inject()
    private val authManager: AuthManager by inject()
    private val preferenceHelper: PreferenceHelper by inject()
    private val schedulersProvider: SchedulersProvider by inject()

    // How long a confirmed ime-user stays trusted before being checked again
    private val CONFIRMATION_TTL_MS = TimeUnit.DAYS.toMillis(1L)

    // Pause of checks after an API timeout
    private val SLOW_API_PAUSE_MS = TimeUnit.MINUTES.toMillis(5L)

    // Pauses checks after a timed-out check, SystemClock so wall clock changes can't extend it
    private var checksPausedUntilMs = 0L

    // Set while a check is in progress
    private var isChecking = false

    // Set while the call confirmed from the invite sheet is being started
    private var isCallConfirmed = false
    /**
     * True only while call.run() executes synchronously from the sheet's call-anyway button; code
     * that starts asynchronously after that sees false.
     */
    @JvmStatic
    fun isCallConfirmed() = isCallConfirmed

    /**
     * Failures whose mapped API code is in this set are logged by reportFailure but never sent to
     * Sentry.
     */
    private val EXPECTED_API_CODES = setOf(
        GlobalApiErrorCode.ERR_EXPLORE_DAILY_LIMIT,
        GlobalApiErrorCode.ERR_EXPLORE_WEEKLY_LIMIT,
        GlobalApiErrorCode.ERR_RATE_LIMIT_EXCEEDED,
        GlobalApiErrorCode.ERR_USER_NOT_AUTH,
        GlobalApiErrorCode.JWT_EXPIRED,
        GlobalApiErrorCode.JWT_VALIDATION_FAILED,
        GlobalApiErrorCode.ERR_BEARER_AUTH_REQUIRED,
        GlobalApiErrorCode.ERR_BEARER_AUTH_MALFORMED,
        GlobalApiErrorCode.REFRESH_TOKEN_ABSENT,
        GlobalApiErrorCode.ERR_REFRESH_TOKEN_NOT_FOUND,
        GlobalApiErrorCode.ERR_APP_UPDATE_IS_REQUIRED,
        GlobalApiErrorCode.ERR_APPLICATION_UPDATE_REQUIRED,
        GlobalApiErrorCode.UNKNOWN_SERVER_ERROR,
        GlobalApiErrorCode.ERR_TEMPORARY_SERVICE_FAILURE,
    )

    /* Returns false to dial immediately, returns true when a check is already running or the call
     waits for the check (up to 3 seconds) behind a wait dialog */
    @JvmStatic
    fun interceptCall(
        activity: Activity,
        user: TLRPC.User?,
        account: Int,
        call: Runnable
    ): Boolean {
        // A second request during a check returns true, so that call is dropped rather than
        // queued.
        if (isChecking) return true
        if (user == null || !StableConnectionManager.isCarryingTelegram()) return false
        val alreadyShown = preferenceHelper.callInviteShownUsers.contains(user.id)
        // Each condition sends the caller straight to dialing. These are a sheet already shown to
        // this user, an ongoing call with them on this account, no authorization, the timeout
        // pause still running, or a confirmation younger than the TTL.
        if (alreadyShown || isOngoingCallWith(user, account) || !authManager.isAuthorized() ||
            SystemClock.elapsedRealtime() < checksPausedUntilMs || isConfirmedImeUser(user.id)
        ) return false

        // Reset only in doFinally of the waited chain below.
        isChecking = true
        val waitingDialog = AlertDialog(activity, 3)
        // Errors become Result.error, so both subscribers below receive a success value carrying
        // either outcome.
        val check = imeUserInteractor.checkImeUser(user.id)
            .lastOrError() // last emitted result
            .onErrorReturn { Result.error(ErrorModel(it)) } // convert error into result, preserving ErrorModel
            .observeOn(schedulersProvider.ui())
        // Cached so the check still finishes after the wait has timed out
        val cachedCheck = check.doOnSuccess { onCheckFinished(user.id, it) }.cache()
        // This subscription keeps the cached check alive after the wait times out, so
        // onCheckFinished still stores a late result. cache() makes both subscribers share a
        // single request.
        cachedCheck.subscribe({}, { FileLog.e(it) })
        // Example: a reply at 1.2 s goes to onCheckWaited. A reply at 4 s fails this chain with
        // TimeoutException at 3 s, yet onCheckFinished still handles it at 4 s.
        cachedCheck.timeout(3L, TimeUnit.SECONDS, schedulersProvider.ui())
            .doFinally {
                // Runs on both success and error, so the flag and wait dialog are cleared
                // whichever callback follows.
                isChecking = false
                waitingDialog.dismiss()
            }.subscribe(
                { onCheckWaited(activity, user, account, it, call) },
                { onCheckNotWaited(activity, account, it, call) }
            )

        waitingDialog.showDelayed(500L)
        // True tells the caller not to dial; the call later runs, if at all, through one of the
        // callbacks.
        return true
    }

    /**
     * Runs once per check on both paths. A positive answer caches the confirmation, while an error
     * stores nothing, so the next call checks again. Other Result types are ignored.
     */
    private fun onCheckFinished(userId: Long, result: Result<Boolean>) {
        when (result) {
            is Result.Success -> if (result.data as Boolean) confirmImeUser(userId)
            is Result.Error -> reportFailure(result.error)
            else -> {}
        }
    }

    private fun onCheckWaited(
        activity: Activity,
        user: TLRPC.User,
        account: Int,
        result: Result<Boolean>,
        call: Runnable
    ) {
        // Only a user known not to be an ime-user gets the invite sheet, anything else goes ahead with the call
        if (result is Result.Success && !result.data) {
            showInviteSheet(activity, user, account, call)
        } else {
            callIfStillWanted(activity, account, call)
        }
    }

    private fun onCheckNotWaited(
        activity: Activity,
        account: Int,
        e: Throwable,
        call: Runnable
    ) {
        if (e is TimeoutException) {
            // Example: at elapsedRealtime 1,000,000 ms, checks pause until 1,300,000 ms, and
            // interceptCall returns false until then.
            checksPausedUntilMs = SystemClock.elapsedRealtime() + SLOW_API_PAUSE_MS
            Timber.w("checkImeUser took over 3s: the call goes ahead, checks pause")
        } else {
            FileLog.e(e)
        }
        // The call proceeds after a timeout or any other error.
        callIfStillWanted(activity, account, call)
    }

    private fun showInviteSheet(
        activity: Activity,
        user: TLRPC.User,
        account: Int,
        call: Runnable
    ) {
        // Re-checked because the sheet appears only after an asynchronous wait.
        if (!isStillWanted(activity, account)) {
            Timber.w("Invite sheet dropped: the screen or the account changed during the check")
            return
        }
        // Stored before showing, so later interceptCall calls for this user return false at the
        // alreadyShown check, whichever button is chosen.
        preferenceHelper.callInviteShownUsers += user.id
        CallInviteBottomSheet(
            context = activity,
            user = user,
            onInviteClick = {
                AppShareSheet(
                    parentActivity = activity,
                    chatToShare = null,
                    userToShare = user,
                    link = "call_invite"
                ).show()
            },
            onCallAnywayClick = {
                // Marks the call as confirmed from the sheet while it is being started
                isCallConfirmed = true
                try {
                    // try/finally resets the flag even if the call throws.
                    callIfStillWanted(activity, account, call)
                } finally {
                    isCallConfirmed = false
                }
            },
        ).show()
    }

    private fun callIfStillWanted(activity: Activity, account: Int, call: Runnable) {
        // Every path that runs the call passes through this guard.
        if (isStillWanted(activity, account)) call.run() else {
            Timber.w("Call dropped: the screen or the account changed during the check")
        }
    }

    /*
    * Returns false when the activity is no longer running or started, or the account was switched
    * during the check
    * */
    private fun isStillWanted(activity: Activity, account: Int) =
        AndroidUtilities.isActivityRunning(activity) &&
                (activity as? LifecycleOwner)?.lifecycle?.currentState
                    ?.isAtLeast(Lifecycle.State.STARTED) != false &&
                UserConfig.selectedAccount == account

    private fun isOngoingCallWith(user: TLRPC.User, account: Int): Boolean {
        val service: VoIPService? = VoIPService.getSharedInstance()
        // Matching on both callerId and account means a call with the same user on another account
        // does not count.
        return service != null && service.callerId == user.id && service.account == account
    }

    /**
     * A missing entry or a timestamp outside the TTL window yields false.
     */
    private fun isConfirmedImeUser(userId: Long) =
        preferenceHelper.confirmedImeUsers[userId]
            ?.let(::isFresh) ?: false

    // Drops expired confirmations while storing the new confirmation time
    private fun confirmImeUser(userId: Long) {
        // Keeps only still-fresh entries, so the stored map is pruned each time a confirmation is
        // written.
        val expiredUsers = preferenceHelper.confirmedImeUsers
            .filterValues { isFresh(it) }
        // Adds this user, or overwrites an older entry, with the current time.
        preferenceHelper.setConfirmedImeUsers(expiredUsers + (userId to now()))
    }

    /**
     * The age must be non-negative and under one day. Example: stored 2 hours ago gives 7,200,000
     * < 86,400,000, so it is fresh. A timestamp ahead of now() gives a negative age and counts as
     * stale.
     */
    private fun isFresh(timestamp: Long) =
        now() - timestamp in 0L until CONFIRMATION_TTL_MS

    private fun reportFailure(model: ErrorModel) {
        val originThrowable = model.originThrowable
        // The HTTP status exists only for an HttpException, and the API code only for a
        // CheckImeUserException; otherwise each is null.
        val code = (originThrowable as? HttpException)?.code(); val apiCode =
        (model.originThrowable as? CheckImeUserException)?.apiCode
        // Every failure is logged, expected ones included
        Timber.w("checkImeUser failed | status=${model.status}, api code=$apiCode, http code=$code")
        // Anything expected skips Sentry
        if (model.isNetworkIssue() ||
            GlobalApiErrorCode.map(apiCode) in EXPECTED_API_CODES ||
            code == 401 ||
            code == 429 ||
            code != null && code >= 500
        ) return
        // Reached only for unexpected failures. Example: HTTP 503 returns above, while HTTP 404
        // with an unlisted API code is captured here.
        SentryHelper.captureIssue(
            type = "ime_user_check_failed",
            message = "checkImeUser failed, the call went ahead without it",
            tags = mapOf(
                "error_status" to model.status.toString(),
                "api_code" to (apiCode ?: "none"),
                "http_code" to (code?.toString() ?: "none"),
            ),
            throwable = model.originThrowable,
        )
    }
}
