// Stand-in for the messenger core's ChatActivity: one chat's screen, with its messages (loaded through MessagesController), the input field, and the members that the project's chat features call (see README).
package org.telegram.ui;

import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalsaLix.fork.enums.ChatAttachAlertButtonType;
import com.dalsaLix.fork.enums.DialogType;
import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.fork.mapper.DialogTypeMappingKt;
import com.dalsaLix.fork.model.settings.chat_attach_alert.ChatAttachAlertSettings;
import com.dalsaLix.fork.model.settings.OtherSettings;
import org.telegram.ui.Components.ChatAttachAlert;
import org.telegram.ui.Components.TranscribeButton;
import com.dalsaLix.fork.enums.ForkPremiumFeatureData;
import com.dalsaLix.fork.ui.deleteownmessages.DeleteOwnMessagesFeature;
import com.dalsaLix.manager.chat.ChatContextManager;
import com.dalsaLix.model.common.deeplink.DeepLinkParams;
import com.dalsaLix.model.translation.TranslationLanguageUiModel;
import com.dalsaLix.storage.domain.model.Result;
import com.dalsaLix.storage.domain.interactor.translate.TranslationInteractor;
import com.dalsaLix.storage.domain.model.translation.Translation;
import com.dalsaLix.storage.domain.model.ai.AiBotChatAction;
import com.dalsaLix.storage.domain.model.ai.AiCreditsAltPaymentData;
import com.dalsaLix.storage.domain.model.ai.chat.AiChatPrompt;
import com.dalsaLix.storage.domain.model.todo.ToDoTask;
import com.dalsaLix.storage.domain.utils.system.ResourceManager;
import com.dalsaLix.ui.ai.chat.AiChatBottomSheet;
import com.dalsaLix.ui.ai.chat.AiChatMessageItem;
import com.dalsaLix.ui.ai.chat.MenuItem;
import com.dalsaLix.ui.common.AiCreditsBalanceBottomSheetDialog;
import com.dalsaLix.fork.manager.TranslationsManager;
import com.dalsaLix.fork.model.settings.translations.DialogTranslationSettings;
import com.dalsaLix.fork.ui.dialog.DialogTranslationSettingsDialog;
import com.dalsaLix.utils.helper.BookmarksHelper;
import com.dalsaLix.fork.ui.view.AiChatCreditsView;
import com.dalsaLix.utils.helper.ForkPremiumHelper;
import com.dalsaLix.ui.bookmarks.BookmarksIntroBottomSheet;
import com.dalsaLix.ui.chat.ChatPresenter;
import com.dalsaLix.ui.chat.ChatView;
import com.dalsaLix.ui.chat.ai.ChatAiPresenter;
import com.dalsaLix.ui.chat.ai.ChatAiView;
import com.dalsaLix.utils.helper.AiChatHelper;
import com.dalsaLix.utils.helper.CallInviteHelper;
import com.dalsaLix.utils.helper.GroupCallUnsupportedAlert;
import com.dalsaLix.utils.helper.referral.TelegramLinkHelper;
import com.dalsaLix.fork.extensions.ForkControllerExtKt;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import org.koin.core.parameter.ParametersHolderKt;
import org.koin.java.KoinJavaComponent;
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent;
import com.dalsaLix.common.IdFabric;
import com.dalsaLix.ui.export.settings.ChatHistoryExportBottomSheet;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLoader;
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
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatActionCell;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.Bulletin;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ChatActivityEnterView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.SizeNotifierFrameLayout;
import org.telegram.ui.Components.voip.VoIPHelper;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate, ChatView, ChatAiView {

    private static final int menu_export_history = 10;
    /** A gram transfer's row: its card in a ChatActionCell. */
    private static final int VIEW_TYPE_GRAM_TRANSFER = 2;
    private static final int menu_ask_ai = 11;
    private static final int menu_summarize = 12;
    private static final int menu_translate = 13;
    private static final int menu_listen = 14;
    private static final int menu_remind = 15;
    private static final int menu_delete_chat = 16;
    private static final int menu_call = 17;
    private static final int menu_translation_settings = 18;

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
    final ArrayList<MessageObject> messages = new ArrayList<>();
    private ArrayList<MessageObject> forwardingMessages;
    private boolean shouldReopenAiChat;
    /** The chat's fork features (to-do, translation, text to speech, ...) and its AI (summaries, the AI chat). */
    public ChatPresenter presenter;
    /** The long-press menu of a message and the selection of messages. */
    final ChatMessageOptions messageOptions = new ChatMessageOptions(this);
    private final ChatMemberOptions memberOptions = new ChatMemberOptions(this);
    public ChatAiPresenter aiPresenter;
    private AiChatBottomSheet aiChatBottomSheet;
    private AlertDialog loadingDialog;
    private int minSummarizeMessagesCount;
    private float aiCreditsBalance;
    /** Whether this chat's messages have copies in the bookmarks chat (BookmarksHelper's check, then each save). */
    boolean hasBookmarks;
    private int bookmarksLoadIndex;
    /** The voice messages whose files load for their transcription, by file name. */
    private final HashMap<String, MessageObject> transcribing = new HashMap<>();
    /** The channel's or bot's sponsored place (the app's ads). */
    private ChatAds chatAds;
    /** In the AI bot's chat: the credits in its header, and its actions above the input. */
    private AiChatCreditsView aiCreditsView;
    private android.widget.LinearLayout aiActionsView;
    private List<AiBotChatAction> aiBotActions;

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
        getNotificationCenter().addObserver(this, NotificationCenter.stopWordsFiltersUpdated);
        loadMessages();
        // A bot opened to be started (an ad's click action): its command goes to it, with the start
        // parameter as a bot receives it, and the start is announced for the ad's undo.
        if (currentUser != null && currentUser.bot && arguments.getBoolean("auto_activate_bot")) {
            String parameter = arguments.getString("bot_start_parameter");
            SendMessagesHelper.getInstance(currentAccount).sendMessage(SendMessagesHelper.SendMessageParams.of(
                    arguments.getString("bot_start_command", "/start") + (parameter != null ? " " + parameter : ""), dialogId));
            AndroidUtilities.runOnUIThread(() -> getNotificationCenter().postNotificationName(NotificationCenter.adsAutoActionBotStartFired, dialogId));
        }
        // Both presenters share one ChatContextManager, as their Koin factories expect.
        ChatContextManager chatContext = KoinJavaComponent.get(ChatContextManager.class, null, () -> ParametersHolderKt.parametersOf(dialogId));
        presenter = KoinJavaComponent.get(ChatPresenter.class, null, () -> ParametersHolderKt.parametersOf(chatContext));
        aiPresenter = KoinJavaComponent.get(ChatAiPresenter.class, null, () -> ParametersHolderKt.parametersOf(chatContext, null));
        chatAds = new ChatAds(this);
        presenter.attachView(this);
        aiPresenter.attachView(this);
        getNotificationCenter().addObserver(this, NotificationCenter.bookmarkedMessagesAdded);
        getNotificationCenter().addObserver(this, NotificationCenter.fileLoaded);
        getNotificationCenter().addObserver(this, NotificationCenter.fileLoadFailed);
        BookmarksHelper.checkDialogHasBookmarks(dialogId, has -> hasBookmarks = has);
        return super.onFragmentCreate();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A deep link's parameters that opened this chat (AI credits), else the credits sheet that a purchase left.
        DeepLinkParams params = arguments != null ? arguments.getParcelable("deeplink_params") : null;
        if (params != null) {
            arguments.remove("deeplink_params");
            aiPresenter.checkAiDeeplinkParams(params);
        } else {
            aiPresenter.checkAiCreditsBalanceDialogReopen();
        }
    }

    @Override
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        if (isOpen && !backward) {
            presenter.onOpenTransitionAnimationEnd();
        }
    }

    @Override
    public void onFragmentDestroy() {
        getNotificationCenter().removeObserver(this, NotificationCenter.messagesDidLoad);
        getNotificationCenter().removeObserver(this, NotificationCenter.dialogsNeedReload);
        getNotificationCenter().removeObserver(this, NotificationCenter.bookmarkedMessagesAdded);
        getNotificationCenter().removeObserver(this, NotificationCenter.fileLoaded);
        getNotificationCenter().removeObserver(this, NotificationCenter.fileLoadFailed);
        getNotificationCenter().removeObserver(this, NotificationCenter.stopWordsFiltersUpdated);
        presenter.detachView(this);
        presenter.onDestroy();
        aiPresenter.detachView(this);
        aiPresenter.onDestroy();
        if (chatActivityEnterView != null) {
            chatActivityEnterView.onDestroy();
        }
        chatAds.destroy();
        super.onFragmentDestroy();
    }

    void loadMessages() {
        getMessagesController().loadMessages(dialogId, 0L, false, 100, 0, 0, false, 0, classGuid,
                DialogObject.isUserDialog(dialogId) ? 2 : 0, 0, 0, 0, 0, 0, false);
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, getChatTitle(), true);
        if (actionBar != null) {
            // A tap on the chat's header opens its profile.
            actionBar.setOnClickListener(v -> openProfile());
            if (currentChat != null || currentUser != null && !currentUser.bot) {
                actionBar.createMenu().addItem(menu_call, R.drawable.fork_filter_icon_telephone).setContentDescription(LocaleController.getString(R.string.Call));
            }
            if (currentUser != null && AiChatHelper.isFeatureEnabled() && currentUser.id == AiChatHelper.getBotId()) {
                // the AI bot's chat: its credits, a tap opens their sheet
                aiCreditsView = new AiChatCreditsView(context);
                aiCreditsView.setContentDescription(LocaleController.getString(R.string.ai_credits_balance_description));
                aiCreditsView.setBalance(aiCreditsBalance);
                aiCreditsView.setOnClickListener(v -> aiPresenter.onAiCreditsBalanceClick(AnalyticsEvent.AiBalanceOpenSource.AI_BOT_CHAT));
                actionBar.createMenu().addView(aiCreditsView, LayoutHelper.createLinear(56, LayoutHelper.MATCH_PARENT));
            }
            ActionBarMenuItem other = actionBar.createMenu().addItem(0, R.drawable.ic_ab_other);
            other.setContentDescription("More options");
            other.addSubItem(menu_export_history, LocaleController.getString(R.string.chat_export_history_dialog_title));
            other.addSubItem(menu_ask_ai, LocaleController.getString(R.string.chat_menu_ask_ai));
            other.addSubItem(menu_summarize, LocaleController.getString(R.string.chat_menu_summarize));
            other.addSubItem(menu_translate, LocaleController.getString(R.string.TranslateMessage));
            other.addSubItem(menu_translation_settings, LocaleController.getString(R.string.chat_menu_translation_settings));
            other.addSubItem(menu_listen, LocaleController.getString(R.string.chat_menu_listen));
            other.addSubItem(menu_remind, LocaleController.getString(R.string.chat_menu_remind));
            other.addSubItem(menu_delete_chat, LocaleController.getString(R.string.Delete));
            ActionBar.ActionBarMenuOnItemClick back = actionBar.actionBarMenuOnItemClick;
            actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
                @Override
                public void onItemClick(int id) {
                    if (id == menu_export_history) {
                        openHistoryExport();
                    } else if (id == menu_ask_ai) {
                        openAiChat();
                    } else if (id == menu_summarize) {
                        summarizeUnread();
                    } else if (id >= menu_translate && id <= menu_remind) {
                        onLastMessageAction(id);
                    } else if (id == menu_delete_chat) {
                        deleteChat();
                    } else if (id == menu_call) {
                        startCall();
                    } else if (id == menu_translation_settings) {
                        presenter.loadTextTranslateLanguages();
                    } else if (back != null) {
                        back.onItemClick(id);
                    }
                }
            });
        }
        SizeNotifierFrameLayout frame = new SizeNotifierFrameLayout(context);
        frame.setBackgroundColor(0xffd6e4ef);
        ChatEffectView.add(this, frame);
        chatListView = new RecyclerListView(context, themeDelegate);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setStackFromEnd(true);
        chatListView.setLayoutManager(layoutManager);
        chatListView.setPadding(0, 0, 0, AndroidUtilities.dp(4));
        chatListView.setClipToPadding(false);
        chatListView.setAdapter(new RecyclerListView.SelectionAdapter() {
            @Override
            public boolean isEnabled(RecyclerView.ViewHolder holder) {
                return true;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                if (viewType == ChatAds.VIEW_TYPE_AD) {
                    return chatAds.createRow(parent);
                }
                if (viewType == VIEW_TYPE_GRAM_TRANSFER) {
                    ChatActionCell cell = new ChatActionCell(parent.getContext());
                    cell.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                    return new RecyclerListView.Holder(cell);
                }
                ChatMessageCell cell = new ChatMessageCell(parent.getContext(), currentAccount);
                MessageGestures.attach(ChatActivity.this, cell);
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

                    @Override
                    public void didPressUserAvatar(ChatMessageCell cell, TLRPC.User user, float touchX, float touchY, boolean asForward) {
                        if (!memberOptions.show(user, true)) {
                            Bundle args = new Bundle();
                            args.putLong("user_id", user.id);
                            presentFragment(new ProfileActivity(args));
                        }
                    }

                    @Override
                    public boolean didLongPressUserAvatar(ChatMessageCell cell, TLRPC.User user, float touchX, float touchY) {
                        return memberOptions.show(user, false);
                    }
                });
                cell.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                return new RecyclerListView.Holder(cell);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (chatAds.rowAt(position) != null) {
                    chatAds.bindRow(holder, position);
                    return;
                }
                position = chatAds.messageAt(position);
                if (holder.itemView instanceof ChatActionCell) {
                    MessageObject message = messages.get(position);
                    ((ChatActionCell) holder.itemView).setGramTransfer(currentAccount, message.isOutOwner(), (TLRPC.TL_messageActionGramTransfer) message.messageOwner.action);
                    return;
                }
                ((ChatMessageCell) holder.itemView).setMessageObject(messages.get(position), null, false, false, position == 0);
                ChatEffectView.playSticker(ChatActivity.this, frame, messages.get(position));
                ((ChatMessageCell) holder.itemView).setHighlighted(messageOptions.isSelected(messages.get(position)));
            }

            @Override
            public int getItemViewType(int position) {
                return chatAds.rowAt(position) != null ? ChatAds.VIEW_TYPE_AD : messages.get(chatAds.messageAt(position)).messageOwner.action instanceof TLRPC.TL_messageActionGramTransfer ? VIEW_TYPE_GRAM_TRANSFER : 0;
            }

            @Override
            public int getItemCount() {
                return messages.size() + chatAds.rowCount();
            }
        });
        // A long press opens the message's options; while messages are selected, a tap picks one more or drops it.
        chatListView.setOnItemLongClickListener((view, position) -> {
            if (chatAds.rowAt(position) != null) {
                return false;
            }
            messageOptions.show(messages.get(chatAds.messageAt(position)));
            return true;
        });
        chatListView.setOnItemClickListener((view, position) -> {
            if (chatAds.rowAt(position) != null) {
                return;
            }
            position = chatAds.messageAt(position);
            if (messageOptions.isSelecting()) {
                messageOptions.toggleSelection(messages.get(position));
            } else if (position < messages.size() && messages.get(position).isVideo()) {
                PhotoViewer.getInstance().openVideo(getParentActivity(), messages.get(position));
            } else if (position < messages.size()) {
                messageOptions.onTap(messages.get(position));
            }
        });
        frame.addView(chatListView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, 0, 0, 0, 0, 48));
        chatAds.attach(frame);
        chatActivityEnterView = new ChatActivityEnterView(getParentActivity(), frame, this, true);
        chatActivityEnterView.setDelegate(new ChatActivityEnterView.ChatActivityEnterViewDelegate() {
            @Override
            public void onMessageSend(CharSequence message, boolean notify, int scheduleDate, int effect, long payStars) {
                sendText(message, notify);
            }

            @Override
            public void onAttachButtonPressed() {
                openAttachMenu();
            }
        });
        frame.addView(chatActivityEnterView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        aiActionsView = new android.widget.LinearLayout(context);
        aiActionsView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        aiActionsView.setVisibility(View.GONE);
        frame.addView(aiActionsView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 40, android.view.Gravity.BOTTOM, 0, 0, 0, 48));
        if (aiBotActions != null) {
            setupAiBotActions(aiBotActions);
        }
        NextUnreadChat.add(this, frame);
        fragmentView = frame;
        return fragmentView;
    }

    /** The attach menu, with the buttons that the attach settings page keeps for this kind of chat. */
    public ChatAttachAlert openAttachMenu() {
        ChatAttachAlertSettings settings = (ChatAttachAlertSettings) ForkControllerExtKt.forkController(currentAccount).getChatAttachAlertManager().getSettings();
        ArrayList<CharSequence> titles = new ArrayList<>();
        for (ChatAttachAlertButtonType button : settings.getEnabledButtons(DialogTypeMappingKt.mapToChatAttachAlert(getDialogType()))) {
            // as on the settings page, money only where the wallet is available
            if (button != ChatAttachAlertButtonType.MONEY || getMessagesController().config.walletAvailable.get()) {
                titles.add(button.getTitle());
            }
        }
        ChatAttachAlert alert = new ChatAttachAlert(getParentActivity(), this, false, false, false, getResourceProvider());
        alert.setButtons(titles);
        showDialog(alert);
        return alert;
    }

    /** Sends the text; where the chat's translation settings translate what is sent, its translation goes instead (a failed one puts the text back in the field). */
    private void sendText(CharSequence text, boolean notify) {
        DialogTranslationSettings translation = getTranslationSettings();
        if (!translation.isOutgoingTranslationEnabled() || text == null || text.toString().trim().isEmpty()) {
            sendMessages(text, notify);
            return;
        }
        TranslationInteractor translator = KoinJavaComponent.get(TranslationInteractor.class);
        translator.translateRealtime(text.toString(), null, translation.getOutgoingTargetLangCode())
                .filter(result -> !result.isLoading())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result instanceof Result.Success) {
                        sendMessages(((Translation) result.getData()).getTranslation(), notify);
                    } else {
                        chatActivityEnterView.setFieldText(text);
                        showErrorBulletin(result.getError() != null && result.getError().getMessage() != null ? result.getError().getMessage() : LocaleController.getString(R.string.common_error_unexpected));
                    }
                }, error -> chatActivityEnterView.setFieldText(text));
    }

    /** Sends the text, then the messages waiting in the forward panel (as their text). */
    private void sendMessages(CharSequence text, boolean notify) {
        SendMessagesHelper helper = SendMessagesHelper.getInstance(currentAccount);
        if (text != null && !text.toString().trim().isEmpty()) {
            // the field's styles (the formatting panel's) go as the message's entities
            CharSequence[] message = {text};
            ArrayList<TLRPC.MessageEntity> entities = getMediaDataController().getEntities(message, true);
            // the Sending page's font: the whole text goes in it (a rich one only while the account may use it)
            OtherSettings other = (OtherSettings) ForkControllerExtKt.forkController(currentAccount).getOtherManager().getSettings();
            TLRPC.MessageEntity font = null;
            switch (other.getSentMessageFont().orDefaultIfUnavailable(currentAccount)) {
                case BOLD: font = new TLRPC.TL_messageEntityBold(); break;
                case ITALIC: font = new TLRPC.TL_messageEntityItalic(); break;
                case MONO: font = new TLRPC.TL_messageEntityCode(); break;
                case SPOILER: font = new TLRPC.TL_messageEntitySpoiler(); break;
                default: break;
            }
            if (font != null) {
                font.length = message[0].length();
                entities.add(font);
            }
            SendMessagesHelper.SendMessageParams params = SendMessagesHelper.SendMessageParams.of(message[0].toString(), dialogId);
            params.entities = entities;
            params.notify = notify;
            params.replyToMsg = chatActivityEnterView.getReplyingMessageObject();
            helper.sendMessage(params);
            chatActivityEnterView.setReplyingMessageObject(null, true);
        }
        if (forwardingMessages != null) {
            // the Sending page's combine choice: several forwarded messages go as one
            boolean combine = ((OtherSettings) ForkControllerExtKt.forkController(currentAccount).getOtherManager().getSettings()).isCombineMessagesEnabled();
            StringBuilder combined = new StringBuilder();
            for (MessageObject message : forwardingMessages) {
                if (combine) {
                    combined.append(combined.length() > 0 ? "\n" : "").append(message.messageText);
                    continue;
                }
                SendMessagesHelper.SendMessageParams params = SendMessagesHelper.SendMessageParams.of(String.valueOf(message.messageText), dialogId);
                params.notify = notify;
                helper.sendMessage(params);
            }
            if (combined.length() > 0) {
                SendMessagesHelper.SendMessageParams params = SendMessagesHelper.SendMessageParams.of(combined.toString(), dialogId);
                params.notify = notify;
                helper.sendMessage(params);
            }
            forwardingMessages = null;
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.dialogsNeedReload) {
            // New messages (ours, once the server has them, or incoming) reach the dialogs first.
            loadMessages();
        } else if (id == NotificationCenter.bookmarkedMessagesAdded && Long.valueOf(dialogId).equals(args[0])) {
            hasBookmarks = true;
        } else if ((id == NotificationCenter.fileLoaded || id == NotificationCenter.fileLoadFailed) && transcribing.containsKey(args[0])) {
            MessageObject message = transcribing.remove(args[0]);
            if (id == NotificationCenter.fileLoaded) {
                presenter.processVoiceToText(message, (File) args[1]);
            } else {
                onVoiceToTextCompleted(message, null);
            }
        } else if (id == NotificationCenter.stopWordsFiltersUpdated) {
            // the messages filters changed (or the premium that they need): the shown messages are checked again
            boolean changed = false;
            for (MessageObject message : messages) {
                changed |= message.checkStopWords();
            }
            if (changed) {
                refreshMessages();
            }
        } else if (id == NotificationCenter.messagesDidLoad && args.length > 10 && Integer.valueOf(classGuid).equals(args[10])) {
            @SuppressWarnings("unchecked")
            ArrayList<MessageObject> loaded = (ArrayList<MessageObject>) args[2];
            // A reloaded message keeps the translation that the chat showed of it.
            for (MessageObject shown : messages) {
                for (MessageObject message : loaded) {
                    if (message.getId() == shown.getId() && shown.messageOwner.translatedText != null) {
                        message.messageOwner.translatedText = shown.messageOwner.translatedText;
                        message.messageOwner.translatedToLanguage = shown.messageOwner.translatedToLanguage;
                        message.messageText = shown.messageText;
                    }
                }
            }
            boolean opening = messages.isEmpty();
            messages.clear();
            messages.addAll(loaded);
            Collections.sort(messages, (a, b) -> Integer.compare(a.getId(), b.getId()));
            if (opening && (int) args[6] > 0) {
                // a chat opened with unread messages offers their summary
                aiPresenter.checkUnreadMessagesSummaryHint();
            }
            translateIncoming();
            if (dialogId == -BookmarksHelper.getChatId()) {
                // the bookmarks chat's copies get where each was saved from
                presenter.requestBookmarksLoadWithMessages(loaded, ++bookmarksLoadIndex);
            }
            chatAds.take();
            if (chatListView != null && chatListView.getAdapter() != null) {
                chatListView.getAdapter().notifyDataSetChanged();
                chatListView.scrollToPosition(Math.max(0, chatAds.positionOf(messages.size() - 1)));
            }
        }
    }

    /** The export's settings sheet for this chat, from its oldest loaded message on. */
    public void openHistoryExport() {
        CharSequence title = currentChat != null ? currentChat.title : currentUser != null ? UserObject.getUserName(currentUser) : String.valueOf(dialogId);
        int minDate = messages.isEmpty() ? 0 : messages.get(0).messageOwner.date;
        showDialog(new ChatHistoryExportBottomSheet(this, currentAccount, dialogId, 0, title.toString(), minDate, AnalyticsEvent.ChatHistoryExport.Source.CHAT));
    }

    /** The folder picked for the export goes to its settings sheet, still open over this chat. */
    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (requestCode == IdFabric.RequestCode.CHAT_HISTORY_EXPORT_DIRECTORY && resultCode == Activity.RESULT_OK && data != null
                && data.getData() != null && visibleDialog instanceof ChatHistoryExportBottomSheet) {
            ((ChatHistoryExportBottomSheet) visibleDialog).onSafDirectoryPicked(data.getData());
        }
    }

    /** Deletes the chat; where the user has messages of their own here, the pre-alert first offers the sheet that deletes them, and the chat goes once it closes. */
    private void deleteChat() {
        Runnable delete = () -> {
            getMessagesController().deleteDialog(dialogId, 0);
            finishFragment();
        };
        if (DeleteOwnMessagesFeature.shouldShowPreAlert(currentChat, currentUser, getUserConfig().getClientUserId())) {
            showDialog(DeleteOwnMessagesFeature.createPreAlert(this, currentChat, currentUser, delete));
        } else {
            delete.run();
        }
    }

    /** The call button: asks first where the Confirmation page's calls switch is on; a user's call goes through the invite check, a group's through the stable connection's alert, then to the core's call. */
    private void startCall() {
        android.app.Activity activity = getParentActivity();
        if (activity == null) {
            return;
        }
        Runnable call = () -> {
            if (currentUser != null) {
                Runnable dial = () -> VoIPHelper.startCall(currentUser, false, false, activity, null, getAccountInstance());
                if (!CallInviteHelper.interceptCall(activity, currentUser, currentAccount, dial)) {
                    dial.run();
                }
            } else if (!GroupCallUnsupportedAlert.interceptAddParticipants(activity)) {
                VoIPHelper.startCall(currentChat, null, null, true, activity, this, getAccountInstance());
            }
        };
        if (ForkControllerExtKt.forkController(currentAccount).getOtherManager().getSettings().isCallsConfirmationEnabled()) {
            showDialog(new AlertDialog.Builder(activity)
                    .setMessage(LocaleController.formatString(R.string.chat_call_confirm, getChatTitle()))
                    .setPositiveButton(LocaleController.getString(R.string.Call), (d, w) -> call.run())
                    .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                    .create());
        } else {
            call.run();
        }
    }

    /** The profile of this chat's user or group. */
    public void openProfile() {
        Bundle args = new Bundle();
        if (currentChat != null) {
            args.putLong("chat_id", currentChat.id);
        } else {
            args.putLong("user_id", dialogId);
        }
        presentFragment(new ProfileActivity(args));
    }

    /** Opens the AI assistant's own chat. */
    public void openAiBot() {
        getMessagesController().openByUserName(AiChatHelper.INSTANCE.getBotUsername(), this, 1);
    }

    // The own chat is the user's Saved Messages, as the core titles it.
    private String getChatTitle() {
        if (currentUser != null && currentUser.id == getUserConfig().getClientUserId()) {
            return LocaleController.getString(R.string.SavedMessages);
        }
        return currentChat != null ? currentChat.title : currentUser != null ? UserObject.getUserName(currentUser) : String.valueOf(dialogId);
    }

    DialogType getDialogType() {
        if (currentUser != null) {
            return currentUser.bot ? DialogType.BOT : DialogType.CHAT;
        }
        return currentChat != null && ChatObject.isChannelAndNotMegaGroup(currentChat) ? DialogType.CHANNEL : DialogType.GROUP;
    }

    /** The AI chat sheet, about this chat. */
    public void openAiChat() {
        aiPresenter.onAskAiClick(getChatTitle(), "", null, null, null, false, getDialogType(), AnalyticsEvent.AiAskAiAlertOpened.Source.CHAT_MENU);
    }

    /** A summary of the chat's unread messages (all loaded ones when none is unread). */
    public void summarizeUnread() {
        int firstUnread = messages.isEmpty() ? 0 : messages.get(0).getId();
        for (MessageObject message : messages) {
            if (message.messageOwner.unread && !message.isOut()) {
                firstUnread = message.getId();
                break;
            }
        }
        String username = currentChat != null ? currentChat.username : currentUser != null ? currentUser.username : null;
        aiPresenter.summarizeUnreadMessages(username, getChatTitle(), "", null, null, firstUnread);
    }

    /** The last message with text, which the menu's message actions work on. */
    private MessageObject getLastTextMessage() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            MessageObject message = messages.get(i);
            if (message.messageText != null && message.messageText.length() > 0) {
                return message;
            }
        }
        return null;
    }

    private void onLastMessageAction(int id) {
        MessageObject message = getLastTextMessage();
        if (message == null) {
            return;
        }
        if (id == menu_translate) {
            presenter.realTimeTranslateMessage(message, LocaleController.getInstance().currentLocaleInfo.shortName, false);
        } else if (id == menu_listen) {
            presenter.onListen(message, message.messageText.toString());
        } else if (id == menu_remind) {
            presenter.remindMessage(message.messageText, ZonedDateTime.now().plusHours(1), 1, ChronoUnit.HOURS);
        }
    }

    private void refreshMessages() {
        if (chatListView != null && chatListView.getAdapter() != null) {
            chatListView.getAdapter().notifyDataSetChanged();
        }
    }

    private void showBulletin(CharSequence text) {
        BulletinFactory.of(this).createSimpleBulletin(R.raw.info, text).show();
    }

    // ChatView and ChatAiView, with their BaseView: what the presenters render here.

    @Override
    public void showToast(String text) {
        if (getParentActivity() != null) {
            Toast.makeText(getParentActivity(), text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void showErrorBulletin(String message) {
        BulletinFactory.of(this).createErrorBulletin(message).show();
    }

    @Override
    public void showLoadingDialog(boolean show, boolean cancellable, Disposable disposable) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        if (show && getParentActivity() != null) {
            loadingDialog = new AlertDialog(getParentActivity(), AlertDialog.ALERT_TYPE_SPINNER);
            loadingDialog.setCanCancel(cancellable);
            if (disposable != null) {
                loadingDialog.setOnCancelListener(d -> disposable.dispose());
            }
            loadingDialog.show();
        }
    }

    @Override
    public void showInfoBulletin(String message) {
        showBulletin(message);
    }

    @Override
    public void finishScreen() {
        finishFragment();
    }

    @Override
    public void onBookmarksLoaded(Map<Integer, ? extends List<? extends MessageObject>> messages) {
        refreshMessages();
    }

    @Override
    public void showBookmarksIntroDialog() {
        showDialog(BookmarksIntroBottomSheet.newInstance(getParentActivity(), false, null));
    }

    @Override
    public void prepareBookmarkMessageHintShow() {
        presenter.onBookmarkMessageHintShown();
    }

    @Override
    public void onLanguagesLoaded(List<TranslationLanguageUiModel> languages) {
        if (getParentActivity() == null) {
            return;
        }
        showDialog(new DialogTranslationSettingsDialog(getParentActivity(), dialogId, languages, getTranslationSettings(), (settings, autoTranslate) -> {
            TranslationsManager manager = ForkControllerExtKt.forkController(currentAccount).getTranslationsManager();
            manager.setSettings(manager.getSettings().setDialogTranslation(settings));
            dismissCurrentDialog();
            translateIncoming();
        }, () -> { }, ForkPremiumHelper.isPremium(), () -> showForkPremiumRequired(ForkPremiumFeatureData.REALTIME_TRANSLATION)));
    }

    /** This chat's translation settings (the Translation settings sheet's). */
    private DialogTranslationSettings getTranslationSettings() {
        return ForkControllerExtKt.forkController(currentAccount).getTranslationsManager().getSettings().getDialogTranslation(dialogId);
    }

    /** Realtime translation of the incoming messages, as they arrive, where the chat's settings have it on. */
    private void translateIncoming() {
        DialogTranslationSettings translation = getTranslationSettings();
        if (!translation.isIncomingTranslationEnabled()) {
            return;
        }
        String language = translation.getIncomingTargetLangCode() != null ? translation.getIncomingTargetLangCode() : LocaleController.getInstance().currentLocaleInfo.shortName;
        for (MessageObject message : messages) {
            if (!message.isOut() && message.messageOwner.translatedText == null && message.messageText != null && message.messageText.length() > 0
                    && !language.equals(message.messageOwner.translatedToLanguage)) {
                message.messageOwner.translatedToLanguage = language;
                presenter.realTimeTranslateMessage(message, language, false);
            }
        }
    }

    /** A voice message's (or round video's) text: its file, loaded first where it isn't here, goes to the presenter's recognition. */
    void transcribe(MessageObject message) {
        TranscribeButton.setTranscribing(message, true);
        File file = FileLoader.getInstance(currentAccount).getPathToAttach(message.getDocument());
        if (file.exists()) {
            presenter.processVoiceToText(message, file);
        } else {
            transcribing.put(FileLoader.getAttachFileName(message.getDocument()), message);
            FileLoader.getInstance(currentAccount).loadFile(message.getDocument(), message, FileLoader.PRIORITY_HIGH, 0);
        }
    }

    @Override
    public void onVoiceToTextCompleted(MessageObject messageObject, String text) {
        TranscribeButton.setTranscribing(messageObject, false);
        messageObject.messageOwner.voiceTranscription = text;
        refreshMessages();
    }

    @Override
    public void showMessageTranslation(MessageObject messageObject, boolean keepReply) {
        // The chat shows the translated text in place of the message's own.
        messageObject.messageText = messageObject.messageOwner.translatedText.text;
        refreshMessages();
    }

    @Override
    public void cancelMessageTranslation(MessageObject messageObject) {
        refreshMessages();
    }

    @Override
    public void onMultiReplyTextPrepared(SpannableStringBuilder text) {
        chatActivityEnterView.setFieldText(text);
    }

    @Override
    public void openTaskEditor(ToDoTask task) {
        // the to-do screen's task editor: save, mark as done, delete
        ChatAttachAlert alert = new ChatAttachAlert(getParentActivity(), this, false, false, false, getResourceProvider());
        alert.enableEditToDoTaskMode(task, presenter::saveEditedTask, presenter::onChangeStatusTask, presenter::onDeleteTask);
        showDialog(alert);
    }

    @Override
    public void showTaskCreationBulletin(ToDoTask task) {
        BulletinFactory.of(this).createSimpleBulletin(R.raw.info, LocaleController.getString(R.string.todo_create_task_success_message) + ": " + task.getName(),
                LocaleController.getString(R.string.todo_reminder_view_task_button), () -> presenter.openTask(task)).show();
    }

    @Override
    public void showTaskStatusChangedBulletin(String text, ToDoTask task, int index) {
        // the change is written once the bulletin goes without an undo
        BulletinFactory.of(this).createUndoBulletin(text, () -> presenter.undoTaskStatusChanging(task), () -> presenter.changeTaskStatus(task)).show();
    }

    @Override
    public void showUndoBulletinForDeletingTask(String text, ToDoTask task) {
        BulletinFactory.of(this).createUndoBulletin(text, () -> presenter.undoDeleteTask(task), () -> presenter.deleteTask(task)).show();
    }

    @Override
    public void hideBulletin(boolean isResetDelayedAction) {
        Bulletin.hideVisible();
    }

    @Override
    public void showActionModeOptionsHint() {
        presenter.onActionModeOptionsHintShown();
    }

    @Override
    public void showSingleMessageLoader(int messageId) {
    }

    @Override
    public void hideSingleMessageLoader(int messageId) {
        refreshMessages();
    }

    @Override
    public void showSuccessTextToVoiceBulletin(String message, String actionMessage) {
        showBulletin(message);
    }

    @Override
    public void showErrorTextToVoiceBulletin(String message, String actionMessage) {
        showErrorBulletin(message);
    }

    @Override
    public void showInfoBulletinWithPremiumUnlock(ForkPremiumFeatureData premiumFeatureData, int messageResId) {
        showBulletin(LocaleController.getString(messageResId));
    }

    @Override
    public void showErrorBulletinWithPremiumUnlock(ForkPremiumFeatureData premiumFeatureData, String message) {
        showErrorBulletin(message);
    }

    @Override
    public void showAppUpdateDialog() {
        showDialog(new AlertDialog.Builder(getParentActivity()).setTitle(LocaleController.getString(R.string.chat_menu_update_app)).setPositiveButton(LocaleController.getString(R.string.OK), null).create());
    }

    @Override
    public void showForkPremiumRequired(ForkPremiumFeatureData data) {
        showErrorBulletin(LocaleController.getString(R.string.chat_menu_premium_required));
    }

    @Override
    public void showPremiumRequired(int type) {
        showErrorBulletin(LocaleController.getString(R.string.chat_menu_premium_required));
    }

    @Override
    public void showLimitReachedDialog(int type) {
        showDialog(new org.telegram.ui.Components.Premium.LimitReachedBottomSheet(this, getParentActivity(), type, currentAccount, null));
    }

    @Override
    public void setBotAdHidden() {
        chatAds.botAdHidden = true;
    }

    @Override
    public void setForkBotAdHidden() {
        chatAds.hideForkBotAd();
    }

    @Override
    public void setMinSummarizeMessagesCount(int count) {
        minSummarizeMessagesCount = count;
    }

    @Override
    public void showUnreadMessagesSummaryHint() {
        showBulletin(LocaleController.getString(R.string.chat_menu_summarize));
        aiPresenter.onUnreadMessagesSummaryHintShown();
    }

    @Override
    public void onSummarizeSelectedMessagesError(int summaryMessageId) {
        removeMessage(summaryMessageId);
    }

    @Override
    public void onSummarizeUnreadMessagesError() {
        refreshMessages();
    }

    @Override
    public void showSummarySuccessBulletin(String message, boolean hasAction) {
        showBulletin(message);
    }

    @Override
    public void showSummaryErrorBulletin(String message, boolean hasAction) {
        if (!hasAction) {
            showErrorBulletin(message);
            return;
        }
        // Not enough credits: its Buy opens the credits sheet, as the AI chat's Buy does through the credits deep link.
        BulletinFactory.of(this).createSimpleBulletin(R.raw.info, message, LocaleController.getString(R.string.ai_credits_buy),
                () -> aiPresenter.checkAiDeeplinkParams(DeepLinkParams.AiChatCredits.Economy.INSTANCE)).show();
    }

    @Override
    public void showAiCreditsBalanceDialog(float balance, AnalyticsEvent.AiBalanceOpenSource analyticsOpenSource) {
        if (getParentActivity() == null) {
            return;
        }
        // The credits: buy them, get premium or earn them by a rewarded ad; a sheet left for one of those opens again on return.
        AiCreditsBalanceBottomSheetDialog[] sheet = new AiCreditsBalanceBottomSheetDialog[1];
        sheet[0] = new AiCreditsBalanceBottomSheetDialog(getParentActivity(), presenter.getResourceManager(), balance,
                () -> { sheet[0].dismiss(); aiPresenter.onAiCreditsBalanceDialogDismiss(analyticsOpenSource); aiPresenter.onPurchaseAiCreditsClick(); },
                () -> { sheet[0].dismiss(); aiPresenter.onAiCreditsBalanceDialogDismiss(analyticsOpenSource); presentFragment(new com.dalsaLix.ui.premium.subscription.ForkPremiumFragment("ai_credits")); },
                () -> { sheet[0].dismiss(); aiPresenter.onGetFreeAiCreditsClick(); });
        showDialog(sheet[0], d -> aiPresenter.onAiCreditsBalanceDialogDismiss(null));
    }

    @Override
    public void showAiCreditsPurchaseDialog() {
        showDialog(new com.dalsaLix.ui.ai.AiCreditsPurchaseBottomSheet(this));
    }

    /** Deletes the chat's AI summary: it leaves the chat and its cached copy is forgotten. */
    void deleteSummary(MessageObject summary) {
        aiPresenter.onDeleteSummaryClick();
        messages.remove(summary);
        refreshMessages();
    }

    private void removeMessage(int id) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == id) {
                messages.remove(i);
                break;
            }
        }
        refreshMessages();
    }

    /** Puts the summary in the chat right after the last message it sums up. */
    private void placeSummary(int lastSummarizedMessageId, MessageObject summaryMessage) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == summaryMessage.getId()) {
                messages.remove(i);
                break;
            }
        }
        int index = messages.size();
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId() == lastSummarizedMessageId) {
                index = i + 1;
                break;
            }
        }
        messages.add(index, summaryMessage);
        refreshMessages();
    }

    @Override
    public void showSummaryMessage(MessageObject lastSummarizedMessage, MessageObject summaryMessage, boolean isLoading) {
        placeSummary(lastSummarizedMessage.getId(), summaryMessage);
    }

    @Override
    public void showLastCachedSummaryMessage(int lastSummarizedMessageId, long lastSummarizedMessageGroupId, MessageObject summaryMessage) {
        placeSummary(lastSummarizedMessageId, summaryMessage);
    }

    @Override
    public void sendCommand(String command) {
        SendMessagesHelper.getInstance(currentAccount).sendMessage(SendMessagesHelper.SendMessageParams.of(command, dialogId));
    }

    @Override
    public void setupAiBotActions(List<AiBotChatAction> actions) {
        aiBotActions = actions;
        if (aiActionsView == null) {
            return;
        }
        // the AI bot's actions, one button each: a prompt goes to the field, a command is sent
        aiActionsView.removeAllViews();
        for (AiBotChatAction action : actions) {
            android.widget.TextView button = new android.widget.TextView(getContext());
            button.setText(action.getTitle());
            button.setGravity(android.view.Gravity.CENTER);
            button.setTextColor(Theme.getColor(Theme.key_chat_messageLinkIn));
            button.setOnClickListener(v -> aiPresenter.onAiActionSelected(action));
            aiActionsView.addView(button, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f));
        }
        aiActionsView.setVisibility(actions.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void startAlternativePaymentFlow(AiCreditsAltPaymentData altPaymentData) {
        getMessagesController().openByUserNameWithStartCommand(altPaymentData.getBotUsername(), this, null, altPaymentData.getCommand());
    }

    @Override
    public void showAiChatDialog() {
        if (aiChatBottomSheet == null || !aiChatBottomSheet.isShowing()) {
            aiChatBottomSheet = AiChatBottomSheet.newInstance(this);
            aiChatBottomSheet.setOnDismissListener(d -> aiPresenter.onAiChatFinished());
            showDialog(aiChatBottomSheet);
        }
    }

    /** The AI chat sheet while it is open. */
    public AiChatBottomSheet getAiChatBottomSheet() {
        return aiChatBottomSheet;
    }

    @Override
    public void showAiChatSendAfterFailConfirmationDialog(String text, AiChatPrompt prompt, MessageObject replyToMessageObject) {
        if (aiChatBottomSheet != null) {
            aiChatBottomSheet.showAiChatSendAfterFailConfirmationDialog(text, prompt, replyToMessageObject);
        }
    }

    @Override
    public void clearAiChatInput() {
        if (aiChatBottomSheet != null) {
            aiChatBottomSheet.clearTextInput();
        }
    }

    @Override
    public void renderAiChatItems(List<? extends AiChatMessageItem> items, int lastMessageId, boolean isLoading, List<String> disabledMenuItemIds) {
        if (aiChatBottomSheet != null) {
            aiChatBottomSheet.renderAiChatItems((List<AiChatMessageItem>) items, lastMessageId, isLoading, disabledMenuItemIds);
        }
    }

    @Override
    public void updateAiChatHistoryLoadingState(boolean isLoading) {
        if (aiChatBottomSheet != null) {
            aiChatBottomSheet.updateChatHistoryLoadingState(isLoading);
        }
    }

    @Override
    public void updateAiChatMenuItems(List<? extends MenuItem> items, MenuItem.Option historyItem) {
        if (aiChatBottomSheet != null) {
            aiChatBottomSheet.updateAiChatMenuItems((List<MenuItem>) items, historyItem);
        }
    }

    @Override
    public void updateCheckedMenuItems(Map<String, String> items) {
        if (aiChatBottomSheet != null) {
            aiChatBottomSheet.updateCheckedMenuItems(items);
        }
    }

    @Override
    public void showAiChatSettingsHint() {
        if (aiChatBottomSheet != null) {
            aiChatBottomSheet.showAiChatSettingsHint();
        }
    }

    @Override
    public void showAiChatAttachHistoryHint() {
        if (aiChatBottomSheet != null) {
            aiChatBottomSheet.showAiChatAttachHistoryHint();
        }
    }

    @Override
    public void showAiChatApplyResponseHint() {
        if (aiChatBottomSheet != null) {
            aiChatBottomSheet.showAiChatApplyResponseHint();
        }
    }

    @Override
    public void renderAiCreditsBalance(float balance) {
        aiCreditsBalance = balance;
        if (aiCreditsView != null) {
            aiCreditsView.setBalance(balance);
        }
    }

    @Override
    public void renderMessageSummary(int messageId, MessageObject newMessage) {
        refreshMessages();
    }

    @Override
    public void renderSelectedAiPrompt(AiBotChatAction aiBotAction) {
        chatActivityEnterView.setFieldText(aiBotAction.getCommand());
    }

    /** Handles a deep link's parameters (e.g. AI credits) aimed at this chat; the same as the "deeplink_params" argument. */
    public void checkDeepLinkParams(DeepLinkParams params) {
        aiPresenter.checkAiDeeplinkParams(params);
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
        return messageOptions.isSelecting();
    }

    /** The action mode's title counts the selected messages; without any, the chat's title is back. */
    void onSelectionChanged() {
        if (actionBar != null) {
            actionBar.setTitle(isSelectedMode() ? String.valueOf(messageOptions.selected.size()) : getChatTitle());
        }
        refreshMessages();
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
                // a link on the messenger's hosts: the app asks which form to copy where it offers the shared one, else copies the form it keeps
                String link = ((URLSpan) url).getURL();
                if (!TelegramLinkHelper.isCopyChoiceEnabled() || !TelegramLinkHelper.showCopyChoice(getParentActivity(), getResourceProvider(), link, "chat", null)) {
                    AndroidUtilities.addToClipboard(TelegramLinkHelper.onLinkCopied(link, "chat"));
                }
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
