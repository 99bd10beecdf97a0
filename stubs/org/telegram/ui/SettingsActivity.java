// Stand-in for the messenger core's SettingsActivity: the settings tab, a page of rows: the account, the settings tab's shortcuts and features (SettingsTabManager, opened through SettingsTabItemHelper), the app's settings pages and its premium features hub, the invite link (SettingsPresenter), the stable connection with its status, the core's own settings, log out and the ads platform banner (see README).
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalsaLix.fork.enums.SettingsTabItemType;
import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.fork.model.settings.settings_tab.SettingsTabSettings;
import com.dalsaLix.fork.ui.fragment.AllDialogsTabSettingsFragment;
import com.dalsaLix.fork.ui.fragment.BaseAccountSettingsFragment;
import com.dalsaLix.fork.ui.fragment.ChannelPostsSettingsFragment;
import com.dalsaLix.fork.ui.fragment.ChatsSettingsFragment;
import com.dalsaLix.fork.ui.fragment.ConfirmationSettingsFragment;
import com.dalsaLix.fork.ui.fragment.ContextMenuSettingsFragment;
import com.dalsaLix.fork.ui.fragment.DialogsSortingSettingsFragment;
import com.dalsaLix.fork.ui.fragment.ForkPremiumSettingsFragment;
import com.dalsaLix.fork.ui.fragment.FormattingPanelSettingsFragment;
import com.dalsaLix.fork.ui.fragment.MainTabsButtonsSettingsFragment;
import com.dalsaLix.fork.ui.fragment.MainToolbarSettingsFragment;
import com.dalsaLix.fork.ui.fragment.MessagesSendingSettingsFragment;
import com.dalsaLix.fork.ui.fragment.QuickActionsSettingsFragment;
import com.dalsaLix.fork.ui.fragment.ReactionsSettingsFragment;
import com.dalsaLix.fork.ui.fragment.RecentDialogsSettingsFragment;
import com.dalsaLix.fork.ui.fragment.StableConnectionSettingsFragment;
import com.dalsaLix.fork.ui.fragment.TelegramPremiumSettingsFragment;
import com.dalsaLix.fork.utils.Callbacks;
import com.dalsaLix.fork.utils.SettingsTabItemHelper;
import com.dalsaLix.model.dialog.DialogModel;
import com.dalsaLix.manager.connection.StableConnectionManager;
import com.dalsaLix.storage.data.manager.common.EnvironmentManager;
import com.dalsaLix.storage.domain.model.common.Environment;
import com.dalsaLix.ui.ads.AdsPlatformBannerPlace;
import com.dalsaLix.ui.ads.AdsPlatformBanners;
import com.dalsaLix.ui.settings.SettingsPresenter;
import com.dalsaLix.ui.settings.SettingsView;
import com.dalsaLix.utils.helper.StableConnectionUiHelper;
import com.dalsaLix.utils.helper.referral.ReferralLinkHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.function.Supplier;

import org.koin.java.KoinJavaComponent;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.QrShare.QrShareView;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;

public class SettingsActivity extends BaseFragment implements SettingsView, NotificationCenter.NotificationCenterDelegate {

    private SettingsPresenter presenter;
    private StandInScreen.Page page;
    private Disposable stableConnectionStatus;

    public SettingsActivity() {
        super();
    }

    /** The presenter, taken from the app's Koin when a row first needs it. */
    private SettingsPresenter presenter() {
        if (presenter == null) {
            presenter = KoinJavaComponent.get(SettingsPresenter.class);
            presenter.attachView(this);
        }
        return presenter;
    }

    @Override
    public boolean onFragmentCreate() {
        getNotificationCenter().addObserver(this, NotificationCenter.settingsTabItemsChanged);
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.settingsTabItemsChanged);
        if (stableConnectionStatus != null) {
            stableConnectionStatus.dispose();
        }
        if (presenter != null) {
            presenter.detachView(this);
            presenter.onDestroy();
        }
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, "Settings", false);
        page = new StandInScreen.Page(context);
        fillRows();
        fragmentView = page.root;
        return fragmentView;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.settingsTabItemsChanged && page != null) {
            fillRows();
        }
    }

    /** The page's rows; the settings tab's items as the account's SettingsTabManager has them now. */
    private void fillRows() {
        page.column.removeAllViews();
        TLRPC.User self = getUserConfig().getCurrentUser();
        if (self != null) {
            StandInScreen.addRow(page.column, UserObject.getUserName(self), v -> {
                Bundle args = new Bundle();
                args.putLong("user_id", self.id);
                args.putBoolean("my_profile", true);
                presentFragment(new ProfileActivity(args));
            });
            StandInScreen.addRow(page.column, "QR code", v -> QrShareView.open(this));
        }
        SettingsTabSettings tabSettings = ForkControllerExtKt.forkController(currentAccount).getSettingsTabManager().getSettings();
        for (boolean features : new boolean[]{false, true}) {
            for (SettingsTabItemType type : tabSettings.getVisibleItems(features)) {
                StandInScreen.addRow(page.column, type.getTitle(), v -> SettingsTabItemHelper.open(this, type));
            }
        }
        addPage(page, ForkPremiumSettingsFragment::new);
        addPage(page, ChatsSettingsFragment::new);
        addPage(page, MessagesSendingSettingsFragment::new);
        addPage(page, FormattingPanelSettingsFragment::new);
        addPage(page, ContextMenuSettingsFragment::new);
        addPage(page, QuickActionsSettingsFragment::new);
        addPage(page, ConfirmationSettingsFragment::new);
        addPage(page, ChannelPostsSettingsFragment::new);
        addPage(page, ReactionsSettingsFragment::new);
        addPage(page, RecentDialogsSettingsFragment::new);
        addPage(page, AllDialogsTabSettingsFragment::new);
        addPage(page, DialogsSortingSettingsFragment::new);
        addPage(page, MainTabsButtonsSettingsFragment::new);
        addPage(page, MainToolbarSettingsFragment::new);
        addPage(page, TelegramPremiumSettingsFragment::new);
        // The stable connection, where the remote config offers it: its status as the row's subtitle.
        if (StableConnectionManager.isFeatureAvailable()) {
            String title = LocaleController.getString(R.string.stable_connection_item_title);
            TextView row = StandInScreen.addRow(page.column, title, v -> presentFragment(new StableConnectionSettingsFragment()));
            if (stableConnectionStatus != null) {
                stableConnectionStatus.dispose();
            }
            stableConnectionStatus = StableConnectionUiHelper.observeStatus()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(status -> row.setText(title + "\n" + StableConnectionUiHelper.getSettingsSubtitle(status)));
        }
        StandInScreen.addRow(page.column, "Invite Friends", v -> presenter().shareInviteLink());
        if (BuildVars.DEBUG_VERSION) {
            // The debug options of the core's settings.
            Environment other = EnvironmentManager.INSTANCE.getEnvironment() == Environment.PRODUCTION ? Environment.STAGE : Environment.PRODUCTION;
            StandInScreen.addRow(page.column, "Wallet environment: " + other, v -> presenter().switchEnvironment(other));
            StandInScreen.addRow(page.column, "Refund premium", v -> presenter().initiateRefund());
            StandInScreen.addRow(page.column, "Restart app", v -> presenter().exit());
        }
        StandInScreen.addRow(page.column, "Chat Folders", v -> presentFragment(new FiltersSetupActivity()));
        StandInScreen.addRow(page.column, "Chat Settings", v -> presentFragment(new ThemeActivity(0)));
        // In this stub the row opens TwoStepVerificationActivity, while the messenger core's
        // Privacy and Security row opens PrivacySettingsActivity.
        StandInScreen.addRow(page.column, "Privacy and Security", v -> presentFragment(new TwoStepVerificationActivity()));
        StandInScreen.addRow(page.column, "Language", v -> presentFragment(new LanguageSelectActivity()));
        StandInScreen.addRow(page.column, "Premium", v -> presentFragment(new PremiumPreviewFragment("settings")));
        StandInScreen.addRow(page.column, "Telegram Stars", v -> presentFragment(new org.telegram.ui.Stars.StarsIntroActivity()));
        // This stub logs out at once with no confirmation, while the messenger core's Log Out row
        // first opens LogoutActivity.
        StandInScreen.addRow(page.column, "Log Out", v -> getUserConfig().logOut());
        // The ads platform banner, where its settings (remote config) enable it.
        if (AdsPlatformBanners.isAvailable()) {
            View banner = AdsPlatformBanners.createCell(page.column.getContext(), AdsPlatformBannerPlace.SETTINGS, getResourceProvider());
            banner.setOnClickListener(v -> AdsPlatformBanners.open(this, AdsPlatformBannerPlace.SETTINGS));
            page.column.addView(banner);
        }
    }

    /** A row titled as the page's own action bar, opening a new one of that page. */
    private void addPage(StandInScreen.Page page, Supplier<BaseAccountSettingsFragment> newPage) {
        StandInScreen.addRow(page.column, newPage.get().getActionBarTitle(), v -> presentFragment(newPage.get()));
    }

    @Override
    public void showConfirmSwitchEnvironmentDialog(DialogModel model, Callbacks.Callback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity());
        builder.setTitle(model.getTitle());
        builder.setMessage(model.getMessage());
        builder.setNegativeButton(model.getNegativeButtonText(), null);
        builder.setPositiveButton(model.getPositiveButtonText(), (dialog, which) -> callback.invoke());
        showDialog(builder.create());
    }

    @Override
    public void showInviteShareSheet() {
        ReferralLinkHelper.showShareSheet(this);
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(getParentActivity(), text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showErrorBulletin(String message) {
        BulletinFactory.of(this).createErrorBulletin(message).show();
    }

    @Override
    public void showLoadingDialog(boolean show, boolean cancellable, Disposable disposable) {
        LaunchActivity activity = (LaunchActivity) getParentActivity();
        if (show) {
            activity.showLoadingDialog(cancellable, disposable);
        } else {
            activity.hideLoadingDialog();
        }
    }
}
