package com.dalsaLix.fork.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.dalsaLix.fork.utils.AbstractTabbedViewPage
import com.dalsaLix.fork.utils.TabbedViewPagerDelegate
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.ActionBar.ThemeDescription
import org.telegram.ui.Components.LayoutHelper
import org.telegram.ui.Components.ViewPagerFixed

/**
 * Tabs over a pager of the delegate's pages; switching pages is reported to the delegate as
 * (previous page, current page, previous index, current index).
 */
open class TabbedViewPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    var delegate: TabbedViewPagerDelegate<AbstractTabbedViewPage>? = null
        private set

    val pager: ViewPagerFixed by lazy { initPager() }

    /** Empty tabs until [init] builds them; an owner may read their position before that. */
    var tabsView: ViewPagerFixed.TabsView = pager.createTabsView(false, 3)
        private set

    private var tabsResourcesProvider: Theme.ResourcesProvider? = null

    /** The screen may be swiped back only from the first page; elsewhere a swipe turns pages. */
    val isSwipeBackEnabled: Boolean
        get() = pager.currentPosition == 0

    /** Redraws the tabs in the new theme's colours. */
    val themeDescription: ArrayList<ThemeDescription>
        get() = arrayListOf(
            ThemeDescription(tabsView, ThemeDescription.FLAG_BACKGROUND, Theme.key_windowBackgroundWhite)
        )

    init {
        orientation = VERTICAL
    }

    fun setTabsResourcesProvider(resourcesProvider: Theme.ResourcesProvider?) {
        tabsResourcesProvider = resourcesProvider
    }

    /**
     * Builds the tabs and the pager. [tabsHeight] is in dp, 0 for the default height.
     */
    @Suppress("UNCHECKED_CAST")
    @JvmOverloads
    fun init(
        viewPagerDelegate: TabbedViewPagerDelegate<out AbstractTabbedViewPage>,
        tabType: ViewPagerFixed.TabsView.TabType,
        tabsHeight: Int = 0,
        hasStableIds: Boolean = false
    ) {
        delegate = viewPagerDelegate as TabbedViewPagerDelegate<AbstractTabbedViewPage>
        removeAllViews()
        tabsView = pager.createTabsView(hasStableIds, 3)
        tabsView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite, tabsResourcesProvider))
        addView(tabsView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, if (tabsHeight > 0) tabsHeight else DEFAULT_TABS_HEIGHT))
        addView(pager, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f))
        if (this !is LazyTabbedViewPager) {
            pager.setAdapter(object : ViewPagerFixed.Adapter() {
                override fun getItemCount(): Int = viewPagerDelegate.pages.size
                override fun getItemTitle(position: Int): CharSequence = viewPagerDelegate.pages[position].title
                override fun getItemIcon(position: Int): Int = viewPagerDelegate.pages[position].icon
                override fun createView(viewType: Int): View = viewPagerDelegate.pages[viewType].getView()
                override fun bindView(view: View, position: Int, viewType: Int) {
                    delegate!!.bind(delegate!!.pages[position], position)
                }
                override fun getItemViewType(position: Int): Int = position
            })
        }
    }

    open fun initPager(): ViewPagerFixed {
        return object : ViewPagerFixed(context) {
            override fun onItemSelected(selectedView: View?, oldView: View?, oldPosition: Int, nextPosition: Int) {
                delegate?.let { it.onPageChanged(it.pages[oldPosition], it.pages[nextPosition], oldPosition, nextPosition) }
            }
        }
    }

    private companion object {
        const val DEFAULT_TABS_HEIGHT = 44
    }
}
