// Stand-in for the messenger core's ItemOptions: a popup menu of rows (icon, text, action) shown next to a view, with optional sub pages (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;

/**
 * Builds rows into an ActionBarPopupWindowLayout and shows them through
 * ActionBarPopupWindow.showAsDropDown under scrimView, offset by translate and placed by gravity.
 * Sub pages share the parent's window, so show and dismiss on them go to the parent. Unlike the
 * core class, no dimmed scrim is drawn over the container, and show does nothing without a
 * scrimView.
 */
public class ItemOptions {

    public static ItemOptions makeOptions(BaseFragment fragment, View scrimView) {
        return new ItemOptions(fragment.getFragmentView() instanceof ViewGroup ? (ViewGroup) fragment.getFragmentView() : null,
                fragment.getResourceProvider(), scrimView);
    }

    /**
     * swipeback is ignored here, and sub pages come only from makeSwipeback.
     */
    public static ItemOptions makeOptions(BaseFragment fragment, View scrimView, boolean swipeback) {
        return makeOptions(fragment, scrimView);
    }

    public static ItemOptions makeOptions(ViewGroup container, View scrimView) {
        return new ItemOptions(container, null, scrimView);
    }

    public static ItemOptions makeOptions(ViewGroup container, View scrimView, boolean swipeback) {
        return new ItemOptions(container, null, scrimView);
    }

    public static ItemOptions makeOptions(ViewGroup container, Theme.ResourcesProvider resourcesProvider, View scrimView) {
        return new ItemOptions(container, resourcesProvider, scrimView);
    }

    public static ItemOptions makeOptions(ViewGroup container, Theme.ResourcesProvider resourcesProvider, View scrimView, boolean swipeback) {
        return new ItemOptions(container, resourcesProvider, scrimView);
    }

    public static ItemOptions makeOptions(ViewGroup container, Theme.ResourcesProvider resourcesProvider, View scrimView, boolean swipeback, boolean shownFromBottom) {
        return new ItemOptions(container, resourcesProvider, scrimView);
    }

    private final ViewGroup container;
    private final Theme.ResourcesProvider resourcesProvider;
    private final View scrimView;
    private final Context context;
    private final ActionBarPopupWindow.ActionBarPopupWindowLayout layout;
    private ItemOptions parentOptions;
    private ActionBarPopupWindow window;
    private Runnable onDismiss;
    private boolean dismissWithButtons = true;
    private int gravity = Gravity.RIGHT;
    private float translateX;
    private float translateY;
    /**
     * maxHeight is stored but never applied to the window in this stub.
     */
    private int maxHeight;
    private int swipebackIndex = -1;

    private ItemOptions(ViewGroup container, Theme.ResourcesProvider resourcesProvider, View scrimView) {
        this.container = container;
        this.resourcesProvider = resourcesProvider;
        this.scrimView = scrimView;
        this.context = scrimView != null ? scrimView.getContext() : container.getContext();
        layout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(context, 0, resourcesProvider, 1);
    }

    private ItemOptions(ItemOptions parent) {
        this.container = parent.container;
        this.resourcesProvider = parent.resourcesProvider;
        this.scrimView = parent.scrimView;
        this.context = parent.context;
        this.parentOptions = parent;
        layout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(context, 0, resourcesProvider, 0);
    }

    public ItemOptions add(int iconResId, CharSequence text, Runnable onClickListener) {
        return add(iconResId, text, false, onClickListener);
    }

    public ItemOptions add(int iconResId, CharSequence text, boolean isRed, Runnable onClickListener) {
        ActionBarMenuSubItem item = ActionBarMenuItem.addItem(layout, iconResId, text, false, resourcesProvider);
        if (isRed) {
            int red = Theme.getColor(Theme.key_text_RedRegular, resourcesProvider);
            item.setColors(red, red);
        }
        item.setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.run();
            }
            if (dismissWithButtons) {
                dismiss();
            }
        });
        return this;
    }

    public ItemOptions addIf(boolean condition, int iconResId, CharSequence text, Runnable onClickListener) {
        return condition ? add(iconResId, text, onClickListener) : this;
    }

    public ItemOptions addIf(boolean condition, int iconResId, CharSequence text, boolean isRed, Runnable onClickListener) {
        return condition ? add(iconResId, text, isRed, onClickListener) : this;
    }

    /** A checkable row; the caller sets its text, icon and click. */
    public ActionBarMenuSubItem addChecked() {
        ActionBarMenuSubItem item = new ActionBarMenuSubItem(context, true, false, false, resourcesProvider);
        item.setMinimumWidth(dp(196));
        layout.addView(item);
        return item;
    }

    public ItemOptions addGap() {
        View gap = new View(context);
        gap.setBackgroundColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuSeparator, resourcesProvider));
        layout.addView(gap, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 8));
        return this;
    }

    public ItemOptions addText(CharSequence text, int textSizeDp, int maxWidth) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
        textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        textView.setPadding(dp(13), dp(8), dp(13), dp(8));
        textView.setMaxWidth(maxWidth);
        textView.setText(text);
        layout.addView(textView);
        return this;
    }

    public ItemOptions addText(CharSequence text, int textSizeDp) {
        return addText(text, textSizeDp, dp(200));
    }

    public ItemOptions addView(View view) {
        layout.addView(view);
        return this;
    }

    /** A second page of rows, opened with openSwipeback. */
    public ItemOptions makeSwipeback() {
        ItemOptions swipeback = new ItemOptions(this);
        swipeback.swipebackIndex = layout.addViewToSwipeBack(swipeback.layout);
        return swipeback;
    }

    public void openSwipeback(ItemOptions swipeback) {
        if (layout.swipeBack != null) {
            layout.swipeBack.openForeground(swipeback.swipebackIndex);
        }
    }

    public void closeSwipeback() {
        ActionBarPopupWindow.ActionBarPopupWindowLayout root = parentOptions != null ? parentOptions.layout : layout;
        if (root.swipeBack != null) {
            root.swipeBack.closeForeground();
        }
    }

    /**
     * This setter and the others below that only return this, such as setDimAlpha, setDrawScrim
     * and forceBottom, change nothing in this stub.
     */
    public ItemOptions setSwipebackGravity(boolean left, boolean bottom) {
        return this;
    }

    public ItemOptions setScaleOut(boolean scaleOut) {
        return this;
    }

    public ItemOptions setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        return this;
    }

    public ItemOptions setMinWidth(int minWidth) {
        layout.setMinimumWidth(dp(minWidth));
        return this;
    }

    public ItemOptions setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ItemOptions translate(float x, float y) {
        translateX += x;
        translateY += y;
        return this;
    }

    public ItemOptions setDimAlpha(int dimAlpha) {
        return this;
    }

    public ItemOptions setDrawScrim(boolean drawScrim) {
        return this;
    }

    public ItemOptions setOnTopOfScrim() {
        return this;
    }

    public ItemOptions setScrimViewBackground(Drawable drawable) {
        return this;
    }

    public ItemOptions forceBottom(boolean value) {
        return this;
    }

    public ItemOptions setLongPressSelectionEnabled(boolean enabled) {
        return this;
    }

    public ItemOptions setDismissWithButtons(boolean value) {
        dismissWithButtons = value;
        return this;
    }

    public ItemOptions setOnDismiss(Runnable onDismiss) {
        this.onDismiss = onDismiss;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public int getItemsCount() {
        return layout.getItemsCount();
    }

    /** Shows the menu beside the view it was made for. */
    public ItemOptions show() {
        if (parentOptions != null) {
            return parentOptions.show();
        }
        // A second call while the window is shown does nothing. If showing throws, window is
        // cleared so a later call can try again.
        if (window != null || scrimView == null) {
            return this;
        }
        window = new ActionBarPopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setOnDismissListener(() -> {
            window = null;
            if (onDismiss != null) {
                onDismiss.run();
            }
        });
        try {
            window.showAsDropDown(scrimView, (int) translateX, (int) translateY, gravity);
        } catch (Exception e) {
            window = null;
        }
        return this;
    }

    public boolean isShown() {
        return window != null && window.isShowing();
    }

    public void dismiss() {
        if (parentOptions != null) {
            parentOptions.dismiss();
            return;
        }
        if (window != null) {
            window.dismiss();
        }
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
