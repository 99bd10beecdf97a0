// Stand-in for the messenger core's PopupSwipeBackLayout: a popup menu's pages; the first is the main page, openForeground shows another (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.ui.ActionBar.Theme;

public class PopupSwipeBackLayout extends FrameLayout {

    private int currentForeground = -1;

    public PopupSwipeBackLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        updatePages();
    }

    private void updatePages() {
        for (int i = 0; i < getChildCount(); i++) {
            boolean shown = currentForeground < 0 ? i == 0 : i == currentForeground;
            getChildAt(i).setVisibility(shown ? VISIBLE : GONE);
        }
    }

    /**
     * Pages switch at once by visibility here; the core's layout slides the page in and lets a
     * swipe close it.
     */
    public void openForeground(int viewIndex) {
        if (viewIndex <= 0 || viewIndex >= getChildCount()) {
            return;
        }
        currentForeground = viewIndex;
        updatePages();
    }

    public void closeForeground() {
        currentForeground = -1;
        updatePages();
    }

    public boolean isForegroundOpen() {
        return currentForeground > 0;
    }
}
