package com.dalsaLix.fork.utils;

import java.util.List;

/**
 * Supplies the tab pages and receives page switches. Binding pages is optional.
 */
public interface TabbedViewPagerDelegate {

    List<AbstractTabbedViewPage> getPages();
    void onPageChanged(AbstractTabbedViewPage prevPage, AbstractTabbedViewPage currentPage, int prevIndex, int currentIndex);
    default void bind(AbstractTabbedViewPage page, int index) {}
}
