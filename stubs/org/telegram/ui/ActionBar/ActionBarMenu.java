// Stand-in for the messenger core's ActionBarMenu: the row of icon items at the right of an ActionBar (see README).
package org.telegram.ui.ActionBar;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import org.telegram.ui.Components.LayoutHelper;

public class ActionBarMenu extends LinearLayout {

    protected final ActionBar parentActionBar;

    public ActionBarMenu(Context context, ActionBar actionBar) {
        super(context);
        setOrientation(HORIZONTAL);
        parentActionBar = actionBar;
    }

    public ActionBarMenuItem addItem(int id, int icon) {
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), this, parentActionBar.getItemsBackgroundColor(), parentActionBar.getItemsColor());
        item.setTag(id);
        if (icon != 0) {
            item.setIcon(icon);
        }
        addItemView(id, item);
        return item;
    }

    public ActionBarMenuItem addItem(int id, CharSequence text) {
        ActionBarMenuItem item = new ActionBarMenuItem(getContext(), this, parentActionBar.getItemsBackgroundColor(), parentActionBar.getItemsColor(), true);
        item.setTag(id);
        item.setText(text);
        addItemView(id, item);
        return item;
    }

    public ActionBarMenuItem addItemWithWidth(int id, int icon, int width) {
        ActionBarMenuItem item = addItem(id, icon);
        item.setLayoutParams(LayoutHelper.createLinear(width, LayoutHelper.MATCH_PARENT));
        return item;
    }

    private void addItemView(int id, ActionBarMenuItem item) {
        addView(item, LayoutHelper.createLinear(48, LayoutHelper.MATCH_PARENT));
        item.setOnClickListener(v -> onItemClick(id));
    }

    void onItemClick(int id) {
        if (parentActionBar.actionBarMenuOnItemClick != null) {
            parentActionBar.actionBarMenuOnItemClick.onItemClick(id);
        }
    }

    public ActionBarMenuItem getItem(int id) {
        View view = findViewWithTag(id);
        return view instanceof ActionBarMenuItem ? (ActionBarMenuItem) view : null;
    }

    void setIconColor(int color) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ActionBarMenuItem) {
                ((ActionBarMenuItem) child).setIconColor(color);
            }
        }
    }

    void setSearchTextColor(int color, boolean placeholder) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof ActionBarMenuItem && ((ActionBarMenuItem) child).getSearchField() != null) {
                if (placeholder) {
                    ((ActionBarMenuItem) child).getSearchField().setHintTextColor(color);
                } else {
                    ((ActionBarMenuItem) child).getSearchField().setTextColor(color);
                }
            }
        }
    }
}
