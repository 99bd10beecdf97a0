// Stand-in for the messenger core's ActionBar: a screen's top bar with a back button, a title and a menu of items (see README).
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.ui.Components.LayoutHelper;

/**
 * A top bar that lays out a title, a back button created on first use and a menu. Back clicks go
 * to the set back action or, failing that, to id -1 of the click listener, and item colours come
 * from the theme or the resources provider.
 */
public class ActionBar extends FrameLayout {

    /** Menu item clicks; id -1 is the back button. */
    public static class ActionBarMenuOnItemClick {
        public void onItemClick(int id) {
        }

        public boolean canOpenMenu() {
            return true;
        }
    }

    public ActionBarMenuOnItemClick actionBarMenuOnItemClick;
    public BaseFragment parentFragment;
    public boolean occupyStatusBar;
    public boolean castShadows = true;
    private final Theme.ResourcesProvider resourcesProvider;
    private ImageView backButtonImageView;
    private final TextView titleTextView;
    private ActionBarMenu menu;
    private boolean addToContainer = true;
    private boolean allowOverlayTitle;
    private boolean forceSkipTouches;
    private int itemsColor;
    private int itemsBackgroundColor;
    private Runnable onBackClickAction;
    private Runnable onOptionsClickAction;
    private View adaptiveBackgroundView;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;
        titleTextView = new TextView(context);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        titleTextView.setSingleLine(true);
        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
        titleTextView.setTextColor(Theme.getColor(Theme.key_actionBarDefaultTitle, resourcesProvider));
        addView(titleTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 72, 0, 56, 0));
        itemsColor = Theme.getColor(Theme.key_actionBarDefaultIcon, resourcesProvider);
    }

    /**
     * Always 56dp here, while the messenger's bar uses a taller height on tablets and a lower one
     * in landscape.
     */
    public static int getCurrentActionBarHeight() {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 56, android.content.res.Resources.getSystem().getDisplayMetrics());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The status bar height is never added here, even when occupyStatusBar is set, unlike the
        // messenger's bar, which grows by it.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(getCurrentActionBarHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !forceSkipTouches && (super.onTouchEvent(event) || true);
    }

    /** Shows or hides the back button. */
    public void setDrawBackButton(boolean value) {
        if (value) {
            ensureBackButton().setVisibility(VISIBLE);
        } else if (backButtonImageView != null) {
            backButtonImageView.setVisibility(GONE);
        }
    }

    private ImageView ensureBackButton() {
        if (backButtonImageView == null) {
            backButtonImageView = new ImageView(getContext());
            backButtonImageView.setScaleType(ImageView.ScaleType.CENTER);
            backButtonImageView.setBackground(Theme.createSelectorDrawable(itemsBackgroundColor != 0 ? itemsBackgroundColor : Theme.getColor(Theme.key_actionBarDefaultSelector, resourcesProvider)));
            backButtonImageView.setColorFilter(new PorterDuffColorFilter(itemsColor, PorterDuff.Mode.SRC_IN));
            backButtonImageView.setContentDescription("Back");
            backButtonImageView.setOnClickListener(v -> {
                if (onBackClickAction != null) {
                    onBackClickAction.run();
                } else if (actionBarMenuOnItemClick != null) {
                    actionBarMenuOnItemClick.onItemClick(-1);
                }
            });
            addView(backButtonImageView, LayoutHelper.createFrame(54, 54, Gravity.LEFT | Gravity.TOP));
        }
        return backButtonImageView;
    }

    public void setBackButtonImage(int resource) {
        ensureBackButton().setImageResource(resource);
    }

    public void setBackButtonDrawable(Drawable drawable) {
        if (drawable instanceof BackDrawable) {
            ((BackDrawable) drawable).setColor(itemsColor);
        }
        ensureBackButton().setImageDrawable(drawable);
    }

    public ImageView getBackButton() {
        return backButtonImageView;
    }

    public void setOnBackClickAction(Runnable action) {
        onBackClickAction = action;
    }

    public void setOnOptionsClickAction(Runnable action) {
        onOptionsClickAction = action;
    }

    public void setTitle(CharSequence value) {
        titleTextView.setText(value);
    }

    public CharSequence getTitle() {
        return titleTextView.getText();
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public void setTitleColor(int color) {
        titleTextView.setTextColor(color);
    }

    public void setAllowOverlayTitle(boolean value) {
        allowOverlayTitle = value;
    }

    public void setCastShadows(boolean value) {
        castShadows = value;
    }

    public boolean getCastShadows() {
        return castShadows;
    }

    public void setAddToContainer(boolean value) {
        addToContainer = value;
    }

    public boolean shouldAddToContainer() {
        return addToContainer;
    }

    public void setForceSkipTouches(boolean value) {
        forceSkipTouches = value;
    }

    public void setOccupyStatusBar(boolean value) {
        occupyStatusBar = value;
    }

    public boolean getOccupyStatusBar() {
        return occupyStatusBar;
    }

    /** The bar paints the colour behind it from this list's background. */
    public void setAdaptiveBackground(View view) {
        adaptiveBackgroundView = view;
    }

    public void setItemsColor(int color, boolean isActionMode) {
        // Action-mode colours are dropped here, while the messenger's bar applies them to its
        // action mode's items.
        if (isActionMode) {
            return;
        }
        itemsColor = color;
        if (backButtonImageView != null) {
            backButtonImageView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        if (menu != null) {
            menu.setIconColor(color);
        }
    }

    public void setItemsBackgroundColor(int color, boolean isActionMode) {
        if (isActionMode) {
            return;
        }
        itemsBackgroundColor = color;
        if (backButtonImageView != null) {
            backButtonImageView.setBackground(Theme.createSelectorDrawable(color));
        }
    }

    public ActionBarMenu createMenu() {
        if (menu == null) {
            menu = new ActionBarMenu(getContext(), this);
            addView(menu, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.RIGHT | Gravity.TOP));
        }
        return menu;
    }

    public ActionBarMenu getMenu() {
        return menu;
    }

    public void setActionBarMenuOnItemClick(ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    public void updateColors() {
        setBackgroundColor(Theme.getColor(Theme.key_actionBarDefault, resourcesProvider));
        setTitleColor(Theme.getColor(Theme.key_actionBarDefaultTitle, resourcesProvider));
        setItemsColor(Theme.getColor(Theme.key_actionBarDefaultIcon, resourcesProvider), false);
    }

    public void setSearchTextColor(int color, boolean placeholder) {
        if (menu != null) {
            menu.setSearchTextColor(color, placeholder);
        }
    }

    /**
     * Empty here, so the search field's cursor colour never changes.
     */
    public void setSearchCursorColor(int color) {
    }

    public Theme.ResourcesProvider getResourcesProvider() {
        return resourcesProvider;
    }

    int getItemsColor() {
        return itemsColor;
    }

    int getItemsBackgroundColor() {
        return itemsBackgroundColor;
    }
}
