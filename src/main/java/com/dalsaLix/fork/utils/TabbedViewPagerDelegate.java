/*
 * A pager supplies its page list through this contract, gets page switches reported by page and by
 * index, and can optionally bind a page.
 */
package com.dalsaLix.fork.utils;

import java.util.List;

public interface TabbedViewPagerDelegate<T extends AbstractTabbedViewPage> {

    List<T> getPages();
    void onPageChanged(T prevPage, T currentPage, int prevIndex, int currentIndex);
    default void bind(T page, int index) {}
}
