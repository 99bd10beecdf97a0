// Stand-in for the messenger core's CustomPopupMenu: a popup window whose rows the subclass adds in onCreate (see README).
package org.telegram.ui.Components;

import android.content.Context;
import android.view.ViewGroup;

import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.Theme;

public abstract class CustomPopupMenu extends ActionBarPopupWindow {

    protected final ActionBarPopupWindow.ActionBarPopupWindowLayout popupLayout;
    protected final Theme.ResourcesProvider resourcesProvider;

    public CustomPopupMenu(Context context, Theme.ResourcesProvider resourcesProvider, boolean isBlackTheme) {
        super(new ActionBarPopupWindow.ActionBarPopupWindowLayout(context, resourcesProvider), ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupLayout = (ActionBarPopupWindow.ActionBarPopupWindowLayout) getContentView();
        this.resourcesProvider = resourcesProvider;
        onCreate(popupLayout);
        setOnDismissListener(this::onDismissed);
    }

    protected abstract void onCreate(ActionBarPopupWindow.ActionBarPopupWindowLayout popupLayout);

    protected abstract void onDismissed();
}
