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

    /**
     * Disposed with the presenter, and also with each of [also] (a helper's shared subscriptions).
     */
    fun autoDispose(disposable: Disposable, vararg also: CompositeDisposable) {
        disposables.add(disposable)
        also.forEach { it.add(disposable) }
    }

    @JvmName("autoDisposeReceiver")
    fun Disposable.autoDispose(vararg also: CompositeDisposable) = autoDispose(this, *also)

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }
}
