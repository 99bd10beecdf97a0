package com.dalsaLix.ui.base.mvp;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dalsaLix.fork.controller.ForkController;
import com.dalsaLix.fork.extensions.AccountExtKt;
import com.dalsaLix.fork.manager.AllDialogsTabManager;
import com.dalsaLix.fork.manager.ChatAttachAlertManager;
import com.dalsaLix.fork.manager.ContextMenuManager;
import com.dalsaLix.fork.manager.GroupMemberActionsManager;
import com.dalsaLix.fork.manager.MultiPanelManager;
import com.dalsaLix.fork.manager.OtherManager;
import com.dalsaLix.fork.manager.ReactionsManager;
import com.dalsaLix.fork.manager.RecentDialogsManager;
import com.dalsaLix.fork.manager.StoriesManager;
import com.dalsaLix.fork.manager.TelegramPremiumManager;
import com.dalsaLix.fork.manager.TemplatesManager;
import com.dalsaLix.fork.manager.TextFormattingManager;
import com.dalsaLix.fork.manager.UnreadDialogsNavigationManager;
import com.dalsaLix.fork.model.settings.OtherSettings;
import com.dalsaLix.fork.model.settings.all_dialogs_tab.AllDialogsTabSettings;
import com.dalsaLix.fork.model.settings.chat_attach_alert.ChatAttachAlertSettings;
import com.dalsaLix.fork.model.settings.context_menu.ContextMenuSettings;
import com.dalsaLix.fork.model.settings.group_member_actions.GroupMemberActionsSettings;
import com.dalsaLix.fork.model.settings.multi_panel.MultiPanelSettings;
import com.dalsaLix.fork.model.settings.reactions.ReactionsSettings;
import com.dalsaLix.fork.model.settings.recent_dialogs.RecentDialogsSettings;
import com.dalsaLix.fork.model.settings.stories.StoriesSettings;
import com.dalsaLix.fork.model.settings.telegram_premium.TelegramPremiumSettings;
import com.dalsaLix.fork.model.settings.templates.TemplatesSettings;
import com.dalsaLix.fork.model.settings.text_formatting.TextFormattingSettings;
import com.dalsaLix.fork.model.settings.unread_dialogs_navigation.UnreadDialogsNavigationSettings;
import com.dalsaLix.ui.base.mvp.base.BaseView;
import com.dalsaLix.ui.base.mvp.base.MvpBaseDelegate;

import org.koin.core.component.KoinComponent;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.Components.BulletinFactory;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import moxy.MvpDelegate;
import moxy.MvpDelegateHolder;

/**
 * Screen with presenters. Its presenters are created with the fragment, get this screen as their
 * view while it is resumed, and are destroyed with the fragment; {@link #onViewReady()} runs once
 * the view from {@link #onCreateView(Context)} is built. It also hands its pages the fork settings
 * of the fragment's account.
 */
public abstract class MvpFragment extends BaseFragment implements MvpDelegateHolder, KoinComponent, BaseView {

    private final MvpBaseDelegate mvpBaseDelegate = new MvpBaseDelegate(this);
    private final CompositeDisposable disposables = new CompositeDisposable();
    private boolean isMvpCreated;

    public MvpFragment() {
        super();
    }

    public MvpFragment(Bundle args) {
        super(args);
    }

    public MvpBaseDelegate getMvpBaseDelegate() {
        return mvpBaseDelegate;
    }

    @Override
    public MvpDelegate<?> getMvpDelegate() {
        return mvpBaseDelegate.getMvpDelegate();
    }

    public abstract View onCreateView(Context context);

    public void onViewCreated() {
    }

    public void onViewReady() {
    }

    public void onDestroyView() {
        getMvpDelegate().onDetach();
        getMvpDelegate().onDestroyView();
        mvpBaseDelegate.getResettableLazyManager().reset();
    }

    private void createPresenters() {
        if (!isMvpCreated) {
            isMvpCreated = true;
            getMvpDelegate().onCreate(arguments);
        }
    }

    @Override
    public boolean onFragmentCreate() {
        createPresenters();
        return super.onFragmentCreate();
    }

    @Override
    public View createView(Context context) {
        createPresenters();
        if (fragmentView != null) {
            onDestroyView();
        }
        fragmentView = onCreateView(context);
        onViewCreated();
        onViewReady();
        return fragmentView;
    }

    /**
     * The presenters' view is this screen while it is shown: commands sent while it is paused are
     * kept and reach it when it resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        getMvpDelegate().onAttach();
    }

    @Override
    public void onPause() {
        getMvpDelegate().onDetach();
        super.onPause();
    }

    @Override
    public void onFragmentDestroy() {
        onDestroyView();
        getMvpDelegate().onDestroy();
        disposables.dispose();
        super.onFragmentDestroy();
    }

    public void autoDispose(Disposable disposable) {
        disposables.add(disposable);
    }

    @Override
    public void showToast(String text) {
        mvpBaseDelegate.showToast(text);
    }

    @Override
    public void showErrorBulletin(String message) {
        if (!TextUtils.isEmpty(message)) {
            BulletinFactory.of(this).createForkErrorBulletin(AndroidUtilities.replaceTags(message)).show();
        }
    }

    @Override
    public void showInfoBulletin(String message) {
        if (!TextUtils.isEmpty(message)) {
            BulletinFactory.of(this).createSimpleBulletin(R.raw.info, message).show();
        }
    }

    @Override
    public void showLoadingDialog(boolean show, boolean cancellable, Disposable disposable) {
        mvpBaseDelegate.showLoadingDialog(show, cancellable, disposable);
    }

    @Override
    public void finishScreen() {
        finishFragment();
    }

    public ForkController getForkController() {
        return AccountExtKt.forkController(currentAccount);
    }

    public OtherManager getOtherManager() {
        return getForkController().getOtherManager();
    }

    public OtherSettings getOtherSettings() {
        return getOtherManager().getSettings();
    }

    public MultiPanelManager getMultiPanelManager() {
        return getForkController().getMultiPanelManager();
    }

    public MultiPanelSettings getMultiPanelSettings() {
        return getMultiPanelManager().getSettings();
    }

    public UnreadDialogsNavigationManager getUnreadDialogsNavigationManager() {
        return getForkController().getUnreadDialogsNavigationManager();
    }

    public UnreadDialogsNavigationSettings getUnreadDialogsNavigationSettings() {
        return getUnreadDialogsNavigationManager().getSettings();
    }

    public TemplatesManager getTemplatesManager() {
        return getForkController().getTemplatesManager();
    }

    public TemplatesSettings getTemplatesSettings() {
        return getTemplatesManager().getSettings();
    }

    public TextFormattingManager getTextFormattingManager() {
        return getForkController().getTextFormattingManager();
    }

    public TextFormattingSettings getTextFormattingSettings() {
        return getTextFormattingManager().getSettings();
    }

    public RecentDialogsManager getRecentDialogsManager() {
        return getForkController().getRecentDialogsManager();
    }

    public RecentDialogsSettings getRecentDialogsSettings() {
        return getRecentDialogsManager().getSettings();
    }

    public ReactionsManager getReactionsManager() {
        return getForkController().getReactionsManager();
    }

    public ReactionsSettings getReactionsSettings() {
        return getReactionsManager().getSettings();
    }

    public GroupMemberActionsManager getGroupMemberActionsManager() {
        return getForkController().getGroupMemberActionsManager();
    }

    public GroupMemberActionsSettings getGroupMemberActionsSettings() {
        return getGroupMemberActionsManager().getSettings();
    }

    public ChatAttachAlertManager getChatAttachAlertManager() {
        return getForkController().getChatAttachAlertManager();
    }

    public ChatAttachAlertSettings getChatAttachAlertSettings() {
        return getChatAttachAlertManager().getSettings();
    }

    public AllDialogsTabManager getAllDialogsTabManager() {
        return getForkController().getAllDialogsTabManager();
    }

    public AllDialogsTabSettings getAllDialogsTabSettings() {
        return getAllDialogsTabManager().getSettings();
    }

    public ContextMenuManager getContextMenuManager() {
        return getForkController().getContextMenuManager();
    }

    public ContextMenuSettings getContextMenuSettings() {
        return getContextMenuManager().getSettings();
    }

    public TelegramPremiumManager getTelegramPremiumManager() {
        return getForkController().getTelegramPremiumManager();
    }

    public TelegramPremiumSettings getTelegramPremiumSettings() {
        return getTelegramPremiumManager().getSettings();
    }

    public StoriesManager getStoriesManager() {
        return getForkController().getStoriesManager();
    }

    public StoriesSettings getStoriesSettings() {
        return getStoriesManager().getSettings();
    }
}
