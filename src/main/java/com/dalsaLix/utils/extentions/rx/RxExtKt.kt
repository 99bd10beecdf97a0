package com.dalsaLix.utils.extentions.rx

import com.dalsaLix.ui.base.mvp.base.BaseView

import io.reactivex.Observable

import org.telegram.messenger.AndroidUtilities
import org.telegram.ui.LaunchActivity

fun <T : Any> Observable<T>.withLoadingDialog(
    viewState: BaseView,
    canCancel: Boolean = true,
) = doOnSubscribe { disposable ->
    viewState.showLoadingDialog(true, canCancel, disposable)
}.doFinally {
    // Runs on complete, error or dispose, so the dialog is hidden in every case.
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

fun <T : Any> Observable<T>.withDeferredLoadingDialog(
    launchActivity: LaunchActivity,
    canCancel: Boolean = true,
) = run {
    var runnable: Runnable? = null

    doOnSubscribe { disposable ->
        runnable = Runnable { launchActivity.showLoadingDialog(canCancel) { disposable.dispose() } }
        // Shows the dialog only if the stream is still running after 1000 ms.
        AndroidUtilities.runOnUIThread(runnable, 1000)
    }.doFinally {
        // Cancels a pending show so quick streams never flash the dialog; hiding runs either way.
        runnable?.let(AndroidUtilities::cancelRunOnUIThread)
        launchActivity.hideLoadingDialog()
    }
}
