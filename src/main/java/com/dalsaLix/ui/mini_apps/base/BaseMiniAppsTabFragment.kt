/*
 * Tab version of the mini-apps fragment that passes its parent fragment on as the navigator and
 * leaves onViewReady empty.
 */
package com.dalsaLix.ui.mini_apps.base

import org.telegram.ui.ActionBar.BaseFragment

abstract class BaseMiniAppsTabFragment(parentFragment: BaseFragment) : BaseMiniAppsFragment(parentFragment) {

    private var isCreated = false

    override fun onViewCreated() {
        super.onViewCreated()
        isCreated = true
    }

    override fun onViewReady() = Unit
}
