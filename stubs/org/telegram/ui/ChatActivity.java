// Stand-in for the messenger core's ChatActivity: one chat's screen, with its messages (loaded through MessagesController), the input field, and the members that the project's chat features call (see README).
package org.telegram.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaLix.model.common.deeplink.DeepLinkParams;
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent;
import com.dalsaLix.ui.export.settings.ChatHistoryExportBottomSheet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.ChatActivityEnterView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.SizeNotifierFrameLayout;

import java.util.ArrayList;
import java.util.Collections;

public class ChatActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    private static final int menu_export_history = 10;

    /** The chat's colours; the chat's sheets draw with it. */
    public class ThemeDelegate implements Theme.ResourcesProvider {
        @Override
        public int getColor(int key) {
            return Theme.getColor(key);
        }
    }

    /** The part of a message that a reply quotes. */
    public static class ReplyQuote {
    }

    public final ThemeDelegate themeDelegate = new ThemeDelegate();
    public TLRPC.Chat currentChat;
    public TLRPC.User currentUser;
    public long dialogId;
    public ChatActivityEnterView chatActivityEnterView;
    public RecyclerListView chatListView;
    private final ArrayList<MessageObject> messages = new ArrayList<>();
    private ArrayList<MessageObject> forwardingMessages;
    private boolean shouldReopenAiChat;
    private boolean selectedMode;
    private DeepLinkParams pendingDeepLinkParams;

    public ChatActivity(Bundle args) {
        super(args);
    }

    /** The chat with a user (or bot) by id. */
    public static ChatActivity of(long userId) {
        Bundle args = new Bundle();
        args.putLong("user_id", userId);
        return new ChatActivity(args);
    }

    @Override
    public boolean onFragmentCreate() {
        long chatId = arguments.getLong("chat_id", 0);
        long userId = arguments.getLong("user_id", 0);
        if (chatId != 0) {
            currentChat = getMessagesController().getChat(chatId);
            dialogId = -chatId;
        } else if (userId != 0) {
            currentUser = getMessagesController().getUser(userId);
            dialogId = userId;
        } else {
            dialogId = arguments.getLong("dialog_id", 0);
        }
        getNotificationCenter().addObserver(this, NotificationCenter.messagesDidLoad);
        getNotificationCenter().addObserver(this, NotificationCenter.dialogsNeedReload);
        loadMessages();
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesDidLoad);
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
        super.onFragmentDestroy();
    }

    private void loadMessages() {
        getMessagesController().loadMessages(dialogId, 0L, false, 100, 0, 0, false, 0, classGuid,
                DialogObject.isUserDialog(dialogId) ? 2 : 0, 0, 0, 0, 0, 0, false);
    }

    @Override
    public View createView(Context context) {
        CharSequence title = currentChat != null ? currentChat.title : currentUser != null ? UserObject.getUserName(currentUser) : String.valueOf(dialogId);
        StandInScreen.setupActionBar(this, actionBar, title, true);
        if (actionBar != null) {
            ActionBarMenuItem other = actionBar.createMenu().addItem(0, R.drawable.ic_ab_other);
            other.setContentDescription("More options");
            other.addSubItem(menu_export_history, LocaleController.getString(R.string.chat_export_history_dialog_title));
            ActionBar.ActionBarMenuOnItemClick back = actionBar.actionBarMenuOnItemClick;
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == menu_export_history) {
                        openHistoryExport();
                    } else if (back != null) {
                        back.onItemClick(id);
                    }
                }
            });
        }
        SizeNotifierFrameLayout frame = new SizeNotifierFrameLayout(context);
        frame.setBackgroundColor(0xffd6e4ef);
        chatListView = new RecyclerListView(context, themeDelegate);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setStackFromEnd(true);
        chatListView.setLayoutManager(layoutManager);
        chatListView.setPadding(0, ActionBar.getCurrentActionBarHeight(), 0, AndroidUtilities.dp(4));
        chatListView.setClipToPadding(false);
        chatListView.setAdapter(new RecyclerListView.SelectionAdapter() {
            @Override
            public boolean isEnabled(RecyclerView.ViewHolder holder) {
                return false;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                ChatMessageCell cell = new ChatMessageCell(parent.getContext(), currentAccount);
                cell.isChat = currentChat != null;
                cell.setDelegate(new ChatMessageCell.ChatMessageCellDelegate() {
                    @Override
                    public void didPressUrl(ChatMessageCell cell, CharacterStyle url, boolean longPress) {
                        didPressMessageUrl(url, longPress, cell.getMessageObject(), cell);
                    }

                    @Override
                    public boolean canPerformActions() {
                        return true;
                    }
                });
                cell.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                return new RecyclerListView.Holder(cell);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((ChatMessageCell) holder.itemView).setMessageObject(messages.get(position), null, false, false, position == 0);
            }

            @Override
            public int getItemCount() {
                return messages.size();
            }
        });
        frame.addView(chatListView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, 0, 0, 0, 0, 48));
        chatActivityEnterView = new ChatActivityEnterView(getParentActivity(), frame, this, true);
        chatActivityEnterView.setDelegate(new ChatActivityEnterView.ChatActivityEnterViewDelegate() {
            @Override
            public void onMessageSend(CharSequence message, boolean notify, int scheduleDate, int effect, long payStars) {
                sendText(message);
            }
        });
        frame.addView(chatActivityEnterView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        fragmentView = frame;
        return fragmentView;
    }

    /** Sends the text, then the messages waiting in the forward panel (as their text). */
    private void sendText(CharSequence text) {
        SendMessagesHelper helper = SendMessagesHelper.getInstance(currentAccount);
        if (text != null && !text.toString().trim().isEmpty()) {
            helper.sendMessage(SendMessagesHelper.SendMessageParams.of(text.toString(), dialogId));
        }
        if (forwardingMessages != null) {
            for (MessageObject message : forwardingMessages) {
                helper.sendMessage(SendMessagesHelper.SendMessageParams.of(String.valueOf(message.messageText), dialogId));
            }
            forwardingMessages = null;
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.dialogsNeedReload) {
            // New messages (ours, once the server has them, or incoming) reach the dialogs first.
            loadMessages();
        } else if (id == NotificationCenter.messagesDidLoad && args.length > 10 && Integer.valueOf(classGuid).equals(args[10])) {
            messages.clear();
            @SuppressWarnings("unchecked")
            ArrayList<MessageObject> loaded = (ArrayList<MessageObject>) args[2];
            messages.addAll(loaded);
            Collections.sort(messages, (a, b) -> Integer.compare(a.getId(), b.getId()));
            if (chatListView != null && chatListView.getAdapter() != null) {
                chatListView.getAdapter().notifyDataSetChanged();
                chatListView.scrollToPosition(Math.max(0, messages.size() - 1));
            }
        }
    }

    /** The export's settings sheet for this chat, from its oldest loaded message on. */
    public void openHistoryExport() {
        CharSequence title = currentChat != null ? currentChat.title : currentUser != null ? UserObject.getUserName(currentUser) : String.valueOf(dialogId);
        int minDate = messages.isEmpty() ? 0 : messages.get(0).messageOwner.date;
        showDialog(new ChatHistoryExportBottomSheet(this, currentAccount, dialogId, 0, title.toString(), minDate, AnalyticsEvent.ChatHistoryExport.Source.CHAT));
    }

    /** Handles a deep link's parameters (e.g. AI credits) aimed at this chat; the same as the "deeplink_params" argument. */
    public void checkDeepLinkParams(DeepLinkParams params) {
        pendingDeepLinkParams = params;
    }

    public long getDialogId() {
        return dialogId;
    }

    public TLRPC.Chat getCurrentChat() {
        return currentChat;
    }

    public TLRPC.User getCurrentUser() {
        return currentUser;
    }

    public boolean isPeerNoForwards() {
        return getMessagesController().isPeerNoForwards(dialogId);
    }

    /** Whether messages are being selected (the action mode is on). */
    public boolean isSelectedMode() {
        return selectedMode;
    }

    public boolean isInPreviewMode() {
        return false;
    }

    /** Wiggles the chat to show that an action is refused. */
    public void shakeContent() {
        if (fragmentView != null) {
            AndroidUtilities.shakeViewSpring(fragmentView, 5);
        }
    }

    public void setShouldReopenAiChat(boolean value) {
        shouldReopenAiChat = value;
    }

    /** Opens the input's panel that shows the messages to forward here. */
    public void showFieldPanelForForward(boolean show, ArrayList<MessageObject> messagesToForward) {
        forwardingMessages = show ? messagesToForward : null;
    }

    /** A tap on a link of a message: URLs open in the browser, other spans run their own click. */
    public void didPressMessageUrl(CharacterStyle url, boolean longPress, MessageObject messageObject, ChatMessageCell cell) {
        if (url == null || getParentActivity() == null) {
            return;
        }
        if (longPress) {
            if (url instanceof URLSpan) {
                AndroidUtilities.addToClipboard(((URLSpan) url).getURL());
            }
        } else if (url instanceof URLSpan) {
            Browser.openUrl(getParentActivity(), ((URLSpan) url).getURL());
        } else if (url instanceof ClickableSpan) {
            ((ClickableSpan) url).onClick(cell != null ? cell : fragmentView);
        }
    }

    /** Runs a message menu action on a message from outside the chat's own menu: 2 forwards, 3 copies, others share its text. */
    public void portMessageAction(MessageObject messageObject, int option) {
        if (messageObject == null) {
            return;
        }
        if (option == 3) {
            AndroidUtilities.addToClipboard(messageObject.messageText);
        } else if (option == 2) {
            Bundle args = new Bundle();
            args.putBoolean("onlySelect", true);
            DialogsActivity dialogs = new DialogsActivity(args);
            dialogs.isForward = true;
            dialogs.forwardingMessages = new ArrayList<>(Collections.singletonList(messageObject));
            presentFragment(dialogs);
        } else if (getParentActivity() != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, String.valueOf(messageObject.messageText));
            getParentActivity().startActivity(Intent.createChooser(intent, null));
        }
    }
}
