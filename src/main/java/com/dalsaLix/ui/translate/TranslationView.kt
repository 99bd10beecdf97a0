package com.dalsaLix.ui.translate

import com.dalsaLix.ui.base.mvp.base.BaseView

/**
 * The translation sheet that TranslationPresenter drives (the core's translate alert).
 */
interface TranslationView : BaseView
