// Stand-in for the messenger core's MainTabsActivity: the main screen, a bar of tabs (chats, contacts, settings) that shows one tab's fragment at a time (see README).
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalsaLix.fork.integrator.DialogsActivityIntegrator;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class MainTabsActivity extends ViewPagerActivity {

    private static final String[] TAB_TITLES = {"Chats", "Contacts", "Settings"};

    private final BaseFragment[] tabs = new BaseFragment[3];
    private final TextView[] tabButtons = new TextView[3];
    private FrameLayout pageContainer;
    private int currentTab = -1;

    public MainTabsActivity() {
        super();
    }

    public MainTabsActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        tabs[0] = new DialogsActivityIntegrator(null);
        Bundle contactsArgs = new Bundle();
        contactsArgs.putBoolean("needPhonebook", true);
        tabs[1] = new ContactsActivity(contactsArgs);
        tabs[2] = new SettingsActivity();
        for (BaseFragment tab : tabs) {
            tab.onFragmentCreate();
        }
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        for (BaseFragment tab : tabs) {
            if (tab != null) {
                tab.onFragmentDestroy();
            }
        }
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        if (actionBar != null) {
            actionBar.setAddToContainer(false);
        }
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        pageContainer = new FrameLayout(context);
        root.addView(pageContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        LinearLayout tabBar = new LinearLayout(context);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        for (int i = 0; i < tabs.length; i++) {
            TextView button = new TextView(context);
            button.setText(TAB_TITLES[i]);
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            int index = i;
            button.setOnClickListener(v -> selectTab(index));
            tabButtons[i] = button;
            tabBar.addView(button, LayoutHelper.createLinear(0, 56, 1f));
        }
        root.addView(tabBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56));
        fragmentView = root;
        int tab = currentTab < 0 ? 0 : currentTab;
        currentTab = -1;
        selectTab(tab);
        return fragmentView;
    }

    /** Shows the tab's fragment (its view under its own action bar) in the page area. */
    public void selectTab(int index) {
        if (index == currentTab || pageContainer == null) {
            return;
        }
        if (currentTab >= 0) {
            tabs[currentTab].onPause();
        }
        currentTab = index;
        BaseFragment tab = tabs[index];
        tab.setParentLayout(parentLayout);
        View view = tab.getFragmentView();
        if (view == null) {
            view = tab.createView(pageContainer.getContext());
        }
        pageContainer.removeAllViews();
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            pageContainer.addView(view, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        }
        ActionBar tabActionBar = tab.getActionBar();
        if (tabActionBar != null) {
            if (tabActionBar.getParent() instanceof ViewGroup) {
                ((ViewGroup) tabActionBar.getParent()).removeView(tabActionBar);
            }
            pageContainer.addView(tabActionBar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        for (int i = 0; i < tabButtons.length; i++) {
            tabButtons[i].setTextColor(Theme.getColor(i == index ? Theme.key_windowBackgroundWhiteBlueText : Theme.key_windowBackgroundWhiteGrayText));
            tabButtons[i].setTypeface(i == index ? AndroidUtilities.bold() : null);
        }
        if (!isPaused()) {
            tab.onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (currentTab >= 0) {
            tabs[currentTab].onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (currentTab >= 0) {
            tabs[currentTab].onPause();
        }
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        if (currentTab > 0) {
            if (invoked) {
                selectTab(0);
            }
            return false;
        }
        return super.onBackPressed(invoked);
    }

    @Override
    public BaseFragment getCurrentVisibleFragment() {
        return currentTab >= 0 ? tabs[currentTab] : null;
    }

    public DialogsActivity getDialogsActivity() {
        return (DialogsActivity) tabs[0];
    }

    /** Whether a tab shows a sheet of its own over the main screen. */
    public boolean hasShownSheet() {
        BaseFragment tab = getCurrentVisibleFragment();
        return tab != null && tab.getVisibleDialog() != null;
    }

    /** The hint about managing the tabs; the stand-in shows none. */
    public boolean isTabsManageHintVisible() {
        return false;
    }
}
