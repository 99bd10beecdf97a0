/*
 * Adapts a TabbedFragmentPage into a NavigationTab; construction throws unless the page's fragment
 * is an MvpFragment.
 */
package com.dalsaLix.model.mini_apps

import com.dalsaLix.fork.utils.TabbedFragmentPage
import com.dalsaLix.model.common.NavigationTab
import com.dalsaLix.ui.base.mvp.MvpFragment

class MiniAppsNavigationTab(override val id: Int, val page: TabbedFragmentPage) :
    NavigationTab(id, page.fragment as MvpFragment)
