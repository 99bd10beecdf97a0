package com.dalsaLix.fork.ui.fragment

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.dalsaLix.fork.recycler.SimpleRecyclerListView
import com.dalsaLix.fork.recycler.item.common.AdapterDelegate
import com.dalsaLix.ui.base.mvp.MvpFragment
import com.dalsaLix.utils.extentions.delegate.resettableLazy
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.ActionBar
import org.telegram.ui.ActionBar.Theme

abstract class BaseAccountSettingsFragment : MvpFragment(), AdapterDelegate {

    /**
     * Both views are built on first access in onCreateView.
     */
    protected val rootView: FrameLayout by resettableLazy { initRootView() }
    val listView: SimpleRecyclerListView by resettableLazy { initListView() }

    protected fun setupActionBar() {
        with(actionBar) {
            setBackButtonImage(R.drawable.ic_ab_back)
            setAllowOverlayTitle(true)
            setTitle(getActionBarTitle())

            setActionBarMenuOnItemClick(object : ActionBar.ActionBarMenuOnItemClick() {
                override fun onItemClick(id: Int) {
                    // Only -1 is handled, by closing the fragment; other ids are ignored.
                    when (id) {
                        -1 -> finishFragment()
                    }
                }
            })
        }
    }

    override fun onCreateView(context: Context): View {
        rootView.apply {
            setupActionBar()
            addView(listView)

            actionBar.setAdaptiveBackground(listView)
        }

        return rootView
    }

    /**
     * Reload and rebuild so changes saved while another fragment was on top appear here.
     */
    override fun onResume() {
        super.onResume()

        readSettings()
        listView.updateItems()
    }

    /**
     * Settings are read before super, so subclasses' lateinit fields are set before any view is
     * built.
     */
    override fun onFragmentCreate(): Boolean {
        readSettings()

        return super.onFragmentCreate()
    }

    override fun shouldDeferResumePreviousFragmentAfterDestroying() = true

    /**
     * Persist edits before another fragment covers this one, since it may read the same settings.
     */
    override fun onFragmentOpenAbove() {
        saveSettings()
    }

    override fun onFragmentDestroy() {
        saveSettings()
        super.onFragmentDestroy()
    }

    abstract fun getActionBarTitle(): String?

    abstract fun readSettings()

    abstract fun saveSettings()

    private fun initRootView(): FrameLayout =
        FrameLayout(context)
            .apply { setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray)) }

    private fun initListView(): SimpleRecyclerListView =
        SimpleRecyclerListView(context, this).apply { setSections() }
}
