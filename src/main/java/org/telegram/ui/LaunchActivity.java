package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.reactivex.disposables.Disposable;

import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.FireworksOverlay;
import org.telegram.ui.Wallet.WalletActivity;

import java.util.List;

public class LaunchActivity extends Activity {

    public static LaunchActivity instance;
    public static boolean isResumed;

    private ActionBarLayout actionBarLayout;
    /** The second column on tablets; this window has one. */
    public ActionBarLayout rightActionBarLayout;
    public Dialog visibleDialog;
    private AlertDialog loadingDialog;
    /** Fireworks over the whole window (a purchase or a reward celebrates with them). */
    public FireworksOverlay fireworksOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        actionBarLayout = new ActionBarLayout(this);
        FrameLayout root = new FrameLayout(this);
        root.addView(actionBarLayout);
        fireworksOverlay = new FireworksOverlay(this);
        root.addView(fireworksOverlay);
        setContentView(root);
        actionBarLayout.presentFragment(new MainTabsActivity());
        handleIntent(getIntent(), false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent, true);
    }

    private void handleIntent(Intent intent, boolean fromNewIntent) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        ApplicationLoader.mainInterfacePaused = false;
        actionBarLayout.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
        ApplicationLoader.mainInterfacePaused = true;
        actionBarLayout.onPause();
    }

    @Override
    public void onBackPressed() {
        if (!actionBarLayout.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public boolean presentFragment(BaseFragment fragment) {
        return actionBarLayout.presentFragment(fragment);
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast, boolean forceWithoutAnimation) {
        return actionBarLayout.presentFragment(fragment, removeLast);
    }

    public FireworksOverlay getFireworksOverlay() {
        return fireworksOverlay;
    }

    /** Makes the account the selected one; with removeAll the screens of the old account close and the main screen opens anew. */
    public void switchToAccount(int account, boolean removeAll) {
        if (account == UserConfig.selectedAccount || account < 0 || account >= UserConfig.MAX_ACCOUNT_COUNT
                || !UserConfig.getInstance(account).isClientActivated()) {
            return;
        }
        UserConfig.selectedAccount = account;
        if (removeAll) {
            List<BaseFragment> stack = new java.util.ArrayList<>(actionBarLayout.getFragmentStack());
            actionBarLayout.presentFragment(new MainTabsActivity());
            for (BaseFragment fragment : stack) {
                actionBarLayout.removeFragmentFromStack(fragment);
            }
        }
        AnalyticsManager.onUserChanged(UserConfig.getInstance(account).getClientUserId());
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.activeAccountChanged);
    }

    /** The wallet's main screen (opened from the settings tab's menu). */
    public void openWalletScreen() {
        presentFragment(new WalletActivity());
    }

    public ActionBarLayout getActionBarLayout() {
        return actionBarLayout;
    }

    public static BaseFragment getLastFragment() {
        return instance == null ? null : instance.actionBarLayout.getLastFragment();
    }

    /** The top screen that is not closing. */
    public static BaseFragment getSafeLastFragment() {
        if (instance == null) {
            return null;
        }
        List<BaseFragment> stack = instance.actionBarLayout.getFragmentStack();
        for (int i = stack.size() - 1; i >= 0; i--) {
            BaseFragment fragment = stack.get(i);
            if (!fragment.isFinishing()) {
                return fragment;
            }
        }
        return null;
    }

    public static BaseFragment getLastMainStackFragment() {
        return getLastFragment();
    }

    public void showLoadingDialog() {
        showLoadingDialog(false, (Runnable) null);
    }

    /** A spinner over the window; a cancel runs onCancel. */
    public void showLoadingDialog(boolean canCancel, Runnable onCancel) {
        hideLoadingDialog();
        loadingDialog = new AlertDialog(this, AlertDialog.ALERT_TYPE_SPINNER);
        loadingDialog.setCanCancel(canCancel);
        if (onCancel != null) {
            loadingDialog.setOnCancelListener(dialog -> onCancel.run());
        }
        loadingDialog.show();
    }

    /** A spinner over the window; a cancel disposes of the work it waits for. */
    public void showLoadingDialog(boolean canCancel, Disposable toDispose) {
        showLoadingDialog(canCancel, toDispose == null ? null : (Runnable) toDispose::dispose);
    }

    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
