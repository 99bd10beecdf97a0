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

import java.util.ArrayList;

public class DialogsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    /** Set when the list was opened to pick the chat that messages are forwarded to. */
    public boolean isForward;
    public ArrayList<MessageObject> forwardingMessages;
    private boolean passcodeSelectMode;
    private int folderId;
    private final ArrayList<TLRPC.Dialog> dialogs = new ArrayList<>();
    private RecyclerView listView;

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
        if (!getMessagesController().dialogsLoaded) {
            getMessagesController().loadDialogs(folderId, 0, 100, true);
        }
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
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
                DialogCell cell = new DialogCell(DialogsActivity.this, parent.getContext(), false, false);
                cell.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                cell.setForeground(Theme.getSelectorDrawable(false));
                cell.setOnClickListener(v -> openDialog(((DialogCell) v).getDialogId()));
                return new RecyclerView.ViewHolder(cell) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((DialogCell) holder.itemView).setDialog(dialogs.get(position));
            }

            @Override
            public int getItemCount() {
                return dialogs.size();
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
        if (listView != null && listView.getAdapter() != null) {
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    private void openDialog(long dialogId) {
        Bundle args = new Bundle();
        if (DialogObject.isUserDialog(dialogId)) {
            args.putLong("user_id", dialogId);
        } else {
            args.putLong("chat_id", -dialogId);
        }
        if (passcodeSelectMode) {
            // The chosen chat's passcode page: a new passcode is set there, an existing one asked for.
            presentFragment(new com.dalsaLix.fork.ui.fragment.ForkPasscodeFragment(null, com.dalsaLix.fork.enums.PasscodeSectionType.DIALOG, dialogId));
            return;
        }
        if (isForward && forwardingMessages != null) {
            ChatActivity chat = new ChatActivity(args);
            if (presentFragment(chat, true)) {
                chat.showFieldPanelForForward(true, forwardingMessages);
            }
            return;
        }
        if (com.dalsaLix.fork.extensions.ForkControllerExtKt.forkController(currentAccount).getPasscodesManager().getSettings().hasDialogPasscode(dialogId)) {
            presentFragment(new com.dalsaLix.fork.ui.fragment.ForkPasscodeFragment(new ChatActivity(args), com.dalsaLix.fork.enums.PasscodeSectionType.DIALOG, dialogId));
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
        if (id == NotificationCenter.dialogsNeedReload) {
            updateDialogs();
        }
    }
}
