// Stand-in for the messenger core's DialogsActivity: the chat list, LaunchActivity's first screen; it lists the dialogs that MessagesController holds and opens a chat on a tap (see README).
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.DialogCell;
import org.telegram.ui.Components.LayoutHelper;

import com.dalsaLix.feature.advertisement.data.AdHolder;
import com.dalsaLix.manager.ads.AdsManager;
import com.dalsaLix.manager.ads.AdsPlacementVisibility;
import com.dalsaLix.manager.ads.helper.AdsChatsListHelper;
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement;
import com.dalsaLix.ui.ads.AdDialogCell;
import com.dalsaLix.ui.ads.AdDialogWrapperView;

import java.util.ArrayList;

public class DialogsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /** Set when the list was opened to pick the chat that messages are forwarded to. */
    public boolean isForward;
    public ArrayList<MessageObject> forwardingMessages;
    private boolean passcodeSelectMode;
    private int folderId;
    private final ArrayList<TLRPC.Dialog> dialogs = new ArrayList<>();
    private RecyclerView listView;
    // The chats list's native ad: AdsChatsListHelper picks the ad and its row, AdDialogCell shows it
    // inside AdDialogWrapperView, and AdsManager renders it (the app's own ads code).
    private static final int VIEW_TYPE_AD = 1;
    private AdDialogWrapperView adWrapper;
    private AdHolder shownAd;

    public DialogsActivity(Bundle args) {
        super(args);
    }

    /** The list opened from the premium settings to pick a chat to lock with a passcode. */
    public static DialogsActivity newInstanceForSelectPasscodeMode() {
        Bundle args = new Bundle();
        args.putBoolean("onlySelect", true);
        args.putBoolean("passcodeSelectMode", true);
        return new DialogsActivity(args);
    }

    @Override
    public boolean onFragmentCreate() {
        if (arguments != null) {
            passcodeSelectMode = arguments.getBoolean("passcodeSelectMode", false);
            folderId = arguments.getInt("folderId", 0);
        }
        getNotificationCenter().addObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().addObserver(this, NotificationCenter.adLoaded);
        if (!getMessagesController().dialogsLoaded) {
            getMessagesController().loadDialogs(folderId, 0, 100, true);
        }
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().removeObserver(this, NotificationCenter.adLoaded);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        boolean back = passcodeSelectMode || folderId != 0 || isForward;
        StandInScreen.setupActionBar(this, actionBar, passcodeSelectMode || isForward ? "Select chat" : folderId == 1 ? "Archived Chats" : "Chats", back);
        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        listView = new RecyclerView(context);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setPadding(0, ActionBar.getCurrentActionBarHeight(), 0, 0);
        listView.setClipToPadding(false);
        listView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (viewType == VIEW_TYPE_AD) {
                    FrameLayout adRow = new FrameLayout(parent.getContext());
                    adRow.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                    return new RecyclerView.ViewHolder(adRow) {
                    };
                }
                DialogCell cell = new DialogCell(DialogsActivity.this, parent.getContext(), false, false);
                cell.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                cell.setForeground(Theme.getSelectorDrawable(false));
                cell.setOnClickListener(v -> openDialog(((DialogCell) v).getDialogId()));
                return new RecyclerView.ViewHolder(cell) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                int adPosition = adPosition();
                if (position == adPosition) {
                    bindAd((FrameLayout) holder.itemView);
                    return;
                }
                ((DialogCell) holder.itemView).setDialog(dialogs.get(adPosition >= 0 && position > adPosition ? position - 1 : position));
            }

            @Override
            public int getItemViewType(int position) {
                return position == adPosition() ? VIEW_TYPE_AD : 0;
            }

            @Override
            public int getItemCount() {
                return dialogs.size() + (adPosition() >= 0 ? 1 : 0);
            }
        });
        frame.addView(listView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = frame;
        updateDialogs();
        return fragmentView;
    }

    private void updateDialogs() {
        dialogs.clear();
        ArrayList<TLRPC.Dialog> list = getMessagesController().getDialogs(folderId);
        if (list != null) {
            dialogs.addAll(list);
        }
        updateAd();
        if (listView != null && listView.getAdapter() != null) {
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    /** The ad's row, or -1 while the list shows no ad. */
    private int adPosition() {
        if (passcodeSelectMode || isForward || folderId != 0 || AdsChatsListHelper.INSTANCE.getAdHolder() == null) {
            return -1;
        }
        return Math.min(Math.max(AdsChatsListHelper.INSTANCE.getCurrentAdPosition(), 0), dialogs.size());
    }

    /** Takes a loaded ad for the list when it has none, at the row the helper picks. */
    private void updateAd() {
        if (passcodeSelectMode || isForward || folderId != 0 || AdsChatsListHelper.INSTANCE.isAdClosed() || !AdsManager.isAdChatsListEnabled()) {
            return;
        }
        if (AdsChatsListHelper.INSTANCE.getAdHolder() == null) {
            AdsChatsListHelper.INSTANCE.consumeAd(AdsChatsListHelper.INSTANCE.getAdPosition(dialogs.size()));
        }
    }

    private void bindAd(FrameLayout row) {
        AdHolder ad = AdsChatsListHelper.INSTANCE.getAdHolder();
        if (ad == null) {
            return;
        }
        if (adWrapper == null || shownAd != ad) {
            AdDialogCell cell = new AdDialogCell(AdPlacement.CHATS_LIST, this, row.getContext());
            adWrapper = new AdDialogWrapperView(row.getContext(), cell.createAdViewHolder(ad), cell, AdPlacement.CHATS_LIST, this, new AdDialogWrapperView.AdDialogDelegate() {
                @Override
                public boolean isPossibleToClickAd() {
                    return false;
                }

                @Override
                public void onShowAdPopupMenu(AdDialogWrapperView view) {
                }

                @Override
                public void onHideAdPopupMenu() {
                }
            });
            AdsManager.renderAd(AdPlacement.CHATS_LIST, ad, cell.getContainer(), null);
            cell.fixViewIfNeeded(ad);
            shownAd = ad;
        }
        if (adWrapper.getParent() != row) {
            if (adWrapper.getParent() != null) {
                ((ViewGroup) adWrapper.getParent()).removeView(adWrapper);
            }
            row.removeAllViews();
            row.addView(adWrapper, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AdsChatsListHelper.onChatsOpened();
        AdsPlacementVisibility.onChatsListOpened();
        AdsManager.loadAd(AdPlacement.CHATS_LIST);
        updateDialogs();
    }

    @Override
    public void onPause() {
        super.onPause();
        AdsChatsListHelper.onChatsClosed();
        AdsPlacementVisibility.onChatsListClosed();
    }

    private void openDialog(long dialogId) {
        Bundle args = new Bundle();
        if (DialogObject.isUserDialog(dialogId)) {
            args.putLong("user_id", dialogId);
        } else {
            args.putLong("chat_id", -dialogId);
        }
        if (isForward && forwardingMessages != null) {
            ChatActivity chat = new ChatActivity(args);
            if (presentFragment(chat, true)) {
                chat.showFieldPanelForForward(true, forwardingMessages);
            }
            return;
        }
        presentFragment(new ChatActivity(args));
    }

    /** Whether the top of the list, where the fork's banners show, is on screen. */
    public boolean isForkBannerOnScreen() {
        return listView != null && listView.isShown() && !listView.canScrollVertically(-1);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.dialogsNeedReload || id == NotificationCenter.adLoaded) {
            updateDialogs();
        }
    }
}
