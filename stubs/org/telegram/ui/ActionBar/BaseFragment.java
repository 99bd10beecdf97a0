// Stand-in for the messenger core's BaseFragment: a screen in LaunchActivity's stack (ActionBarLayout); createView makes fragmentView (see README).
package org.telegram.ui.ActionBar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.dalsaLix.fork.enums.PasscodeSectionType;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.ContactsController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.NotificationsController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.ui.Components.BulletinFactory;

import java.util.ArrayList;

/**
 * Holds a screen's view, action bar, account, visible dialog and link to its navigation layout.
 * setParentLayout builds the action bar the first time the fragment joins a layout. Presenting,
 * finishing and showDialog go through parentLayout and do nothing without it. The reliable
 * variants fall back to showing the dialog on its own, or to opening through LaunchActivity. The
 * account-scoped getters look up each controller for currentAccount, which starts as the account
 * selected when the fragment was built.
 */
public abstract class BaseFragment {

    protected View fragmentView;
    protected ActionBar actionBar;
    protected INavigationLayout parentLayout;
    protected int currentAccount = UserConfig.selectedAccount;
    protected int classGuid;
    protected Bundle arguments;
    protected Dialog visibleDialog;
    protected boolean isPaused = true;
    protected boolean fragmentBeginToShow;
    // A fragment that paints its own background: the container draws none behind it.
    protected boolean hasOwnBackground;
    public boolean isFinished;
    private boolean finishing;

    /** How a fragment opens as a sheet over another (showAsSheet). */
    public static class BottomSheetParams {
        public boolean transitionFromLeft;
        public boolean allowNestedScroll = true;
        public Runnable onDismiss;
        public Runnable onOpenAnimationFinished;
        public Runnable onPreFinished;
    }

    public BaseFragment() {
        classGuid = ConnectionsManager.generateClassGuid();
    }

    public BaseFragment(Bundle args) {
        this();
        arguments = args;
    }

    public View createView(Context context) {
        return null;
    }

    public ActionBar createActionBar(Context context) {
        ActionBar actionBar = new ActionBar(context, getResourceProvider());
        actionBar.setBackgroundColor(getThemedColor(Theme.key_actionBarDefault));
        actionBar.setItemsBackgroundColor(getThemedColor(Theme.key_actionBarDefaultSelector), false);
        actionBar.setItemsColor(getThemedColor(Theme.key_actionBarDefaultIcon), false);
        actionBar.setTitleColor(getThemedColor(Theme.key_actionBarDefaultTitle));
        return actionBar;
    }

    public void setParentLayout(INavigationLayout layout) {
        if (parentLayout == layout) {
            return;
        }
        parentLayout = layout;
        if (layout != null && actionBar == null) {
            actionBar = createActionBar(layout.getView().getContext());
            if (actionBar != null) {
                actionBar.parentFragment = this;
            }
        }
    }

    public INavigationLayout getParentLayout() {
        return parentLayout;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    public View getFragmentView() {
        return fragmentView;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public int getCurrentAccount() {
        return currentAccount;
    }

    public void setCurrentAccount(int account) {
        currentAccount = account;
    }

    public int getClassGuid() {
        return classGuid;
    }

    public Activity getParentActivity() {
        if (parentLayout != null) {
            Context context = parentLayout.getView().getContext();
            while (context instanceof android.content.ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((android.content.ContextWrapper) context).getBaseContext();
            }
        }
        return null;
    }

    public Context getContext() {
        Activity activity = getParentActivity();
        if (activity != null) {
            return activity;
        }
        return fragmentView != null ? fragmentView.getContext() : null;
    }

    private Theme.ResourcesProvider resourceProvider;

    /** The palette that the screen's views take their colours from; null is the app's theme. */
    public Theme.ResourcesProvider getResourceProvider() {
        return resourceProvider;
    }

    public void setResourceProvider(Theme.ResourcesProvider resourceProvider) {
        this.resourceProvider = resourceProvider;
    }

    public int getThemedColor(int key) {
        return Theme.getColor(key, getResourceProvider());
    }

    public boolean onFragmentCreate() {
        return true;
    }

    public void onFragmentDestroy() {
        isFinished = true;
        isPaused = true;
        dismissCurrentDialog();
    }

    public void onResume() {
        isPaused = false;
    }

    public void onPause() {
        isPaused = true;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public boolean isFinishing() {
        return finishing;
    }

    /** Back on this screen; true lets the layout close it. */
    public boolean onBackPressed(boolean invoked) {
        return true;
    }

    public void onFragmentOpenAbove() {
    }

    public void onTransitionAnimationStart(boolean isOpen, boolean backward) {
    }

    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
    }

    public boolean shouldDeferResumePreviousFragmentAfterDestroying() {
        return false;
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
    }

    public boolean isSwipeBackEnabled(MotionEvent event) {
        return true;
    }

    /** The section whose passcode locks this screen (ForkPasscodeFragment): none for a plain screen. */
    public PasscodeSectionType getPasscodeSectionType() {
        return null;
    }

    /** The dialog whose passcode locks this screen, for the DIALOG section. */
    public long getPasscodeDialogId() {
        return 0;
    }

    public boolean canBeginSlide() {
        return true;
    }

    public boolean isLightStatusBar() {
        // This stub always returns true, whereas the messenger's screen works the answer out from
        // the luminance of the action bar colour.
        return true;
    }

    public boolean isSupportEdgeToEdge() {
        return false;
    }

    /** The window insets, for screens drawn edge to edge. */
    public void onInsets(int left, int top, int right, int bottom) {
    }

    /** Takes the window insets and hands the system bars' part to onInsets. */
    public androidx.core.view.WindowInsetsCompat onInsetsInternal(View view, androidx.core.view.WindowInsetsCompat insets) {
        final androidx.core.graphics.Insets bars = insets.getInsets(androidx.core.view.WindowInsetsCompat.Type.systemBars());
        onInsets(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
    }

    public ArrayList<ThemeDescription> getThemeDescriptions() {
        return new ArrayList<>();
    }

    public boolean presentFragment(BaseFragment fragment) {
        return parentLayout != null && parentLayout.presentFragment(fragment);
    }

    public boolean presentFragment(BaseFragment fragment, boolean removeLast) {
        return parentLayout != null && parentLayout.presentFragment(fragment, removeLast);
    }

    /** Opens a fragment over this one; without a sheet host it opens as the next screen. */
    public void showAsSheet(BaseFragment fragment, BottomSheetParams params) {
        presentFragment(fragment);
    }

    public void finishFragment() {
        finishFragment(true);
    }

    public void finishFragment(boolean animated) {
        if (parentLayout == null || finishing) {
            return;
        }
        finishing = true;
        if (parentLayout.getLastFragment() == this) {
            parentLayout.closeLastFragment(animated);
        } else {
            parentLayout.removeFragmentFromStack(this);
        }
    }

    public void removeSelfFromStack() {
        if (parentLayout != null) {
            finishing = true;
            parentLayout.removeFragmentFromStack(this);
        }
    }

    public Dialog showDialog(Dialog dialog) {
        return showDialog(dialog, null);
    }

    public Dialog showDialog(Dialog dialog, Dialog.OnDismissListener onDismissListener) {
        // This stub refuses only a null dialog or a missing layout; the messenger's screen also
        // returns null while a transition or swipe is in progress.
        if (dialog == null || parentLayout == null) {
            return null;
        }
        dismissCurrentDialog();
        visibleDialog = dialog;
        final Dialog.OnDismissListener own = dialog instanceof BottomSheet ? ((BottomSheet) dialog).onDismissListener : null;
        dialog.setOnDismissListener(d -> {
            if (own != null) {
                own.onDismiss(d);
            }
            if (onDismissListener != null) {
                onDismissListener.onDismiss(d);
            }
            onDialogDismiss((Dialog) d);
            if (d == visibleDialog) {
                visibleDialog = null;
            }
        });
        dialog.show();
        return dialog;
    }

    /** Whether a sheet that this screen showed is on screen. */
    public boolean hasShownSheet() {
        return visibleDialog instanceof BottomSheet && visibleDialog.isShowing();
    }

    /** Shows the dialog as this screen's dialog, or on its own when the screen is not in a window's stack. */
    public Dialog reliableShowDialog(Dialog dialog) {
        Dialog shown = showDialog(dialog);
        if (shown == null && dialog != null) {
            dialog.show();
        }
        return dialog;
    }

    /** Runs the action once the screen's view has been laid out. */
    public void postViewAction(Runnable action) {
        if (fragmentView != null) {
            fragmentView.post(action);
        }
    }

    /** Opens the screen over this one, or over the window's top screen when this one is not in a stack. */
    public boolean reliablePresentFragment(BaseFragment fragment) {
        if (presentFragment(fragment)) {
            return true;
        }
        return org.telegram.ui.LaunchActivity.instance != null && org.telegram.ui.LaunchActivity.instance.presentFragment(fragment);
    }

    protected void onDialogDismiss(Dialog dialog) {
    }

    public Dialog getVisibleDialog() {
        return visibleDialog;
    }

    public void setVisibleDialog(Dialog dialog) {
        visibleDialog = dialog;
    }

    public void dismissCurrentDialog() {
        if (visibleDialog != null) {
            Dialog dialog = visibleDialog;
            visibleDialog = null;
            dialog.dismiss();
        }
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = getParentActivity();
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    public BulletinFactory getBulletinFactory() {
        return BulletinFactory.of(this);
    }

    public AccountInstance getAccountInstance() {
        return AccountInstance.getInstance(currentAccount);
    }

    public MessagesStorage getMessagesStorage() {
        return MessagesStorage.getInstance(currentAccount);
    }

    public NotificationsController getNotificationsController() {
        return NotificationsController.getInstance(currentAccount);
    }

    public ContactsController getContactsController() {
        return ContactsController.getInstance(currentAccount);
    }

    public MessagesController getMessagesController() {
        return MessagesController.getInstance(currentAccount);
    }

    public MediaDataController getMediaDataController() {
        return MediaDataController.getInstance(currentAccount);
    }

    public NotificationCenter getNotificationCenter() {
        return NotificationCenter.getInstance(currentAccount);
    }

    public ConnectionsManager getConnectionsManager() {
        return ConnectionsManager.getInstance(currentAccount);
    }

    public UserConfig getUserConfig() {
        return UserConfig.getInstance(currentAccount);
    }

    // Whether the action bar fades between this fragment's and the next one's during a transition.
    public boolean isActionBarCrossfadeEnabled() {
        return true;
    }
}
