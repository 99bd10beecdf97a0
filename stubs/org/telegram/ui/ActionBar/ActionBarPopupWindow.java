// Stand-in for the messenger core's ActionBarPopupWindow: a PopupWindow holding a vertical menu layout with a swipe-back page (see README).
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.PopupSwipeBackLayout;

public class ActionBarPopupWindow extends PopupWindow {

    public ActionBarPopupWindow(View contentView, int width, int height) {
        super(contentView, width, height);
        setBackgroundDrawable(new ColorDrawable(0));
        setOutsideTouchable(true);
        setFocusable(true);
    }

    /**
     * The animated flag is ignored here and the popup closes at once, whereas the real popup
     * animates its dismissal when the flag is true.
     */
    public void dismiss(boolean animated) {
        dismiss();
    }

    /** The menu's rows in a column; a PopupSwipeBackLayout, when given, holds sub pages. */
    public static class ActionBarPopupWindowLayout extends FrameLayout {

        public PopupSwipeBackLayout swipeBack;
        protected final LinearLayout linearLayout;
        protected final Theme.ResourcesProvider resourcesProvider;
        private boolean fitItems;

        public ActionBarPopupWindowLayout(Context context) {
            this(context, null);
        }

        public ActionBarPopupWindowLayout(Context context, Theme.ResourcesProvider resourcesProvider) {
            this(context, 0, resourcesProvider);
        }

        public ActionBarPopupWindowLayout(Context context, int resId, Theme.ResourcesProvider resourcesProvider) {
            this(context, resId, resourcesProvider, 0);
        }

        /**
         * resId is ignored in this stub, so the background is always a rounded rectangle in the
         * submenu colour, whereas the real layout uses the given resource as its background
         * drawable.
         */
        public ActionBarPopupWindowLayout(Context context, int resId, Theme.ResourcesProvider resourcesProvider, int flags) {
            super(context);
            this.resourcesProvider = resourcesProvider;
            setBackground(Theme.createRoundRectDrawable(dp(context, 6), Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, resourcesProvider)));
            linearLayout = new LinearLayout(context);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            if ((flags & 1) != 0) {
                swipeBack = new PopupSwipeBackLayout(context, resourcesProvider);
                super.addView(swipeBack, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
                swipeBack.addView(linearLayout, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            } else {
                super.addView(linearLayout, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            }
        }

        private static int dp(Context context, float value) {
            return (int) (value * context.getResources().getDisplayMetrics().density);
        }

        public void setFitItems(boolean value) {
            fitItems = value;
        }

        @Override
        public void addView(View child) {
            linearLayout.addView(child);
        }

        @Override
        public void addView(View child, android.view.ViewGroup.LayoutParams params) {
            linearLayout.addView(child, params);
        }

        /** Adds a sub page; returns its index for openForeground. */
        public int addViewToSwipeBack(View view) {
            if (swipeBack == null) {
                return -1;
            }
            swipeBack.addView(view, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            return swipeBack.getChildCount() - 1;
        }

        public int getItemsCount() {
            return linearLayout.getChildCount();
        }

        public View getItemAt(int index) {
            return linearLayout.getChildAt(index);
        }

        public void removeInnerViews() {
            linearLayout.removeAllViews();
        }
    }
}
