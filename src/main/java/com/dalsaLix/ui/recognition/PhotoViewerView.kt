package com.dalsaLix.ui.recognition

import com.dalsaLix.ui.base.mvp.base.BaseView

/**
 * The photo viewer's fork part that PhotoViewerPresenter drives.
 */
interface PhotoViewerView : BaseView
