package com.dalsaLix.feature.profile

import com.dalsaLix.ui.base.mvp.base.BaseView

/**
 * The profile screen's fork part that ProfilePresenter drives.
 */
interface ProfileView : BaseView
