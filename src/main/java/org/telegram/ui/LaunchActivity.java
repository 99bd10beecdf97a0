package org.telegram.ui;

import com.dalsaLix.ui.todo.root.ToDoRootFragment;
import com.dalsaLix.utils.helper.referral.InvitationHelper;
import com.dalsaLix.manager.ads.reach.AdsDayLedger;
import com.dalsaLix.manager.ads.AdsManager;
import com.dalsaLix.utils.helper.VideoPreviewLoader;
import com.dalsaLix.manager.ads.helper.reward.AdsRewardHelper;
import com.dalsaLix.manager.ads.reward.PremiumDemoRewardHelper;
import com.dalsaLix.utils.helper.AdsPlatformHelper;
import com.dalsaLix.utils.helper.AuthHelper;
import com.dalsaLix.utils.helper.NewsAndUserActivityHelper;
import com.dalsaLix.utils.helper.StableConnectionFirstHelpHelper;
import com.dalsaLix.utils.helper.DeepLinksHelper;
import com.dalsaLix.utils.helper.referral.LinkAttributionHelper;
import com.dalsaLix.manager.connection.StableConnectionManager;
import com.dalsaLix.utils.helper.StableConnectionFirstHelpHelper;
import com.dalsaLix.fork.utils.Callbacks;
import com.dalsaLix.utils.helper.AliveHelper;
import com.dalsaLix.utils.helper.daily_checkin.DailyCheckInHelper;
import com.dalsaLix.utils.helper.tts.TextToSpeechHelper;
import com.dalsaLix.utils.helper.ToDoHelper;
import com.dalsaLix.utils.helper.ForkPremiumHelper;
import com.dalsaLix.utils.helper.PinnedChatsHelper;
import com.dalsaLix.utils.helper.PremiumOfferHelper;
import com.dalsaLix.utils.helper.AppUpdateHelper;
import com.dalsaLix.utils.helper.BookmarksHelper;
import com.dalsaLix.utils.helper.MessagesFiltrationHelper;
import com.dalsaLix.domain.styled_profiles.StyledProfilesHelper;
import com.dalsaLix.manager.RemoteAppConfigManager;
import com.dalsaLix.fork.update.AppUpdateLayout;
import com.dalsaLix.utils.helper.rating.AppRatingHelper;
import com.dalsaLix.storage.data.manager.review.AppReviewManager;
import com.solrivia.mobile.SolriviaMobile;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager;
import com.dalsaLix.manager.ads.reach.AdsStartSource;
import com.dalsaLix.manager.ads.reach.AdsStartBlock;
import com.dalsaLix.manager.ads.reach.AdsStartTracker;
import com.dalsaLix.ui.ads.AdConsentDataUsageDialog;
import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;
import com.dalsaLix.storage.domain.model.todo.ToDoFolder;
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper;
import com.dalsaLix.storage.domain.storage.PreferenceHelper;
import com.dalsaLix.ui.premium.subscription.PremiumSubscriptionView;
import com.dalsaLix.utils.helper.ChatHistoryExportHelper;
import com.dalsaLix.utils.helper.DeleteOwnMessagesManager;
import com.dalsaLix.utils.helper.MiniAppsHelper;
import com.dalsaLix.utils.helper.referral.TelegramLinkHelper;

import org.koin.java.KoinJavaComponent;

import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.FireworksOverlay;
import org.telegram.ui.Wallet.WalletActivity;

import java.util.List;

public class LaunchActivity extends Activity implements AuthHelper.Delegate {

    private static final String KEY_SORTING_ALERT_SHOWN = "dialogs_sorting_by_default_alert_shown";

    public static LaunchActivity instance;
    public static boolean isResumed;

    private ActionBarLayout actionBarLayout;
    /** The second column on tablets; this window has one. */
    public ActionBarLayout rightActionBarLayout;
    public Dialog visibleDialog;
    private AlertDialog loadingDialog;
    /** Fireworks over the whole window (a purchase or a reward celebrates with them). */
    public FireworksOverlay fireworksOverlay;
    /** The bar at the bottom that offers the app's update, while AppUpdateHelper knows of one. */
    private AppUpdateLayout updateLayout;
    private AdConsentDataUsageDialog adConsentDialog;
    private final NotificationCenter.NotificationCenterDelegate appUpdateObserver =
            (id, account, args) -> updateLayout.updateAppUpdateViews(UserConfig.selectedAccount, true);

    /** The to-do folders as the to-do calls hand them on: one folder reloaded, the list reloaded, and a folder or an invite link removed (toDoFolderChanges). */
    public static final PublishSubject<ToDoFolder> toDoFolderUpdates = PublishSubject.create();
    public static final PublishSubject<java.util.List<ToDoFolder>> toDoFoldersUpdates = PublishSubject.create();
    public static final PublishSubject<Object> toDoFolderChanges = PublishSubject.create();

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
        BulletinFactory.setGlobalContainer(root);
        updateLayout = new AppUpdateLayout(this, root);
        updateLayout.updateAppUpdateViews(UserConfig.selectedAccount, false);
        NotificationCenter.getGlobalInstance().addObserver(appUpdateObserver, NotificationCenter.appUpdateAvailable);
        AdsManager.onActivityCreated();
        wantInitAdSdk(AdsStartSource.ON_CREATE);
        LinkAttributionHelper.onCreate(this);
        KoinJavaComponent.<AppReviewManager>get(AppReviewManager.class).updateActivity(this);
        AliveHelper.onCreate();
        DailyCheckInHelper.onCreate();
        TextToSpeechHelper.onCreate();
        MiniAppsHelper.fetchConfig();
        ToDoHelper.onCreate();
        ForkPremiumHelper.onCreate();
        PinnedChatsHelper.onCreate();
        PremiumOfferHelper.onCreate();
        AppUpdateHelper.onCreate();
        BookmarksHelper.onCreate();
        MessagesController.getInstance(UserConfig.selectedAccount).loadSyncState();
        MessagesFiltrationHelper.onCreate();
        StyledProfilesHelper.onCreate();
        RemoteAppConfigManager.onCreate();
        // The rating prompts count their days from the app's first start.
        AppRatingHelper.ensureAnchor();
        // Signed out (a fresh install, or after a log-out) the intro comes first, then the sign-in screen.
        boolean signedIn = UserConfig.getInstance(UserConfig.selectedAccount).isClientActivated();
        actionBarLayout.presentFragment(signedIn ? new MainTabsActivity() : new IntroActivity());
        // The intro premium offer comes over the main screen first; the prompts below wait while its flow runs.
        if (signedIn && PremiumOfferHelper.getShouldShowPremiumOffer()) PremiumOfferHelper.startPremiumOfferFlow();
        boolean firstHelpShown = StableConnectionFirstHelpHelper.tryShowAtLaunch();
        handleIntent(getIntent(), false, savedInstanceState != null);
        // The first-help sheet comes first at launch; without it the news is fetched now, then the daily check-in.
        if (!firstHelpShown) {
            NewsAndUserActivityHelper.fetchNews(() -> {
                DailyCheckInHelper.tryToShowDailyCheckInBottomSheet();
                return Unit.INSTANCE;
            });
        }
        // The app's own backend session: a hidden sign-in when the account has none, and again after a forced logout.
        AuthHelper.subscribeToForceLogout(this);
        if (signedIn) {
            AuthHelper.checkAuth(this, false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdsDayLedger.onUiStarted();
    }

    @Override
    protected void onStop() {
        AdsDayLedger.onUiStopped();
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent, true, false);
    }

    /** Hands the intent to the app's parts in turn; the first that takes it ends the routing. */
    private void handleIntent(Intent intent, boolean fromNewIntent, boolean isReplay) {
        if (intent == null) {
            return;
        }
        if (TelegramLinkHelper.handleIntent(this, intent, isReplay)) {
            return;
        }
        if (LinkAttributionHelper.handleIntent(intent, isReplay)) {
            return;
        }
        if (DeepLinksHelper.handleIntent(this, intent, fromNewIntent)) {
            return;
        }
        // The normal handling of a t.me link passed on: t.me/<username> opens that chat or bot over the top screen, with ?start= it starts the bot;
        // t.me/<bot>/<app> and t.me/<bot>?startapp= open the bot's mini app.
        Uri link = intent.getData();
        if (!isReplay && Intent.ACTION_VIEW.equals(intent.getAction()) && link != null && "t.me".equalsIgnoreCase(link.getHost()) && (link.getPathSegments().size() == 1 || link.getPathSegments().size() == 2)) {
            String start = link.getQueryParameter("start");
            String startApp = link.getQueryParameter("startapp");
            MessagesController controller = MessagesController.getInstance(UserConfig.selectedAccount);
            if (startApp != null || link.getPathSegments().size() == 2) {
                controller.openAppByUserName(link.getPathSegments().get(0), getLastFragment(), startApp);
            } else if (start != null) {
                controller.openByUserNameWithStartCommand(link.getLastPathSegment(), getLastFragment(), null, "/start " + start);
            } else {
                controller.openByUserName(link.getLastPathSegment(), getLastFragment(), 1);
            }
            return;
        }
        if (ChatHistoryExportHelper.tryResumeFromIntent(intent)) {
            return;
        }
        DeleteOwnMessagesManager.tryResumeFromIntent(intent);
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

    /** A started activity's answer (a picked file, folder or photo) goes to the screen on top, which asked for it. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseFragment fragment = actionBarLayout.getLastFragment();
        if (fragment != null) {
            fragment.onActivityResultFragment(requestCode, resultCode, data);
        }
    }

    /** The answer to a permission request goes to the screen on top, which asked for it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BaseFragment fragment = actionBarLayout.getLastFragment();
        if (fragment != null) {
            fragment.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        VideoPreviewLoader.onDestroy();
        AdsRewardHelper.onDestroy();
        AdsManager.stop();
        AdsPlatformHelper.onDestroy();
        MiniAppsHelper.onDestroy();
        AuthHelper.onDestroy();
        DeepLinksHelper.onDestroy();
        DailyCheckInHelper.onDestroy();
        TextToSpeechHelper.onDestroy();
        ToDoHelper.onDestroy();
        ForkPremiumHelper.onDestroy();
        PinnedChatsHelper.onDestroy();
        PremiumOfferHelper.onDestroy();
        AppUpdateHelper.onDestroy();
        BookmarksHelper.onDestroy();
        MessagesFiltrationHelper.onDestroy();
        StyledProfilesHelper.onDestroy();
        RemoteAppConfigManager.INSTANCE.onDestroy();
        KoinJavaComponent.<AppReviewManager>get(AppReviewManager.class).onDestroy(this);
        NotificationCenter.getGlobalInstance().removeObserver(appUpdateObserver, NotificationCenter.appUpdateAvailable);
        SolriviaMobile.onDestroy();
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
        int previousAccount = UserConfig.selectedAccount;
        UserConfig.selectedAccount = account;
        if (removeAll) {
            List<BaseFragment> stack = new java.util.ArrayList<>(actionBarLayout.getFragmentStack());
            actionBarLayout.presentFragment(new MainTabsActivity());
            for (BaseFragment fragment : stack) {
                actionBarLayout.removeFragmentFromStack(fragment);
            }
        }
        AnalyticsManager.onUserChanged(UserConfig.getInstance(account).getClientUserId());
        InvitationHelper.onUserChanged();
        DailyCheckInHelper.onUserChanged(previousAccount);
        AliveHelper.onUserChanged();
        ForkPremiumHelper.onUserChanged();
        PinnedChatsHelper.onUserChanged(account);
        BookmarksHelper.onUserChanged(previousAccount);
        MessagesFiltrationHelper.onUserChanged(account);
        AdsManager.onUserChanged(account);
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.activeAccountChanged);
    }

    /** The backend sign-in succeeded: the parts that wait for the session go on. */
    @Override
    public void onAuthSuccess() {
        StableConnectionManager.onAuthSuccess();
        PinnedChatsHelper.onAuthSuccess();
        AliveHelper.onAuthSuccess();
        DailyCheckInHelper.onAuthSuccess();
        InvitationHelper.onAuthSuccess();
        ForkPremiumHelper.startCheckingPremiumStatus();
        MessagesController.getInstance(UserConfig.selectedAccount).loadSyncState();
        // A demo premium earned in the intro, before the sign-in, is claimed now.
        PremiumDemoRewardHelper.requestClaimAfterAuth();
    }

    @Override
    public void onAuthFinished() {
    }

    @Override
    public void showToast(String message) {
        android.widget.Toast.makeText(this, message, android.widget.Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoadingDialog(Callbacks.Callback onCancel) {
        showLoadingDialog(true, (Runnable) onCancel::invoke);
    }

    /** Whether the premium subscription screen is in the stack (prompts wait until it closes). */
    public boolean isForkPremiumInStack() {
        for (BaseFragment fragment : actionBarLayout.getFragmentStack()) {
            if (fragment instanceof PremiumSubscriptionView) {
                return true;
            }
        }
        return false;
    }

    /**
     * The core's suggestion to switch the app to the device's language. The app ships its strings in
     * one language only, so there is never a language to suggest and no alert waits.
     */
    public void tryShowLanguageAlert() {
    }

    public boolean isLanguageAlertPending() {
        return false;
    }

    /** Asks once whether the chat list opens sorted by default; the answer is the app's setting. */
    public void tryShowEnableSortingByDefaultAlert() {
        if (visibleDialog != null || MessagesController.getGlobalMainSettings().getBoolean(KEY_SORTING_ALERT_SHOWN, false)) {
            return;
        }
        PreferenceHelper preferenceHelper = KoinJavaComponent.get(PreferenceHelper.class);
        if (preferenceHelper.isDialogsSortingEnabledByDefault()) {
            return;
        }
        MessagesController.getGlobalMainSettings().edit().putBoolean(KEY_SORTING_ALERT_SHOWN, true).apply();
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(LocaleController.getString(R.string.sorting_by_default_alert_title))
                .setMessage(LocaleController.getString(R.string.sorting_by_default_alert_text))
                .setPositiveButton(LocaleController.getString(R.string.sorting_by_default_alert_enable),
                        (d, which) -> preferenceHelper.setDialogsSortingEnabledByDefault(true))
                .setNegativeButton(LocaleController.getString(R.string.common_cancel), null)
                .create();
        dialog.setOnDismissListener(d -> visibleDialog = null);
        visibleDialog = dialog;
        dialog.show();
    }

    public static Function1<ToDoFolder, Unit> folderOnNext() {
        return folder -> {
            toDoFolderUpdates.onNext(folder);
            return Unit.INSTANCE;
        };
    }

    public static Function1<java.util.List<ToDoFolder>, Unit> foldersOnNext() {
        return folders -> {
            toDoFoldersUpdates.onNext(folders);
            return Unit.INSTANCE;
        };
    }

    public static Function1<Object, Unit> removeFolderLocalOnNext() {
        return LaunchActivity::onToDoFolderChanged;
    }

    public static Function1<Object, Unit> removeFolderSuccessNext() {
        return LaunchActivity::onToDoFolderChanged;
    }

    public static Function1<Object, Unit> removeInviteLinkLocallyOnNext() {
        return LaunchActivity::onToDoFolderChanged;
    }

    private static Unit onToDoFolderChanged(Object result) {
        toDoFolderChanges.onNext(result);
        return Unit.INSTANCE;
    }

    /** The AI assistant's chat: the bot that the remote config names (the menu's AI chat item). */
    public void openAiChatFromMenu() {
        AppConfigPreferenceHelper appConfig = KoinJavaComponent.get(AppConfigPreferenceHelper.class);
        String username = appConfig.getAiChatBotUsername();
        MessagesController.getInstance(UserConfig.selectedAccount).openByUserName(username, getLastFragment(), 1);
    }

    /** The game's mini app, at the address the remote config gives for the menu. */
    public void openLimeGameFromMenu() {
        MiniAppsHelper.loadAndStartLimeGameFromDrawer(this);
    }

    /** The bookmarks chat (the menu's bookmarks item). */
    public void openBookmarksFragment() {
        BookmarksHelper.openBookmarks(this);
    }

    /** The to-do screen (the menu's to-do item). */
    public void openToDoScreen() {
        presentFragment(ToDoRootFragment.newInstance());
    }

    /** The music screen: playlists, music channels and bots. */
    public void openMusicScreen() {
        presentFragment(new MusicActivity());
    }

    /**
     * Asks for the ads to start; the source tells who asked. The consent is gathered first, in
     * AdsRewardHelper's steps: skipped (given) where the consent dialog is force hidden; else the
     * consent info is requested, and where a form is required the data-usage sheet comes first
     * (its premium choice opens the premium screen, whose close asks again), then the form.
     */
    public void wantInitAdSdk(AdsStartSource source) {
        if (AdsManager.isForceHiddenConsentDialog()) {
            startAds(source, true);
            return;
        }
        ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(this);
        AdsStartTracker.onBlocked(AdsStartBlock.CONSENT_INFO_LOADING, source);
        consentInformation.requestConsentInfoUpdate(this, new ConsentRequestParameters.Builder().build(), () -> {
            if (consentInformation.canRequestAds() || !consentInformation.isConsentFormAvailable()
                    || consentInformation.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
                startAds(source, consentInformation.canRequestAds());
            } else if (adConsentDialog == null || !adConsentDialog.isShowing()) {
                adConsentDialog = new AdConsentDataUsageDialog(this, choice -> {
                    if (choice == AdConsentDataUsageDialog.AdConsentUserChoice.PREMIUM) {
                        presentFragment(new ForkPremiumFragment("ads_eu_consent_alert"));
                    } else {
                        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, error -> startAds(source, consentInformation.canRequestAds()));
                    }
                });
                adConsentDialog.show();
            }
        }, error -> startAds(source, false));
    }

    private void startAds(AdsStartSource source, boolean hasUserConsent) {
        AdsManager.setUserConsentAccepted(hasUserConsent);
        AdsManager.start(source);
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
