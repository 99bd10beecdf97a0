package org.telegram.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import io.reactivex.disposables.Disposable;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.List;

public class LaunchActivity extends Activity {

    public static LaunchActivity instance;
    public static boolean isResumed;

    private ActionBarLayout actionBarLayout;
    /** The second column on tablets; this window has one. */
    public ActionBarLayout rightActionBarLayout;
    public Dialog visibleDialog;
    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        actionBarLayout = new ActionBarLayout(this);
        setContentView(actionBarLayout);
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
