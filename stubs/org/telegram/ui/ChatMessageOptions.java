// Stand-in for the messenger core's message options of a chat (the long-press menu of a message) and its
// selection mode: a plain list dialog whose rows call the project's per-message actions where the core's
// menu calls them, with the fork's rows that ContextMenuManager keeps, the quick reaction as ReactionsManager allows it, and a music track's playlist row (see README).
package org.telegram.ui;

import android.os.SystemClock;
import android.view.ViewConfiguration;

import com.dalsaLix.fork.enums.MessagePopupItemType;
import com.dalsaLix.fork.enums.ReactionsDialogType;
import com.dalsaLix.fork.mapper.DialogTypeMappingKt;
import com.dalsaLix.fork.model.settings.reactions.ReactionsSettings;
import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.fork.manager.MusicManager;
import com.dalsaLix.fork.model.settings.context_menu.ContextMenuSettings;
import com.dalsaLix.fork.model.settings.context_menu.MessagePopupItemSettings;
import com.dalsaLix.fork.ui.dialog.CloudDeleteConfirmBottomSheet;
import com.dalsaLix.storage.domain.model.todo.ToDoPriority;
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat;
import com.dalsaLix.storage.domain.model.todo.ToDoTask;
import com.dalsaLix.storage.domain.model.todo.ToDoTaskStatus;
import com.dalsaLix.utils.formatter.HtmlTextFormatter;
import com.dalsaLix.model.chat.BookmarkMessageSourceData;
import com.dalsaLix.utils.helper.BookmarksHelper;
import com.dalsaLix.utils.helper.ToDoHelper;
import com.dalsaLix.utils.helper.tts.TextToSpeechHelper;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.SendMessagesHelper;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.AlertDialog;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ChatMessageOptions {

    private final ChatActivity chat;
    /** The messages picked in selection mode, in the order they were picked. */
    final ArrayList<MessageObject> selected = new ArrayList<>();
    private ActionBarMenuItem multiReplyItem;

    ChatMessageOptions(ChatActivity chat) {
        this.chat = chat;
    }

    private boolean isEnabled(ContextMenuSettings settings, MessagePopupItemType type) {
        MessagePopupItemSettings item = settings.getMessagePopupItems().get(type);
        return item != null && item.isEnabled();
    }

    /** A multi-reply quotes each message with its link, which only a supergroup's or channel's messages have. */
    private boolean canMultiReply(ContextMenuSettings settings) {
        return ChatObject.isChannel(chat.getCurrentChat()) && isEnabled(settings, MessagePopupItemType.MULTI_REPLY);
    }

    /** The message's options: the core's own rows and the fork's, each row running its action. */
    void show(MessageObject message) {
        if (chat.getParentActivity() == null) {
            return;
        }
        ArrayList<CharSequence> titles = new ArrayList<>();
        ArrayList<Runnable> actions = new ArrayList<>();
        if (message.isSummary()) {
            // the chat's AI summary is no message of the chat: it can only be deleted
            titles.add(LocaleController.getString(R.string.Delete));
            actions.add(() -> chat.deleteSummary(message));
            chat.showDialog(new AlertDialog.Builder(chat.getParentActivity())
                    .setItems(titles.toArray(new CharSequence[0]), (dialog, which) -> actions.get(which).run())
                    .create());
            return;
        }
        ContextMenuSettings settings = ForkControllerExtKt.forkController(chat.getCurrentAccount()).getContextMenuManager().getSettings();
        // The message popup's reactions, where the Reactions page allows them in this kind of chat: the quick one.
        ReactionsSettings reactions = ForkControllerExtKt.forkController(chat.getCurrentAccount()).getReactionsManager().getSettings();
        ReactionsDialogType reactionsType = DialogTypeMappingKt.mapToReactions(chat.getDialogType());
        if (reactions.isSettingsEnabled() && reactionsType != null && reactions.isDialogTypeEnabled(reactionsType)) {
            String reaction = chat.getMediaDataController().getDoubleTapReaction();
            titles.add(reaction);
            actions.add(() -> react(message, reaction));
        }
        titles.add(LocaleController.getString(R.string.Select));
        actions.add(() -> toggleSelection(message));
        if (isEnabled(settings, MessagePopupItemType.TRANSLATE) && message.messageText != null && message.messageText.length() > 0) {
            titles.add(MessagePopupItemType.TRANSLATE.getTitle());
            actions.add(() -> chat.presenter.realTimeTranslateMessage(message, LocaleController.getInstance().currentLocaleInfo.shortName, false));
        }
        if (isEnabled(settings, MessagePopupItemType.REMIND)) {
            titles.add(MessagePopupItemType.REMIND.getTitle());
            actions.add(() -> chat.presenter.remindMessage(message.messageText, ZonedDateTime.now().plusHours(1), 1, ChronoUnit.HOURS));
        }
        if (isEnabled(settings, MessagePopupItemType.BOOKMARK)) {
            addBookmarkRow(message, titles, actions);
        }
        if (canMultiReply(settings)) {
            titles.add(MessagePopupItemType.MULTI_REPLY.getTitle());
            actions.add(() -> toggleSelection(message));
        }
        if (ToDoHelper.canShowToDoContextMenu(message)) {
            titles.add(LocaleController.getString(R.string.todo_main_create_task_input_hint));
            actions.add(() -> chat.presenter.createTask(taskOf(message)));
        }
        if (TextToSpeechHelper.canShowTTSContextMenuOption(message)) {
            titles.add(LocaleController.getString(R.string.chat_menu_listen));
            actions.add(() -> chat.presenter.onListen(message, message.messageText.toString()));
        }
        if (message.isMusic()) {
            addPlaylistRow(message, titles, actions);
        }
        if (message.isVoice() || message.isRoundVideo()) {
            titles.add(LocaleController.getString(R.string.fork_premium_voice_to_text_title));
            actions.add(() -> chat.transcribe(message));
        }
        titles.add(LocaleController.getString(R.string.Delete));
        actions.add(() -> askDelete(message));
        chat.showDialog(new AlertDialog.Builder(chat.getParentActivity())
                .setItems(titles.toArray(new CharSequence[0]), (dialog, which) -> actions.get(which).run())
                .create());
    }

    private int lastTappedId;
    private long lastTapTime;

    /** A second tap on the message in a moment sends the quick reaction, where the Reactions page has it on. */
    void onTap(MessageObject message) {
        long now = SystemClock.uptimeMillis();
        boolean doubleTap = message.getId() == lastTappedId && now - lastTapTime < ViewConfiguration.getDoubleTapTimeout();
        lastTappedId = doubleTap ? 0 : message.getId();
        lastTapTime = now;
        ReactionsSettings reactions = ForkControllerExtKt.forkController(chat.getCurrentAccount()).getReactionsManager().getSettings();
        if (doubleTap && reactions.isSettingsEnabled() && reactions.isQuickEnabled()) {
            react(message, chat.getMediaDataController().getDoubleTapReaction());
        }
    }

    /** Puts the account's reaction on the message; the chat reloads its messages with their reactions. */
    private void react(MessageObject message, String emoticon) {
        TLRPC.TL_messages_sendReaction req = new TLRPC.TL_messages_sendReaction();
        req.peer = chat.getMessagesController().getInputPeer(chat.getDialogId());
        req.msg_id = message.getId();
        TLRPC.TL_reactionEmoji reaction = new TLRPC.TL_reactionEmoji();
        reaction.emoticon = emoticon;
        req.reaction.add(reaction);
        chat.getConnectionsManager().sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (response instanceof TLRPC.Updates) {
                chat.getMessagesController().processUpdates((TLRPC.Updates) response, false);
                chat.loadMessages();
            }
        }));
    }

    /** The music track's row: adds it to its chat's playlist in MusicManager, or takes it out, as the core's player button does. */
    private void addPlaylistRow(MessageObject message, ArrayList<CharSequence> titles, ArrayList<Runnable> actions) {
        MusicManager music = ForkControllerExtKt.forkController(chat.getCurrentAccount()).getMusicManager();
        long dialogId = chat.getDialogId();
        boolean inPlaylist = music.getSettings().isMessageInPlaylist(dialogId, message.getId());
        titles.add(LocaleController.getString(inPlaylist ? R.string.RemoveFromPlaylist : R.string.AddToPlaylist));
        actions.add(() -> {
            java.util.List<Integer> ids = Collections.singletonList(message.getId());
            music.editSettings(false, settings -> inPlaylist ? settings.removeFromPlaylist(dialogId, ids) : settings.addToPlaylist(dialogId, ids));
            music.showAddToPlaylistUndoView(chat, !inPlaylist);
        });
    }

    /**
     * Bookmarks: a message not saved yet is forwarded to the bookmarks chat (made first where there is none) and BookmarksHelper
     * keeps it under the copy's id; a saved one (the copy, or its original in a chat whose bookmarks the chat checked) is taken out.
     */
    private void addBookmarkRow(MessageObject message, ArrayList<CharSequence> titles, ArrayList<Runnable> actions) {
        boolean inBookmarks = chat.getDialogId() == -BookmarksHelper.getChatId();
        List<Integer> ids = inBookmarks ? Collections.singletonList(message.getId())
                : chat.hasBookmarks ? new ArrayList<>(BookmarksHelper.getRuntimeCacheBookmarkedMessageIds(chat.getDialogId())) : Collections.emptyList();
        for (BookmarkMessageSourceData bookmark : BookmarksHelper.INSTANCE.loadBookmarksForMessages(ids).blockingGet().values()) {
            if (inBookmarks || bookmark.getOriginalMessageId() == message.getId()) {
                titles.add(LocaleController.getString(R.string.RemoveFromBookmarks));
                actions.add(() -> {
                    ArrayList<Integer> copy = new ArrayList<>(Collections.singletonList(bookmark.getMessageId()));
                    chat.getMessagesController().deleteMessages(copy, null, null, -BookmarksHelper.getChatId(), 0, true, 0, null, chat::loadMessages);
                    BookmarksHelper.deleteBookmark(copy);
                });
                return;
            }
        }
        if (!inBookmarks) {
            titles.add(MessagePopupItemType.BOOKMARK.getTitle());
            actions.add(() -> saveToBookmarks(message));
        }
    }

    private void saveToBookmarks(MessageObject message) {
        if (BookmarksHelper.getChatId() == -1L) {
            BookmarksHelper.startChatCreationFlow(chat.getParentActivity(), () -> saveToBookmarks(message));
            return;
        }
        int localId = SendMessagesHelper.getInstance(chat.getCurrentAccount()).forwardMessage(message, -BookmarksHelper.getChatId());
        BookmarksHelper.onMessageSavingBookmarksStarted(localId, message);
    }

    /** A task of the message's text for the signed-in account, as the to-do screen makes one. */
    private ToDoTask taskOf(MessageObject message) {
        String text = String.valueOf(message.messageText);
        return new ToDoTask(ToDoTaskStatus.IN_PROGRESS, "", text.split("\n", 2)[0], HtmlTextFormatter.mapFormattedTextToHtml(message.messageText),
                null, null, null, null, String.valueOf(chat.getUserConfig().getClientUserId()), ToDoPriority.NONE, ToDoRepeat.NONE, false);
    }

    boolean isSelecting() {
        return !selected.isEmpty();
    }

    boolean isSelected(MessageObject message) {
        return selected.contains(message);
    }

    /** Adds the message to the selection or takes it out; the action mode shows while any is selected. */
    void toggleSelection(MessageObject message) {
        boolean wasSelecting = isSelecting();
        if (!selected.remove(message)) {
            selected.add(message);
        }
        if (multiReplyItem == null && chat.getActionBar() != null) {
            multiReplyItem = chat.getActionBar().createMenu().addItem(0, MessagePopupItemType.MULTI_REPLY.getTitle());
            multiReplyItem.setOnClickListener(v -> multiReply());
        }
        if (multiReplyItem != null) {
            boolean enabled = canMultiReply(ForkControllerExtKt.forkController(chat.getCurrentAccount()).getContextMenuManager().getSettings());
            multiReplyItem.setVisibility(isSelecting() && enabled ? android.view.View.VISIBLE : android.view.View.GONE);
        }
        if (!wasSelecting && isSelecting()) {
            chat.presenter.checkActionModeOptionsHint();
        }
        chat.onSelectionChanged();
    }

    /** Replies to the selected messages at once: the reply's text goes to the input field. */
    private void multiReply() {
        ArrayList<MessageObject> messages = new ArrayList<>(selected);
        Collections.sort(messages, (a, b) -> Integer.compare(a.getId(), b.getId()));
        chat.presenter.prepareMultiReply(messages, chat.getCurrentChat());
        for (MessageObject message : messages) {
            toggleSelection(message);
        }
    }

    /** Deletes the message for this account, or for both sides; the latter asks first where the Confirmation page's switch is on. */
    private void askDelete(MessageObject message) {
        chat.showDialog(new AlertDialog.Builder(chat.getParentActivity())
                .setMessage(LocaleController.getString(R.string.chat_message_delete_alert))
                .setPositiveButton(LocaleController.getString(R.string.chat_message_delete_for_all), (d, w) -> {
                    if (ForkControllerExtKt.forkController(chat.getCurrentAccount()).getOtherManager().getSettings().isDeleteCloudConfirmationEnabled()) {
                        chat.showDialog(new CloudDeleteConfirmBottomSheet(chat, () -> delete(message, true)));
                    } else {
                        delete(message, true);
                    }
                })
                .setNeutralButton(LocaleController.getString(R.string.chat_message_delete_for_me), (d, w) -> delete(message, false))
                .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                .create());
    }

    private void delete(MessageObject message, boolean forAll) {
        chat.getMessagesController().deleteMessages(new ArrayList<>(Collections.singletonList(message.getId())), null, null, chat.getDialogId(),
                0, forAll, 0, null, chat::loadMessages);
    }
}
