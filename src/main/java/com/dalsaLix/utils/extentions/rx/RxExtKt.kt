/*
 * Adds RxJava operators that tie a loading dialog to a stream and subscribe helpers that send
 * errors to Timber. The dialog helpers show the dialog on subscribe and hide it in doFinally,
 * which runs on completion, error or dispose; cancelling the dialog disposes the subscription. The
 * subscribe helpers use logError as the error consumer, so errors are logged and, where given,
 * passed to a callback or shown by the screen instead of reaching the global error handler.
 */
package com.dalsaLix.utils.extentions.rx

import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.ui.base.mvp.base.BaseView

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable

import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.R
import org.telegram.ui.LaunchActivity
import timber.log.Timber

/**
 * Hands the subscription's disposable to the view so a cancelable dialog can dispose it; canCancel
 * is passed again on hide.
 */
fun <T : Any> Observable<T>.withLoadingDialog(
    viewState: BaseView,
    canCancel: Boolean = true,
) = doOnSubscribe { disposable ->
    viewState.showLoadingDialog(true, canCancel, disposable)
}.doFinally {
    viewState.showLoadingDialog(false, canCancel)
}

fun <T : Any> Observable<T>.withLoadingDialog(
    launchActivity: LaunchActivity,
    canCancel: Boolean = true,
) = doOnSubscribe { disposable ->
    launchActivity.showLoadingDialog(canCancel) { disposable.dispose() }
}.doFinally {
    launchActivity.hideLoadingDialog()
}

/**
 * Shows the dialog only if the stream is still running after one second, so requests that finish
 * sooner never show it.
 */
fun <T : Any> Observable<T>.withDeferredLoadingDialog(
    launchActivity: LaunchActivity,
    canCancel: Boolean = true,
) = run {
    // Shared by both callbacks so doFinally can cancel the pending show.
    var runnable: Runnable? = null

    doOnSubscribe { disposable ->
        runnable = Runnable { launchActivity.showLoadingDialog(canCancel) { disposable.dispose() } }
        AndroidUtilities.runOnUIThread(runnable, 1000)
    }.doFinally {
        // Removes the delayed show if it has not run yet; hide is still called in case the dialog
        // already appeared.
        runnable?.let(AndroidUtilities::cancelRunOnUIThread)
        launchActivity.hideLoadingDialog()
    }
}

/** Subscribes on the io scheduler and observes on the main thread. */
fun <T : Any> Observable<T>.scheduleIO(schedulersProvider: SchedulersProvider): Observable<T> =
    subscribeOn(schedulersProvider.io()).observeOn(schedulersProvider.ui())

/**
 * Shared error sink; Timber.e records the throwable with its stack trace.
 */
private fun logError(throwable: Throwable) = Timber.e(throwable)

/** Subscribes with onNext; an error is logged instead of crashing the app. */
fun <T : Any> Observable<T>.subscribeWithErrorHandle(onNext: (T) -> Unit): Disposable =
    subscribe(onNext, ::logError)

/** Subscribes with onNext and onError; the error is also logged. */
fun <T : Any> Observable<T>.subscribeWithErrorHandle(onNext: (T) -> Unit, onError: (Throwable) -> Unit): Disposable =
    subscribe(onNext) {
        // Logging runs before the caller's handler, so the error is recorded even if the handler
        // throws.
        logError(it)
        onError(it)
    }

/** Subscribes with onNext; an error is logged and shown by the screen, after onError runs. */
fun <T : Any> Observable<T>.subscribeWithErrorHandle(
    viewState: BaseView,
    onError: ((Throwable) -> Unit)? = null,
    onNext: (T) -> Unit,
): Disposable = subscribe(onNext) {
    logError(it)
    onError?.invoke(it)
    // Falls back to the generic ErrorOccurred string when the throwable has no localized message.
    viewState.showToast(it.localizedMessage ?: telegramString(R.string.ErrorOccurred))
}

/**
 * The Single and Completable overloads mirror the Observable ones, with onSuccess or onComplete in
 * place of onNext.
 */
fun <T : Any> Single<T>.subscribeWithErrorHandle(onSuccess: (T) -> Unit): Disposable =
    subscribe(onSuccess, ::logError)

fun <T : Any> Single<T>.subscribeWithErrorHandle(onSuccess: (T) -> Unit, onError: (Throwable) -> Unit): Disposable =
    subscribe(onSuccess) {
        logError(it)
        onError(it)
    }

fun Completable.subscribeWithErrorHandle(onComplete: () -> Unit): Disposable =
    subscribe(onComplete, ::logError)

fun Completable.subscribeWithErrorHandle(onComplete: () -> Unit, onError: (Throwable) -> Unit): Disposable =
    subscribe(onComplete) {
        logError(it)
        onError(it)
    }
