package com.dalsaLix.navigation.common.router.base

import android.view.View
import com.dalsaLix.model.common.NavigationTab
import com.dalsaLix.navigation.common.configuration.NavigationConfiguration
import com.dalsaLix.ui.base.mvp.MvpFragment
import org.telegram.ui.ActionBar.BaseFragment

/**
 * Router of tab pages that live inside their hosting screen: each page's fragment is created with
 * the host's navigation layout and account, and its view is built when the pager first asks for
 * it ([isLazy]) or at once.
 */
open class BaseNavigationRouter<T : MvpFragment>(
    private val isLazy: Boolean = false
) : NavigationRouter<T> {

    private val screens = ArrayList<T>()
    private val tabs = ArrayList<NavigationTab>()
    private var parentFragment: BaseFragment? = null

    @Suppress("UNCHECKED_CAST")
    override fun init(configuration: NavigationConfiguration) {
        clean()
        val parent = configuration.fragment.getParentFragment()
        parentFragment = parent
        configuration.tabs.forEach { tab ->
            val fragment = tab.fragment as T
            fragment.setParentLayout(parent.parentLayout)
            fragment.setCurrentAccount(parent.currentAccount)
            fragment.onFragmentCreate()
            if (!isLazy) fragment.createView(parent.context)
            fragment.onResume()
            tabs += tab
            screens += fragment
        }
    }

    /**
     * The view of the page whose tab has [id]; built now if the page has none yet.
     */
    fun getViewByFragmentId(id: Int): View {
        val fragment = tabs.first { it.id == id }.fragment
        return fragment.fragmentView ?: fragment.createView(requireNotNull(parentFragment).context).also {
            // A lazy page's presenters drew on it before it had a view: their whole state is shown on the view now.
            fragment.mvpDelegate.onDetach()
            fragment.mvpDelegate.onDestroyView()
            fragment.mvpDelegate.onAttach()
        }
    }

    override fun getScreenStack(): List<T> = screens

    override fun clean() {
        screens.forEach {
            it.onPause()
            it.onFragmentDestroy()
        }
        screens.clear()
        tabs.clear()
        parentFragment = null
    }
}
