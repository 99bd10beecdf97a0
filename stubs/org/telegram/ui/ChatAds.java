// Stand-in for the messenger core's sponsored-message places in a chat screen: a channel shows the
// app's native ads as rows among its messages (AdChatMessageCell in AdChatMessageWrapperView): the
// channel-open ad among its unread ones, interpost ads every few messages and the channel ad last; a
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
import com.dalsaLix.manager.ads.config.AdsConfig;
import com.dalsaLix.manager.ads.helper.AdsChatHelper;
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement;
import com.dalsaLix.ui.ads.AdChatMessageCell;
import com.dalsaLix.ui.ads.AdChatMessageWrapperView;
import com.dalsaLix.ui.ads.ForkAdBotView;
import com.dalsaLix.ui.ads.ForkAdBotWrapperView;

import org.telegram.messenger.ChatObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;

import java.util.ArrayList;

class ChatAds implements NotificationCenter.NotificationCenterDelegate {

    static final int VIEW_TYPE_AD = 1;

    private final ChatActivity chat;
    /** CHANNEL in a channel, BOT in a bot's chat, else null (no ad). */
    private final AdPlacement placement;
    /** The bot's ad. */
    private AdHolder ad;
    /** A channel's ad rows, in their order among the messages. */
    private final ArrayList<Row> rows = new ArrayList<>();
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
            if (AdsManager.isChannelOpenEnabled() && AdsManager.canLoadAdForPlacement(AdPlacement.CHANNEL_OPEN, chat.dialogId)) {
                AdsManager.loadAd(AdPlacement.CHANNEL_OPEN, chat.dialogId);
            }
            if (AdsManager.isInterpostEnabled()) {
                AdsManager.setCurrentCandidateDialogId(chat.dialogId);
                if (AdsManager.canLoadAdForPlacement(AdPlacement.INTEPROST, chat.dialogId)) {
                    AdsManager.loadAd(AdPlacement.INTEPROST, chat.dialogId);
                }
            }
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

    /** Takes loaded ads for the places that have none and may show one. */
    void take() {
        if (placement == null || frame == null) {
            return;
        }
        if (placement == AdPlacement.BOT) {
            if (ad == null && !forkBotAdHidden && AdsManager.canShowAdForPlacement(placement, chat.dialogId)
                    && (ad = AdsManager.getAdForPlacement(placement, null, chat.dialogId, false)) != null) {
                AdsChatHelper.putAdHolder(chat.dialogId, placement, ad);
                showBotPanel();
            }
            return;
        }
        int size = chat.messages.size();
        int before = rows.size();
        AdsConfig config = AdsManager.getAdsConfig();
        if (size > 0 && AdsManager.isChannelOpenEnabled() && count(AdPlacement.CHANNEL_OPEN) == 0) {
            // after the offset's count of unread messages
            int firstUnread = size;
            for (int i = 0; i < size; i++) {
                MessageObject m = chat.messages.get(i);
                if (m.messageOwner.unread && !m.isOut()) {
                    firstUnread = i;
                    break;
                }
            }
            put(AdPlacement.CHANNEL_OPEN, Math.min(firstUnread + config.getChannelOpenAdOffset(), size));
        }
        // one every interval messages, up to the max count
        for (int k = count(AdPlacement.INTEPROST) + 1; AdsManager.isInterpostEnabled() && k <= config.getInterpostMaxCount() && k * config.getInterpostInterval() < size; k++) {
            if (!put(AdPlacement.INTEPROST, k * config.getInterpostInterval())) {
                break;
            }
        }
        if (count(AdPlacement.CHANNEL) == 0) {
            put(AdPlacement.CHANNEL, Integer.MAX_VALUE);
        }
        if (rows.size() != before && chat.chatListView != null && chat.chatListView.getAdapter() != null) {
            chat.chatListView.getAdapter().notifyDataSetChanged();
        }
    }

    /** Puts a row of the placement after that many messages, with an ad that no row shows yet. */
    private boolean put(AdPlacement p, int after) {
        if (!AdsManager.canShowAdForPlacement(p, chat.dialogId)) {
            return false;
        }
        AdHolder last = null;
        for (Row r : rows) {
            last = r.placement == p ? r.ad : last;
        }
        AdHolder got = AdsManager.getAdForPlacement(p, last, chat.dialogId, false);
        if (got == null) {
            return false;
        }
        int at = 0;
        for (Row r : rows) {
            if (r.ad.isSameAd(got)) {
                return false;
            }
            at += r.after <= after ? 1 : 0;
        }
        rows.add(at, new Row(p, after, got));
        AdsChatHelper.putAdHolder(chat.dialogId, p, got);
        return true;
    }

    private int count(AdPlacement p) {
        int n = 0;
        for (Row r : rows) {
            n += r.placement == p ? 1 : 0;
        }
        return n;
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
        frame.addView(botPanel, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, android.view.Gravity.TOP));
        AdsManager.renderAd(placement, ad, botPanel.getAdViewContainer(), null);
    }

    /** The app's bot ad goes away (its bot is listed as one without ads). */
    void hideForkBotAd() {
        forkBotAdHidden = true;
        if (botPanel != null) {
            botPanel.setVisibility(View.GONE);
        }
    }

    /** The ad rows among the messages. */
    int rowCount() {
        return rows.size();
    }

    /** The ad row at the list's position, or null where a message is. */
    Row rowAt(int position) {
        int size = chat.messages.size();
        for (int i = 0; i < rows.size(); i++) {
            if (Math.min(rows.get(i).after, size) + i == position) {
                return rows.get(i);
            }
        }
        return null;
    }

    /** The index in the messages of the message at the list's position. */
    int messageAt(int position) {
        int size = chat.messages.size();
        int index = position;
        for (int i = 0; i < rows.size(); i++) {
            index -= Math.min(rows.get(i).after, size) + i < position ? 1 : 0;
        }
        return index;
    }

    /** The list's position of the message at that index in the messages. */
    int positionOf(int index) {
        int position = index;
        for (Row r : rows) {
            position += r.after <= index ? 1 : 0;
        }
        return position;
    }

    RecyclerView.ViewHolder createRow(ViewGroup parent) {
        AdChatMessageWrapperView view = new AdChatMessageWrapperView(parent.getContext(), null, chat, false);
        view.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return new Holder(view, new AdChatMessageCell(parent.getContext(), chat.themeDelegate));
    }

    void bindRow(RecyclerView.ViewHolder holder, int position) {
        Row r = rowAt(position);
        AdChatMessageCell cell = ((Holder) holder).cell;
        if (cell.getContainer() != null && AdsManager.isAdStillRenderedIn(r.placement, r.ad, cell.getContainer())) {
            return;
        }
        AdChatMessageWrapperView view = (AdChatMessageWrapperView) holder.itemView;
        view.setLastAdInList(r == rows.get(rows.size() - 1));
        view.bindAdViewHolder(r.ad, cell.createAdViewHolder(r.ad));
        AdsManager.renderAd(r.placement, r.ad, cell.getContainer(), null);
        cell.fixViewIfNeeded(r.ad);
    }

    /** An ad row: its placement, the count of messages above it, its ad. */
    static final class Row {
        final AdPlacement placement;
        final int after;
        final AdHolder ad;

        Row(AdPlacement placement, int after, AdHolder ad) {
            this.placement = placement;
            this.after = after;
            this.ad = ad;
        }
    }

    private static final class Holder extends RecyclerListView.Holder {
        final AdChatMessageCell cell;

        Holder(View view, AdChatMessageCell cell) {
            super(view);
            this.cell = cell;
        }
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
        for (Row r : rows) {
            AdsManager.clearAd(r.placement, r.ad);
        }
        rows.clear();
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (args.length == 0 || args[0] == placement || placement == AdPlacement.CHANNEL && (args[0] == AdPlacement.CHANNEL_OPEN || args[0] == AdPlacement.INTEPROST)) {
            take();
        }
    }
}
