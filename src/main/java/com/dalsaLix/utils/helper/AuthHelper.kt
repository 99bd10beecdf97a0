/*
 * Runs a backend sign-in for the selected Telegram account, and keeps its run state in one
 * singleton shared by every caller. auth records the account id and delegate and sets the
 * in-progress flag. A visible run then starts the flow directly, and a hidden run first reads a
 * remote-config switch. The flow makes a uuid, looks up the auth bot and sends an inline query
 * carrying that uuid, racing it against timed early session checks; the first session result wins.
 * Every outcome reaches the Delegate on the UI scheduler, and each run ends with
 * onAuthFlowFinished, setAuthProcessing(false) and onAuthFinished.
 */
package com.dalsaLix.utils.helper

import android.os.SystemClock
import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.manager.connection.tunnel.TunnelConnectionController
import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.data.utils.extentions.generateUuid
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.interactor.auth.SessionInteractor
import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.auth.SessionTokens
import com.dalsaLix.storage.domain.utils.extensions.retryAdvanced
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.RxEventBus
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.rx.event.DomainRxEvents
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.debug.SentryHelper
import com.dalsaLix.utils.extentions.common.isNetworkIssue
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.Subject
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.R

object AuthHelper : KoinComponent {

    /**
     * Reads the plain flag, which setAuthProcessing keeps in step with authProcessingSubject and
     * AuthManager.
     */
    fun isAuthProcessing(): Boolean = authProcessing

    /**
     * Starts at false, and as a BehaviorSubject it replays the latest value to each new
     * subscriber, which awaitAuthRunEnd relies on; toSerialized makes concurrent onNext calls
     * arrive one at a time.
     */
    private val authProcessingSubject: Subject<Boolean> = BehaviorSubject.createDefault(false).toSerialized()
    private val authManager by inject<AuthManager>()
    private val remoteConfigInteractor by inject<RemoteConfigInteractor>()
    private val rxEventBus by inject<RxEventBus>()
    private val resourceManager by inject<ResourceManager>()
    private val schedulersProvider by inject<SchedulersProvider>()
    private val sessionInteractor by inject<SessionInteractor>()
    private val telegramApi by inject<TelegramApi>()
    private val telegramGateway by inject<TelegramGateway>()
    /**
     * Re-read on every access, so startAuthFlow snapshots it through runUserId to keep one account
     * id for a whole run.
     */
    private val userId get() = telegramGateway.selectedAccountId

    private val taggedTimber = TaggedTimber("Auth")

    private var delegate: Delegate? = null
    private var authProcessing = false
    private var isAuthVisible = false
    /**
     * Stays 0 until the first auth call, and reportRunFailure reports nothing while it is 0.
     */
    private var runUserId: Long = 0L
    /**
     * Holds the elapsedRealtime milliseconds of the last accepted force-logout re-auth; 0 means
     * none has been accepted yet.
     */
    private var lastForceLogoutReauthTime: Long = 0L
    private var forceLogoutSubscription: Disposable? = null
    /**
     * Holds the current run's chains; clear disposes them but leaves the container usable for the
     * next run, unlike dispose.
     */
    private val subscriptions = CompositeDisposable()

    /**
     * Used as error filters for retryAdvanced: InlineAuthNotFound is passed to the retry around
     * the bot lookup in startAuthFlow, and ServerSideError to the second retry in
     * getServerAuthObservable.
     */
    sealed class AuthError : Throwable() {
        class InlineAuthNotFound : AuthError()
        class ServerSideError : AuthError()
    }

    interface Delegate {
        fun onAuthSuccess()
        fun onAuthFinished()
        fun showToast(message: String)
        fun showLoadingDialog(callback: Callbacks.Callback)
        fun hideLoadingDialog()
    }

    @JvmStatic
    fun auth(delegate: Delegate, isAuthVisible: Boolean) {
        // Clearing disposes the earlier chain without its delegate callbacks, so the replaced
        // delegate never gets onAuthFinished.
        if (isAuthProcessing()) {
            taggedTimber.d("auth already in progress, interrupting & restart")
            subscriptions.clear()
        }

        setAuthProcessing(true)
        runUserId = userId
        this.delegate = delegate
        this.isAuthVisible = isAuthVisible

        taggedTimber.d("preparation | isAuthVisible: $isAuthVisible")
        if (isAuthVisible) {
            startAuthFlow()
        } else {
            runHiddenAuthWithRemoteConfigCheck()
        }
    }

    @JvmStatic
    fun checkAuth(delegate: Delegate, isAuthVisible: Boolean) {
        taggedTimber.d("autocheck")
        // Runs first so that a token belonging to another account is logged out before
        // isAuthorized is consulted.
        checkAuthTokenOwner()
        if (!authManager.isAuthorized()) {
            taggedTimber.d("autocheck found auth required")
            auth(delegate, isAuthVisible)
        }
    }

    private fun checkAuthTokenOwner() {
        // With no stored user there is no owner to compare, so nothing is logged out.
        val authTokenUserId = authManager.getUser()?.id ?: return
        if (authTokenUserId != userId) {
            taggedTimber.d("token owner doesn't match current user, executing logout | authTokeUserId: $authTokenUserId, userId: $userId")
            authManager.logout()
        }
    }

    /**
     * Leaves the in-progress flag alone; each caller resets it afterwards.
     */
    private fun onAuthFlowFinished() {
        taggedTimber.d("auth flow finished")
        delegate?.hideLoadingDialog()
        subscriptions.clear()
    }

    @JvmStatic
    fun onDestroy() {
        taggedTimber.d("destroy")
        subscriptions.clear()
        setAuthProcessing(false)
        delegate = null
        forceLogoutSubscription?.dispose()
        forceLogoutSubscription = null
    }

    private fun startAuthFlow() {
        taggedTimber.d("start auth flow")
        // Captured once so that switching accounts mid-run does not change the id sent with the
        // inline query or the login.
        val userId = runUserId
        val disposable = Observable.fromCallable { generateUuid() }
            .subscribeOn(schedulersProvider.io())
            .flatMap { authTryId ->
                taggedTimber.d("start auth flow | trying to auth with uuid: $authTryId")
                telegramApi
                    .getUserInfoByUsername(AppConfiguration.Bots.authBotUsername)
                    .switchMap {
                        taggedTimber.d("start auth flow | obtained auth bot")
                        inlineAuthObservable(authTryId, userId, it.id)
                    }
                    .retryAdvanced(
                        3,
                        5L,
                        TimeUnit.SECONDS,
                        schedulersProvider.computation(),
                        AuthError.InlineAuthNotFound::class.java
                    )
            }
            .flatMap {
                // Success passes through, Error becomes a Throwable carrying its message so the
                // outer retryAdvanced and the error handler see it, and any other Result ends the
                // stream without a value.
                when (it) {
                    is Result.Success -> Observable.just<Result<SessionTokens>>(it)
                    is Result.Error -> Observable.error(Throwable(it.error.errorMessage))
                    else -> Observable.empty()
                }
            }
            .retryAdvanced(
                3,
                5L,
                TimeUnit.SECONDS,
                schedulersProvider.computation()
            )
            .observeOn(schedulersProvider.ui())
            .withLoadingDialog()
            .subscribe({
                when (it) {
                    is Result.Success -> {
                        // The flag is cleared before onAuthSuccess, so the delegate and any
                        // awaitAuthRunEnd subscriber see the run as over.
                        taggedTimber.d("start auth flow | success")
                        onAuthFlowFinished()
                        setAuthProcessing(false)
                        delegate?.onAuthSuccess()
                        delegate?.onAuthFinished()
                    }
                    is Result.Error -> {
                        reportRunFailure(it.error.originThrowable)
                        onError(it.error.getMessage(resourceManager))
                    }
                    else -> {}
                }

            }, {
                timberErr(it)
                reportRunFailure(it)
                // A timeout passes an empty message, so onError shows the generic
                // common_error_unexpected string.
                if (it is TimeoutException) {
                    onError()
                } else {
                    onError(it.message ?: "")
                }
            })

        // Registered so that a restart, a finish or onDestroy can dispose it.
        disposable.autoDispose(subscriptions)
    }

    @JvmStatic
    fun subscribeToForceLogout(delegate: Delegate) {
        // Only one force-logout listener exists at a time, and it keeps the delegate passed here.
        forceLogoutSubscription?.dispose()
        forceLogoutSubscription = rxEventBus
            .publisher
            .ofType(DomainRxEvents.ForceLogout::class.java)
            .observeOn(rxEventBus.schedulersProvider.ui())
            .subscribe({
                val now = SystemClock.elapsedRealtime()
                // re-auth at most once per 5 minutes
                if (lastForceLogoutReauthTime == 0L || now - lastForceLogoutReauthTime >= 300000L) {
                    lastForceLogoutReauthTime = now
                    taggedTimber.d("force logout event, running hidden re-auth")
                    // This is a hidden check, so auth starts only when checkAuth finds no
                    // authorization.
                    checkAuth(delegate, false)
                } else {
                    taggedTimber.d("force logout event, re-auth throttled")
                }
            }, {
                timberErr(it)
            })
    }

    /**
     * Updates three copies of the flag: the local field read by isAuthProcessing, AuthManager, and
     * the subject behind awaitAuthRunEnd.
     */
    private fun setAuthProcessing(value: Boolean) {
        authProcessing = value
        authManager.setAuthInProgress(value)
        authProcessingSubject.onNext(value)
    }

    /**
     * The first retry wraps the raw login call. Its results are then mapped: a missing inline auth
     * becomes InlineAuthNotFound, which passes this method's second retry and reaches the
     * bot-lookup retry in startAuthFlow. Temporary or unknown server failures become
     * ServerSideError and are retried here, and other errors go on as Result.Error values.
     */
    private fun getServerAuthObservable(authTryId: String, userId: Long): Observable<Result<SessionTokens>> {
        return sessionInteractor.loginByInline(authTryId, userId)
            .retryAdvanced(
                3,
                5L,
                TimeUnit.SECONDS,
                schedulersProvider.computation()
            )
            .flatMap {
                when (it) {
                    is Result.Success -> Observable.just(it)
                    is Result.Error -> {
                        val error = it.error
                        taggedTimber.d("inline login error: ${error.status}")
                        when (error.status) {
                            ErrorStatus.ERR_INLINE_AUTH_NOT_FOUND -> Observable.error(AuthError.InlineAuthNotFound())
                            ErrorStatus.ERR_TEMPORARY_SERVICE_FAILURE, ErrorStatus.UNKNOWN_SERVER_ERROR -> Observable.error(AuthError.ServerSideError())
                            else -> Observable.just(it)
                        }
                    }
                    else -> Observable.empty()
                }
            }
            .retryAdvanced(
                3,
                5L,
                TimeUnit.SECONDS,
                schedulersProvider.computation(),
                AuthError.ServerSideError::class.java
            )
    }

    fun awaitAuthRunEnd(): Completable {
        // Completes on the first false value; since the subject replays its latest value, it
        // completes at once when no run is active.
        return authProcessingSubject.filter { !it }.firstElement().ignoreElement()
    }

    private fun runHiddenAuthWithRemoteConfigCheck() {
        // A failed read, either as a Result.Error or as a stream error, counts as enabled, so
        // hidden auth still runs.
        remoteConfigInteractor.getBoolean("android_auto_auth_enabled_v2")
            .observeOn(schedulersProvider.ui())
            .subscribe({ result ->
                when (result) {
                    is Result.Success -> {
                        taggedTimber.d("remote config obtained, hidden auth enabled: ${result.data}")
                        onRemoteConfigChecked(result.data)
                    }
                    is Result.Error -> {
                        taggedTimber.d("remote config fetch error, running with default value")
                        onRemoteConfigChecked(true)
                    }
                    else -> {}
                }
            }, {
                timberErr(it)
                taggedTimber.d("remote config fetch error, running with default value")
                onRemoteConfigChecked(true)
            }).autoDispose(subscriptions)
    }

    private fun onRemoteConfigChecked(isEnabled: Boolean) {
        if (isEnabled) {
            startAuthFlow()
        } else {
            // A disabled switch closes the run without a toast or a loading dialog.
            setAuthProcessing(false)
            delegate?.onAuthFinished()
        }
    }

    private fun inlineAuthObservable(authTryId: String, userId: Long, botId: Long): Observable<Result<SessionTokens>> {
        // defer gives each resubscription a fresh running flag and a new inline request.
        return Observable.defer {
            val isTriggeredRequestRunning = AtomicBoolean(false)
            val triggeredRequest = telegramApi
                .getInlineBot("preauth $authTryId", userId, botId)
                .map { true }
            // poll early session checks only while no request runs and a public tunnel node is active
            val timeCheck = Observable.interval(2000L, 3500L, TimeUnit.MILLISECONDS, schedulersProvider.computation())
                .take(5L)
                .filter { !isTriggeredRequestRunning.get() && TunnelConnectionController.activeNode()?.isPrivate == false }
                .map { false }

            // The inline answer emits true and timer ticks emit false; concatMap runs their
            // requests one at a time, and take(1) keeps the first session result, disposing the
            // timer and any pending request.
            Observable.merge(triggeredRequest, timeCheck)
                .concatMap { arg ->
                    val requiredRequest =
                        if (arg) {
                            taggedTimber.d("start auth flow | inline answer received")
                            getServerAuthObservable(authTryId, userId)
                        } else {
                            earlySessionCheck(authTryId, userId)
                        }
                    // While a login request runs, the flag makes later ticks drop at the filter
                    // instead of queueing behind concatMap.
                    requiredRequest
                        .doOnSubscribe { isTriggeredRequestRunning.set(true) }
                        .doOnTerminate { isTriggeredRequestRunning.set(false) }
                }.take(1L)
        }
    }

    /**
     * Only successes pass, so a failed early check emits nothing and the merge keeps waiting for
     * the inline answer or the next tick.
     */
    private fun earlySessionCheck(authTryId: String, userId: Long): Observable<Result<SessionTokens>> {
        return sessionInteractor.loginByInline(authTryId, userId)
            .doOnNext {
                taggedTimber.d("start auth flow | early session check: ${(it as? Result.Error)?.error?.status ?: "obtained"}")
            }.filter { it is Result.Success }
    }

    private fun reportRunFailure(throwable: Throwable?) {
        // Skips runs that never captured an account id, and errors that isNetworkIssue classifies
        // as network problems.
        if (runUserId == 0L) return
        if (throwable?.isNetworkIssue() == true) return
        SentryHelper.captureIssue(
            "auth_run_failed",
            "Backend auth run failed, the session stays without a token",
            mapOf(
                "error_class" to (throwable?.javaClass?.simpleName ?: "none"),
                "is_visible" to isAuthVisible.toString()
            ),
            throwable
        )
    }

    /**
     * An empty message falls back to common_error_unexpected; only visible runs get a toast, but
     * the delegate's onAuthFinished is called in both cases.
     */
    private fun onError(error: String = "") {
        onAuthFlowFinished()
        setAuthProcessing(false)
        if (isAuthVisible) {
            delegate?.showToast(if (error.isEmpty()) resourceManager.getString(R.string.common_error_unexpected) else error)
        }
        delegate?.onAuthFinished()
    }

    /**
     * Hidden runs get the stream unchanged. For visible runs, the dialog appears on subscribe and
     * doFinally hides it on completion, error or disposal.
     */
    private fun <T : Any> Observable<T>.withLoadingDialog(): Observable<T> {
        return if (isAuthVisible) {
            this
                .doOnSubscribe {
                    // Cancelling the dialog disposes the chain and closes the run as onError does,
                    // but without a toast.
                    delegate?.showLoadingDialog {
                        it.dispose()
                        onAuthFlowFinished()
                        setAuthProcessing(false)
                        delegate?.onAuthFinished()
                    }
                }
                .doFinally {
                    delegate?.hideLoadingDialog()
                }
        } else {
            this
        }
    }
}
