/*
 * Defines the calls a presenter can make on the mini-apps root view. It adds list, tab, search,
 * dialog, support and error operations to those inherited from BaseView and BaseMiniAppsView.
 */
package com.dalsaLix.ui.mini_apps.root

import com.chad.library.adapter.base.entity.node.BaseNode
import com.dalsaLix.model.dialog.AnimatedSpannableDialogModel
import com.dalsaLix.ui.base.mvp.base.BaseView
import com.dalsaLix.ui.mini_apps.base.BaseMiniAppsView

interface MiniAppsRootView : BaseView, BaseMiniAppsView {

    fun onTabSelected(position: Int)
    fun onSetupNavigationRouter()
    fun renderItems(items: List<BaseNode>)
    fun setSearchVisibility(isVisible: Boolean)
    fun showDialogAboutAddingMiniApp(model: AnimatedSpannableDialogModel)
    fun goToSupport(supportLink: String)
    fun showError(message: String)
}
