// Stand-in for the messenger core's sponsored-message places in a chat screen: a channel shows the
// app's native ad as the last row of its messages (AdChatMessageCell in AdChatMessageWrapperView), a
// bot chat shows the app's bot ad as a panel under the header (ForkAdBotView in ForkAdBotWrapperView).
// The ads are the app's own AdsManager's; the chat's held ads are kept in AdsChatHelper.
package org.telegram.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.dalsaLix.feature.advertisement.data.AdHolder;
import com.dalsaLix.manager.ads.AdsManager;
import com.dalsaLix.manager.ads.AdsPlacementVisibility;
import com.dalsaLix.manager.ads.helper.AdsChatHelper;
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement;
import com.dalsaLix.ui.ads.AdChatMessageCell;
import com.dalsaLix.ui.ads.AdChatMessageWrapperView;
import com.dalsaLix.ui.ads.ForkAdBotView;
import com.dalsaLix.ui.ads.ForkAdBotWrapperView;

import org.telegram.messenger.ChatObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

class ChatAds implements NotificationCenter.NotificationCenterDelegate {

    static final int VIEW_TYPE_AD = 1;

    private final ChatActivity chat;
    /** CHANNEL in a channel, BOT in a bot's chat, else null (no ad). */
    private final AdPlacement placement;
    private AdHolder ad;
    private AdChatMessageCell cell;
    private AdChatMessageWrapperView row;
    private ForkAdBotWrapperView botPanel;
    private FrameLayout frame;
    /** The remote config hides the bots' ads of the messenger (setBotAdHidden) or the app's (setForkBotAdHidden). */
    boolean botAdHidden;
    boolean forkBotAdHidden;

    ChatAds(ChatActivity chat) {
        this.chat = chat;
        TLRPC.Chat c = chat.currentChat;
        TLRPC.User u = chat.currentUser;
        placement = c != null && ChatObject.isChannelAndNotMegaGroup(c) ? AdPlacement.CHANNEL : u != null && u.bot ? AdPlacement.BOT : null;
        if (placement == null) {
            return;
        }
        chat.getNotificationCenter().addObserver(this, NotificationCenter.adLoaded);
        AdsPlacementVisibility.onChatOpened(chat.dialogId, placement);
        if (placement == AdPlacement.CHANNEL) {
            TLRPC.Dialog dialog = chat.getMessagesController().getDialog(chat.dialogId);
            AdsManager.rememberChannelOpenUnreadCount(chat.dialogId, dialog != null ? dialog.unread_count : 0);
            if (AdsManager.needLoadAdForChannelPlacement()) {
                AdsManager.loadAd(placement, chat.dialogId);
            }
        } else {
            AdsManager.loadAd(placement, chat.dialogId);
        }
    }

    /** The chat's screen: the bot ad's panel goes under its header. */
    void attach(FrameLayout frame) {
        this.frame = frame;
        take();
    }

    /** Takes a loaded ad while the chat shows none and may show one. */
    private void take() {
        if (placement == null || ad != null || frame == null || (placement == AdPlacement.BOT && forkBotAdHidden)
                || !AdsManager.canShowAdForPlacement(placement, chat.dialogId)) {
            return;
        }
        ad = AdsManager.getAdForPlacement(placement, null, chat.dialogId, false);
        if (ad == null) {
            return;
        }
        AdsChatHelper.putAdHolder(chat.dialogId, placement, ad);
        if (placement == AdPlacement.BOT) {
            showBotPanel();
        } else if (chat.chatListView != null && chat.chatListView.getAdapter() != null) {
            chat.chatListView.getAdapter().notifyDataSetChanged();
        }
    }

    private void showBotPanel() {
        ForkAdBotView view = new ForkAdBotView(frame.getContext());
        botPanel = new ForkAdBotWrapperView(frame.getContext(), view.createAdViewHolder(ad), view, chat, new ForkAdBotWrapperView.ForkAdBotDelegate() {
            @Override
            public void onHideAdPopupMenu() {
            }

            @Override
            public void onShowAdPopupMenu(ForkAdBotWrapperView v) {
            }

            @Override
            public boolean isPossibleToClickAd() {
                return false;
            }
        });
        frame.addView(botPanel, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, android.view.Gravity.TOP, 0, ActionBar.getCurrentActionBarHeight() / org.telegram.messenger.AndroidUtilities.density, 0, 0));
        AdsManager.renderAd(placement, ad, botPanel.getAdViewContainer(), null);
    }

    /** The app's bot ad goes away (its bot is listed as one without ads). */
    void hideForkBotAd() {
        forkBotAdHidden = true;
        if (botPanel != null) {
            botPanel.setVisibility(View.GONE);
        }
    }

    /** Whether the message list ends with the channel's ad row. */
    boolean hasRow() {
        return placement == AdPlacement.CHANNEL && ad != null;
    }

    RecyclerView.ViewHolder createRow(ViewGroup parent) {
        cell = new AdChatMessageCell(parent.getContext(), chat.themeDelegate);
        row = new AdChatMessageWrapperView(parent.getContext(), null, chat, true);
        row.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return new RecyclerListView.Holder(row);
    }

    void bindRow() {
        if (cell.getContainer() != null && AdsManager.isAdStillRenderedIn(placement, ad, cell.getContainer())) {
            return;
        }
        row.bindAdViewHolder(ad, cell.createAdViewHolder(ad));
        AdsManager.renderAd(placement, ad, cell.getContainer(), null);
        cell.fixViewIfNeeded(ad);
    }

    void destroy() {
        if (placement == null) {
            return;
        }
        chat.getNotificationCenter().removeObserver(this, NotificationCenter.adLoaded);
        AdsPlacementVisibility.onChatClosed(chat.dialogId);
        AdsManager.forgetChannelOpenUnreadCount(chat.dialogId);
        AdsChatHelper.removeAdHolders(chat.dialogId);
        if (ad != null) {
            AdsManager.clearAd(placement, ad);
            ad = null;
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (args.length == 0 || args[0] == placement) {
            take();
        }
    }
}
