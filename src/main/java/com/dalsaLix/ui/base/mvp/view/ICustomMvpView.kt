package com.dalsaLix.ui.base.mvp.view

import moxy.MvpDelegate

/**
 * A plain Android view that hosts presenters through its own Moxy delegate.
 */
interface ICustomMvpView {
    val mMvpDelegate: MvpDelegate<*>
}
