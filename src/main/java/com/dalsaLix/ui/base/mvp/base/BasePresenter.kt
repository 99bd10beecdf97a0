package com.dalsaLix.ui.base.mvp.base

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import moxy.MvpPresenter

/**
 * Presenter whose subscriptions live as long as it does: each one handed to [autoDispose] is
 * disposed in [onDestroy].
 */
abstract class BasePresenter<V : BaseView> : MvpPresenter<V>() {

    private val disposables = CompositeDisposable()

    fun autoDispose(disposable: Disposable) {
        disposables.add(disposable)
    }

    fun Disposable.autoDispose() = autoDispose(this)

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
