package com.dalsaLix.ui.base.mvp.base

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import io.reactivex.disposables.Disposable
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

/**
 * Commands every screen, sheet and view of the app answers. The error helpers turn a
 * [Result.Error] into its message and hand it to [showToast] or [showErrorBulletin].
 */
interface BaseView : MvpView {

    @OneExecution
    fun showToast(text: String)

    @OneExecution
    fun showErrorBulletin(message: String)

    @OneExecution
    fun showLoadingDialog(show: Boolean, cancellable: Boolean = false, disposable: Disposable? = null)

    @OneExecution
    fun finishScreen() = Unit

    @OneExecution
    fun showInfoBulletin(message: String) = Unit

    fun showErrorBulletin(error: Result.Error<*>?, resourceManager: ResourceManager?) {
        if (error != null && resourceManager != null) showErrorBulletin(error.error.getMessage(resourceManager))
    }

    fun <T> showErrorToast(result: Result.Error<T>, resourceManager: ResourceManager) {
        showToast(result.error.getMessage(resourceManager))
    }
}
