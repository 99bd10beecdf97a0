// Stand-in for the messenger core's MainTabsActivity: the main screen, a bar of tabs (those that MainTabsManager keeps: chats, contacts, calls and settings show here; AI chat, to-do and wallet open their screen) that shows one tab's fragment at a time (see README).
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

import com.dalsaLix.fork.enums.MainTabType;
import com.dalsaLix.fork.extensions.ForkControllerReceiverExtKt;
import com.dalsaLix.fork.integrator.DialogsActivityIntegrator;
import com.dalsaLix.fork.model.settings.main_tabs.MainTabsSettings;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.NotificationCenter;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

public class MainTabsActivity extends ViewPagerActivity implements NotificationCenter.NotificationCenterDelegate {

    private final java.util.EnumMap<MainTabType, BaseFragment> tabFragments = new java.util.EnumMap<>(MainTabType.class);
    private MainTabType[] tabTypes;
    private BaseFragment[] tabs;
    private TextView[] tabButtons;
    private LinearLayout tabBar;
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
        readTabs();
        getNotificationCenter().addObserver(this, NotificationCenter.mainTabsSettingsChanged);
        return super.onFragmentCreate();
    }

    /** The enabled tabs in the page's order; a tab's fragment is made the first time it shows. */
    private void readTabs() {
        MainTabsSettings settings = ForkControllerReceiverExtKt.mainTabsSettings(currentAccount);
        tabTypes = settings.getSortedTabs().stream().filter(settings::isTabEnabled).toArray(MainTabType[]::new);
        tabs = new BaseFragment[tabTypes.length];
        for (int i = 0; i < tabTypes.length; i++) {
            BaseFragment tab = tabFragments.get(tabTypes[i]);
            if (tab == null && (tab = newTab(tabTypes[i])) != null) {
                tab.onFragmentCreate();
                tabFragments.put(tabTypes[i], tab);
            }
            tabs[i] = tab;
        }
    }

    /** The fragment a tab shows; AI chat, to-do and wallet open their own screen instead. */
    private static BaseFragment newTab(MainTabType type) {
        Bundle args = new Bundle();
        switch (type) {
            case CHATS:
                return new DialogsActivityIntegrator(null);
            case CONTACTS:
                args.putBoolean("needPhonebook", true);
                return new ContactsActivity(args);
            case CALLS:
                args.putBoolean("needFinishFragment", false);
                return new CallLogActivity(args);
            case SETTINGS:
                return new SettingsActivity();
            default:
                return null;
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.mainTabsSettingsChanged && fragmentView != null) {
            MainTabType shown = currentTab >= 0 ? tabTypes[currentTab] : MainTabType.CHATS;
            if (currentTab >= 0) {
                tabs[currentTab].onPause();
            }
            readTabs();
            currentTab = Math.max(0, java.util.Arrays.asList(tabTypes).indexOf(shown));
            fillTabBar(fragmentView.getContext());
        }
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.mainTabsSettingsChanged);
        for (BaseFragment tab : tabFragments.values()) {
            tab.onFragmentDestroy();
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
        pageContainer = new ActionBarLayout.ScreenContainer(context);
        root.addView(pageContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        tabBar = new LinearLayout(context);
        tabBar.setOrientation(LinearLayout.HORIZONTAL);
        tabBar.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        root.addView(tabBar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56));
        fragmentView = root;
        fillTabBar(context);
        return fragmentView;
    }

    /** The bar's buttons (titled unless the page hides titles, then a dot) and its visibility, as MainTabsManager keeps them. */
    private void fillTabBar(Context context) {
        MainTabsSettings settings = ForkControllerReceiverExtKt.mainTabsSettings(currentAccount);
        tabBar.removeAllViews();
        tabBar.setVisibility(settings.isTabBarVisible() ? View.VISIBLE : View.GONE);
        tabButtons = new TextView[tabs.length];
        for (int i = 0; i < tabs.length; i++) {
            TextView button = new TextView(context);
            button.setText(settings.isTabTitlesHidden() ? "\u25CF" : tabTypes[i].getTitle());
            button.setContentDescription(tabTypes[i].getTitle());
            button.setGravity(Gravity.CENTER);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            int index = i;
            button.setOnClickListener(v -> selectTab(index));
            tabButtons[i] = button;
            tabBar.addView(button, LayoutHelper.createLinear(0, 56, 1f));
        }
        int tab = currentTab < 0 ? 0 : currentTab;
        currentTab = -1;
        selectTab(tab);
    }

    /** Shows the tab's fragment (its view below its own action bar) in the page area. */
    public void selectTab(int index) {
        if (index == currentTab || pageContainer == null) {
            return;
        }
        if (tabs[index] == null) {
            if (tabTypes[index] == MainTabType.AI) {
                LaunchActivity.instance.openAiChatFromMenu();
            } else if (tabTypes[index] == MainTabType.TODO) {
                LaunchActivity.instance.openToDoScreen();
            } else {
                LaunchActivity.instance.openWalletScreen();
            }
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
        return (DialogsActivity) tabFragments.get(MainTabType.CHATS);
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
