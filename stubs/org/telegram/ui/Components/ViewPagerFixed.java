// Stand-in for the messenger core's ViewPagerFixed: pages from an adapter, one shown at a time, with an optional TabsView strip of titles (a horizontal list; in edit mode its tabs are dragged to reorder and tapped to delete) (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.ui.ActionBar.Theme;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerFixed extends FrameLayout {

    /** Makes and binds the pages. */
    public abstract static class Adapter {
        public abstract int getItemCount();

        public View createView(int viewType) {
            return null;
        }

        public void bindView(View view, int position, int viewType) {
        }

        public int getItemViewType(int position) {
            return 0;
        }

        public int getItemId(int position) {
            return position;
        }

        public CharSequence getItemTitle(int position) {
            return "";
        }

        public int getItemIcon(int position) {
            return 0;
        }
    }

    protected Adapter adapter;
    protected TabsView tabsView;
    protected int currentPosition;
    private final SparseArray<View> viewsByType = new SparseArray<>();
    private View currentView;
    private boolean swipeDisabled;
    private TabsView.TabsViewDelegate tabsViewDelegate;

    public ViewPagerFixed(Context context) {
        this(context, null);
    }

    public ViewPagerFixed(Context context, Theme.ResourcesProvider resourcesProvider) {
        // The resources provider is ignored in this stub, while the real pager keeps it for
        // theming its pages and tabs.
        super(context);
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        viewsByType.clear();
        removeAllViews();
        currentView = null;
        currentPosition = Math.max(0, Math.min(currentPosition, adapter.getItemCount() - 1));
        if (tabsView != null) {
            fillTabs();
        }
        showPosition(currentPosition, -1);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    private View viewFor(int position) {
        int viewType = adapter.getItemViewType(position);
        View view = viewsByType.get(viewType);
        if (view == null) {
            view = adapter.createView(viewType);
            viewsByType.put(viewType, view);
        }
        return view;
    }

    private void showPosition(int position, int oldPosition) {
        if (adapter == null || position < 0 || position >= adapter.getItemCount()) {
            return;
        }
        View oldView = currentView;
        View view = viewFor(position);
        if (view != null && view != oldView) {
            if (oldView != null) {
                removeView(oldView);
            }
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        currentView = view;
        currentPosition = position;
        if (view != null) {
            adapter.bindView(view, position, adapter.getItemViewType(position));
        }
        if (oldPosition >= 0 && oldPosition != position) {
            onItemSelected(view, oldView, oldPosition, position);
        }
        if (tabsView != null) {
            tabsView.selectTab(position);
        }
        onTabAnimationUpdate(false);
    }

    /** Shows the page at a position. */
    public void setPosition(int position) {
        showPosition(position, -1);
    }

    public boolean scrollToPosition(int position) {
        final boolean moved = position != currentPosition;
        showPosition(position, currentPosition);
        return moved;
    }

    // Pages change without a swipe animation here, so the animated position is the current one.
    public float getPositionAnimated() {
        return currentPosition;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public View getCurrentView() {
        return currentView;
    }

    /**
     * In this stub the second slot is always null and only the shown page is returned, while the
     * real pager fills it with the neighbouring page during a swipe.
     */
    public View[] getViewPages() {
        return new View[]{currentView, null};
    }

    public void updateCurrent() {
        if (adapter != null && currentView != null) {
            adapter.bindView(currentView, currentPosition, adapter.getItemViewType(currentPosition));
        }
    }

    /**
     * The animated flag is ignored: this stub resets the adapter, which drops the cached page
     * views and makes them again, while the real pager can animate the change.
     */
    public void rebuild(boolean animated) {
        if (adapter != null) {
            setAdapter(adapter);
        }
    }

    /**
     * This stub has no swipe gesture, so the flag is only stored and changes nothing, while the
     * real pager blocks swiping between pages while it is set.
     */
    public void setSwipeDisabled(boolean disabled) {
        swipeDisabled = disabled;
    }

    public boolean isSwipeDisabled() {
        return swipeDisabled;
    }

    protected void onItemSelected(View currentPage, View oldPage, int position, int oldPosition) {
    }

    public void onTabAnimationUpdate(boolean manual) {
    }

    public void setTabsViewDelegate(TabsView.TabsViewDelegate delegate) {
        tabsViewDelegate = delegate;
        if (tabsView != null) {
            tabsView.setDelegate(delegate);
        }
    }

    /** Makes the strip of tabs that switches this pager's pages. */
    public TabsView createTabsView(boolean hasStableIds, int selectorType) {
        // hasStableIds and selectorType are ignored by this stub's TabsView, and it gets a null
        // resources provider, so its colours come from the global theme.
        tabsView = new TabsView(getContext(), hasStableIds, selectorType, null);
        tabsView.pager = this;
        if (tabsViewDelegate != null) {
            tabsView.setDelegate(tabsViewDelegate);
        }
        if (adapter != null) {
            fillTabs();
        }
        return tabsView;
    }

    public TabsView getTabsView() {
        return tabsView;
    }

    /** The tab that offers no delete in edit mode. */
    public void setTabIdNotDelete(int id) {
        if (tabsView != null) {
            tabsView.tabIdNotDelete = id;
        }
    }

    /**
     * The animated flag is ignored; the tabs are rebuilt at once, while the real strip can animate
     * tabs being added, removed or moved.
     */
    public void fillTabs(boolean animated) {
        if (tabsView != null && adapter != null) {
            fillTabs();
        }
    }

    private void fillTabs() {
        tabsView.removeTabs();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            tabsView.addTab(adapter.getItemId(i), adapter.getItemTitle(i));
        }
        tabsView.finishAddingTabs();
        tabsView.selectTab(currentPosition);
    }

    /** A horizontal row of tab titles with a line under the selected one. */
    public static class TabsView extends FrameLayout {

        public enum TabType {
            TITLE,
            TITLE_WITH_ICON_END,
            ICON
        }

        /** Tab events. */
        public static class TabsViewDelegate {
            public void onPageSelected(int page, boolean forward) {
            }

            public void onPageScrolled(float progress) {
            }

            public void onSamePageSelected() {
            }

            public boolean canPerformActions() {
                return true;
            }

            public void onDeletePressed(int id) {
            }

            public int getTabCounter(int tabId) {
                return 0;
            }

            /** Edit mode ended after tabs were dragged: their ids in the new order. */
            public void onForkTabsReordered(List<Integer> newOrder) {
            }
        }

        public interface OnTabLongClick {
            boolean run(int position, View view);
        }

        /** One tab: its title. */
        public static class TabView extends TextView {
            private static int lastViewType;
            public final int id;
            final int viewType = ++lastViewType;

            public TabView(Context context, int id) {
                super(context);
                this.id = id;
            }
        }

        ViewPagerFixed pager;
        private final RecyclerListView tabsContainer;
        int tabIdNotDelete = -1;
        private boolean reordered;
        private final ArrayList<TabView> tabs = new ArrayList<>();
        private final GradientDrawable selectorDrawable = new GradientDrawable();
        private TabsViewDelegate delegate;
        private OnTabLongClick onTabLongClick;
        private int selectedPosition;
        private int lineKey = Theme.key_profile_tabSelectedLine;
        private int activeTextKey = Theme.key_profile_tabSelectedText;
        private int textKey = Theme.key_profile_tabText;
        private int selectorKey = Theme.key_profile_tabSelector;
        private boolean isEditing;

        public TabsView(Context context, boolean hasStableIds, int selectorType, Theme.ResourcesProvider resourcesProvider) {
            super(context);
            tabsContainer = new RecyclerListView(context, resourcesProvider);
            tabsContainer.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            // Each tab is its own view type, so a tab's view is never bound to another position.
            tabsContainer.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                @Override
                public int getItemCount() {
                    return tabs.size();
                }

                @Override
                public int getItemViewType(int position) {
                    return tabs.get(position).viewType;
                }

                @Override
                public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    for (TabView tab : tabs) {
                        if (tab.viewType == viewType) {
                            tab.setLayoutParams(new RecyclerView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
                            return new RecyclerView.ViewHolder(tab) {
                            };
                        }
                    }
                    throw new IllegalStateException("no tab " + viewType);
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                }
            });
            new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
                @Override
                public boolean isLongPressDragEnabled() {
                    return isEditing;
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                    tabs.add(to.getAdapterPosition(), tabs.remove(from.getAdapterPosition()));
                    tabsContainer.getAdapter().notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
                    reordered = true;
                    return true;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                }
            }).attachToRecyclerView(tabsContainer);
            addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            setWillNotDraw(false);
        }

        public void setDelegate(TabsViewDelegate delegate) {
            this.delegate = delegate;
        }

        public void setOnTabLongClick(OnTabLongClick listener) {
            onTabLongClick = listener;
        }

        public void setIsEditing(boolean value) {
            if (isEditing && !value && reordered && delegate != null) {
                ArrayList<Integer> order = new ArrayList<>();
                for (TabView tab : tabs) {
                    order.add(tab.id);
                }
                delegate.onForkTabsReordered(order);
            }
            reordered = false;
            isEditing = value;
        }

        public boolean isEditing() {
            return isEditing;
        }

        public void setColors(int lineKey, int activeTextKey, int textKey, int selectorKey, int backgroundKey) {
            this.lineKey = lineKey;
            this.activeTextKey = activeTextKey;
            this.textKey = textKey;
            this.selectorKey = selectorKey;
            setBackgroundColor(Theme.getColor(backgroundKey));
            updateTabColors();
        }

        public void removeTabs() {
            tabs.clear();
            tabsContainer.getAdapter().notifyDataSetChanged();
        }

        public void addTab(int id, CharSequence text) {
            TabView tab = new TabView(getContext(), id);
            tab.setText(text);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            tab.setPadding(padding, 0, padding, 0);
            tab.setBackground(Theme.createSelectorDrawable(Theme.getColor(selectorKey), 2));
            tab.setOnClickListener(v -> {
                if (delegate != null && !delegate.canPerformActions()) {
                    return;
                }
                int position = tabs.indexOf(tab);
                if (isEditing) {
                    if (id != tabIdNotDelete && delegate != null) {
                        delegate.onDeletePressed(id);
                    }
                    return;
                }
                if (position == selectedPosition) {
                    if (delegate != null) {
                        delegate.onSamePageSelected();
                    }
                    return;
                }
                boolean forward = position > selectedPosition;
                if (pager != null) {
                    pager.scrollToPosition(position);
                } else {
                    selectTab(position);
                }
                if (delegate != null) {
                    delegate.onPageSelected(id, forward);
                }
            });
            tab.setOnLongClickListener(v -> !isEditing && onTabLongClick != null && onTabLongClick.run(tabs.indexOf(tab), v));
            tabs.add(tab);
        }

        public void finishAddingTabs() {
            tabsContainer.getAdapter().notifyDataSetChanged();
            updateTabColors();
        }

        public int getTabsCount() {
            return tabs.size();
        }

        void selectTab(int position) {
            selectedPosition = position;
            updateTabColors();
            invalidate();
        }

        /**
         * progress is ignored: this stub jumps straight to the tab, while the real strip moves its
         * line part way toward that tab by this fraction.
         */
        public void selectTabWithId(int id, float progress) {
            for (int i = 0; i < tabs.size(); i++) {
                if (tabs.get(i).id == id) {
                    selectTab(i);
                    return;
                }
            }
        }

        /**
         * The id is ignored here; only position picks the page.
         */
        public void scrollToTab(int id, int position) {
            if (pager != null) {
                pager.scrollToPosition(position);
            } else {
                selectTab(position);
            }
        }

        public int getCurrentPosition() {
            return selectedPosition;
        }

        public int getCurrentTabId() {
            return selectedPosition >= 0 && selectedPosition < tabs.size() ? tabs.get(selectedPosition).id : -1;
        }

        /**
         * Always false in this stub, because the line jumps to the selected tab at once, while the
         * real strip animates it between tabs.
         */
        public boolean isAnimatingIndicator() {
            return false;
        }

        public RecyclerListView getTabsContainer() {
            return tabsContainer;
        }

        private void updateTabColors() {
            for (int i = 0; i < tabs.size(); i++) {
                tabs.get(i).setTextColor(Theme.getColor(i == selectedPosition ? activeTextKey : textKey));
            }
            selectorDrawable.setColor(Theme.getColor(lineKey));
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            if (selectedPosition >= 0 && selectedPosition < tabs.size()) {
                TabView tab = tabs.get(selectedPosition);
                float height = 3 * getResources().getDisplayMetrics().density;
                float left = tab.getLeft();
                selectorDrawable.setBounds((int) left, (int) (getHeight() - height), (int) left + tab.getWidth(), getHeight());
                selectorDrawable.draw(canvas);
            }
        }

        // The line under the selected tab.
        public Drawable getSelectorDrawable() {
            return selectorDrawable;
        }
    }
}
