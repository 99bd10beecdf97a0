/*
 * A TabbedViewPager whose pager adapter is attached only when initAdapter is called, and then only
 * once. All adapter and selection callbacks read pages from delegate, so delegate must be set
 * before initAdapter runs and before any page change. Each position is its own view type, so
 * createView builds a page's view from its index and bindView passes the page and its position to
 * delegate.bind.
 */
package com.dalsaLix.fork.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import org.telegram.ui.Components.ViewPagerFixed

open class LazyTabbedViewPager @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : TabbedViewPager(context, attrs, defStyle) {

    /**
     * Guards initAdapter so repeated calls keep the first adapter.
     */
    private var isAdapterSet: Boolean = false

    fun initAdapter() {
        if (isAdapterSet) {
            return
        }
        pager.setAdapter(object : ViewPagerFixed.Adapter() {
            override fun getItemIcon(i: Int): Int {
                return delegate!!.pages[i].icon
            }

            override fun getItemTitle(i: Int): CharSequence {
                return delegate!!.pages[i].title
            }

            override fun getItemCount(): Int {
                return delegate!!.pages.size
            }

            override fun createView(viewType: Int): View {
                return delegate!!.pages[viewType].getView()
            }

            override fun bindView(view: View, position: Int, viewType: Int) {
                delegate!!.bind(delegate!!.pages[position], position)
            }

            // Using the position as the view type lets createView look up the page from its
            // viewType argument.
            override fun getItemViewType(position: Int): Int {
                return position
            }
        })
        isAdapterSet = true
    }

    /**
     * Overrides pager creation so that each selection change reports both the old page and the new
     * page to delegate.onPageChanged.
     */
    override fun initPager(): ViewPagerFixed {
        return object : ViewPagerFixed(context) {
            override fun onItemSelected(selectedView: View?, oldView: View?, oldPosition: Int, nextPosition: Int) {
                delegate!!.onPageChanged(delegate!!.pages[oldPosition], delegate!!.pages[nextPosition], oldPosition, nextPosition)
            }
        }
    }
}
