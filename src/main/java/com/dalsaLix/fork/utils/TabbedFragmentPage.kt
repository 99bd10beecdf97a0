/*
 * Presents a fragment as a tabbed page whose view comes from provideViewAction, by default the
 * fragment's fragmentView read on every call.
 */
package com.dalsaLix.fork.utils

import android.view.View
import org.telegram.ui.ActionBar.BaseFragment

data class TabbedFragmentPage(
    override val title: CharSequence,
    override val icon: Int = -1,
    val fragment: BaseFragment,
    private val provideViewAction: () -> View = { fragment.fragmentView }
) : AbstractTabbedViewPage(
    title, icon
) {

    override fun getView(): View = provideViewAction()
}
