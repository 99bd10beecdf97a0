// Stand-in for the messenger core's ActionBarMenuItem: an icon or text item of an ActionBar menu, optionally a search field (see README).
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.telegram.ui.Components.LayoutHelper;

public class ActionBarMenuItem extends FrameLayout {

    /** Search field events of an item made with setIsSearchField. */
    public static class ActionBarMenuItemSearchListener {
        public void onSearchExpand() {
        }

        public boolean canCollapseSearch() {
            return true;
        }

        public void onSearchCollapse() {
        }

        public void onTextChanged(EditText editText) {
        }

        public void onSearchPressed(EditText editText) {
        }
    }

    protected final ActionBarMenu parentMenu;
    protected ImageView iconView;
    protected TextView textView;
    private EditText searchField;
    private ActionBarMenuItemSearchListener listener;
    private boolean isSearchField;
    private int iconColor;
    private ActionBarPopupWindow.ActionBarPopupWindowLayout popupLayout;
    private ActionBarPopupWindow popupWindow;

    public ActionBarMenuItem(Context context, ActionBarMenu menu, int backgroundColor, int iconColor) {
        this(context, menu, backgroundColor, iconColor, false);
    }

    public ActionBarMenuItem(Context context, ActionBarMenu menu, int backgroundColor, int iconColor, boolean text) {
        this(context, menu, backgroundColor, iconColor, text, null);
    }

    /**
     * The resourcesProvider argument is ignored here, so the colours come only from the two ints,
     * whereas the real item reads its theme colours through the provider.
     */
    public ActionBarMenuItem(Context context, ActionBarMenu menu, int backgroundColor, int iconColor, boolean text, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        parentMenu = menu;
        this.iconColor = iconColor;
        if (backgroundColor != 0) {
            setBackground(Theme.createSelectorDrawable(backgroundColor, text ? 5 : 1));
        }
        if (text) {
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textView.setGravity(Gravity.CENTER);
            textView.setPadding(16, 0, 16, 0);
            if (iconColor != 0) {
                textView.setTextColor(iconColor);
            }
            addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));
        } else {
            iconView = new ImageView(context);
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            addView(iconView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            if (iconColor != 0) {
                iconView.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
            }
        }
    }

    public void setIcon(int resId) {
        if (iconView != null) {
            iconView.setImageResource(resId);
        }
    }

    public void setIcon(Drawable drawable) {
        if (iconView != null) {
            iconView.setImageDrawable(drawable);
        }
    }

    public ImageView getIconView() {
        return iconView;
    }

    public void setIconColor(int color) {
        iconColor = color;
        if (iconView != null) {
            iconView.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        }
        if (textView != null) {
            textView.setTextColor(color);
        }
    }

    public void setText(CharSequence text) {
        if (textView != null) {
            textView.setText(text);
        }
    }

    public TextView getTextView() {
        return textView;
    }

    /** Makes the item a search button: a tap opens a field over the bar, back closes it. */
    public ActionBarMenuItem setIsSearchField(boolean value, boolean wrapInScrollView) {
        isSearchField = value;
        if (value && searchField == null) {
            searchField = new EditText(getContext());
            searchField.setSingleLine(true);
            searchField.setVisibility(GONE);
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (listener != null) {
                        listener.onTextChanged(searchField);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        return this;
    }

    public ActionBarMenuItem setIsSearchField(boolean value) {
        return setIsSearchField(value, false);
    }

    public boolean isSearchField() {
        return isSearchField;
    }

    public EditText getSearchField() {
        return searchField;
    }

    public void setSearchFieldHint(CharSequence hint) {
        if (searchField != null) {
            searchField.setHint(hint);
        }
    }

    /**
     * The animated flag is ignored here and the text is set at once.
     */
    public void setSearchFieldText(CharSequence text, boolean animated) {
        if (searchField != null) {
            searchField.setText(text);
        }
    }

    public ActionBarMenuItem setActionBarMenuItemSearchListener(ActionBarMenuItemSearchListener listener) {
        this.listener = listener;
        return this;
    }

    /** Opens or closes the search field; returns whether it is open now. */
    public boolean toggleSearch(boolean openKeyboard) {
        if (searchField == null) {
            return false;
        }
        ActionBar actionBar = parentMenu != null ? parentMenu.parentActionBar : null;
        boolean open = searchField.getParent() == null;
        if (open) {
            if (actionBar != null) {
                actionBar.addView(searchField, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 72, 0, 48, 0));
            }
            searchField.setVisibility(VISIBLE);
            searchField.requestFocus();
            if (listener != null) {
                listener.onSearchExpand();
            }
        } else {
            if (listener != null && !listener.canCollapseSearch()) {
                return true;
            }
            searchField.setText("");
            ((ViewGroup) searchField.getParent()).removeView(searchField);
            searchField.setVisibility(GONE);
            if (listener != null) {
                listener.onSearchCollapse();
            }
        }
        return open;
    }

    @Override
    public boolean performClick() {
        if (isSearchField) {
            toggleSearch(true);
        } else if (popupLayout != null && popupLayout.getItemsCount() > 0) {
            toggleSubMenu();
        }
        return super.performClick();
    }

    /** The item's own popup menu (made on first use), with a swipe-back page area. */
    public ActionBarPopupWindow.ActionBarPopupWindowLayout getPopupLayout() {
        if (popupLayout == null) {
            popupLayout = new ActionBarPopupWindow.ActionBarPopupWindowLayout(getContext(), 0, null, 1);
        }
        return popupLayout;
    }

    public ActionBarMenuSubItem addSubItem(int id, CharSequence text) {
        return addSubItem(id, 0, text);
    }

    /** A row of the item's popup; a tap closes the popup and reports the row's id to the bar's listener. */
    public ActionBarMenuSubItem addSubItem(int id, int icon, CharSequence text) {
        ActionBarMenuSubItem cell = new ActionBarMenuSubItem(getContext(), false, false, false, null);
        cell.setTextAndIcon(text, icon);
        cell.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 196, getResources().getDisplayMetrics()));
        cell.setTag(id);
        cell.setOnClickListener(v -> {
            toggleSubMenu();
            if (parentMenu != null) {
                parentMenu.onItemClick(id);
            }
        });
        getPopupLayout().addView(cell);
        return cell;
    }

    /** A row that opens the given view as a second page of the popup. */
    public ActionBarMenuSubItem lazilyAddSwipeBackItem(int icon, Integer iconColor, CharSequence text, View viewToSwipeBack) {
        ActionBarMenuSubItem cell = new ActionBarMenuSubItem(getContext(), false, false, false, null);
        cell.setTextAndIcon(text, icon);
        if (iconColor != null) {
            cell.setIconColor(iconColor);
        }
        getPopupLayout().addView(cell);
        int[] index = {-1};
        cell.setOnClickListener(v -> {
            if (index[0] < 0 && viewToSwipeBack != null) {
                if (viewToSwipeBack.getParent() instanceof ViewGroup) {
                    ((ViewGroup) viewToSwipeBack.getParent()).removeView(viewToSwipeBack);
                }
                index[0] = getPopupLayout().addViewToSwipeBack(viewToSwipeBack);
            }
            if (getPopupLayout().swipeBack != null && index[0] >= 0) {
                getPopupLayout().swipeBack.openForeground(index[0]);
            }
        });
        return cell;
    }

    /** Opens the item's popup under it, or closes it when open. */
    public void toggleSubMenu() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }
        if (popupLayout == null) {
            return;
        }
        if (popupLayout.swipeBack != null) {
            popupLayout.swipeBack.closeForeground();
        }
        if (popupLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) popupLayout.getParent()).removeView(popupLayout);
        }
        popupWindow = new ActionBarPopupWindow(popupLayout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        try {
            popupWindow.showAsDropDown(this, 0, 0, Gravity.RIGHT);
        } catch (Exception e) {
            popupWindow = null;
        }
    }

    public boolean isSubMenuShowing() {
        return popupWindow != null && popupWindow.isShowing();
    }

    /** Adds a row to a popup menu. */
    public static ActionBarMenuSubItem addItem(ViewGroup windowLayout, int icon, CharSequence text, boolean needCheck, Theme.ResourcesProvider resourcesProvider) {
        return addItem(false, false, windowLayout, icon, text, needCheck, resourcesProvider);
    }

    public static ActionBarMenuSubItem addItem(ViewGroup windowLayout, int icon, CharSequence text, boolean needCheck, boolean bottom, Theme.ResourcesProvider resourcesProvider) {
        return addItem(false, bottom, windowLayout, icon, text, needCheck, resourcesProvider);
    }

    public static ActionBarMenuSubItem addItem(boolean first, boolean last, ViewGroup windowLayout, int icon, CharSequence text, boolean needCheck, Theme.ResourcesProvider resourcesProvider) {
        ActionBarMenuSubItem cell = new ActionBarMenuSubItem(windowLayout.getContext(), needCheck, first, last, resourcesProvider);
        cell.setTextAndIcon(text, icon);
        cell.setMinimumWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 196, windowLayout.getResources().getDisplayMetrics()));
        windowLayout.addView(cell);
        return cell;
    }
}
