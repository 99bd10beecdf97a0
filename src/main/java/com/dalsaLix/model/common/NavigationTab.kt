package com.dalsaLix.model.common

import com.dalsaLix.ui.base.mvp.MvpFragment

/**
 * A tab of a screen with tab pages: its id and the page's fragment.
 */
open class NavigationTab(
    open val id: Int,
    val fragment: MvpFragment
)
