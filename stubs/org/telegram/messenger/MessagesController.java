// Stand-in for the messenger core's MessagesController: users, chats and dialogs of one account kept in
// memory, filled from the messenger server stand-in through ConnectionsManager, and the settings stores (see README).
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import com.dalsaLix.fork.enums.DialogsFolder;
import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper;

import org.koin.core.context.GlobalContext;
import org.koin.java.KoinJavaComponent;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.ProfileActivity;
import org.telegram.ui.Stories.StoriesController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one account's users, chats, full infos and dialogs in memory and fills them from server
 * answers that arrive through ConnectionsManager callbacks. Most callbacks move to the UI thread
 * before they touch the shared lists. sortDialogs rebuilds the dialog lists after each change, and
 * screens learn of it through NotificationCenter. Unlike the real controller, this one reads
 * nothing from a local store and handles only a few kinds of update, so its state lasts only as
 * long as the process.
 */
public class MessagesController {

    public static final int UPDATE_MASK_NAME = 1;
    public static final int UPDATE_MASK_AVATAR = 2;
    public static final int UPDATE_MASK_STATUS = 4;
    public static final int UPDATE_MASK_CHAT = 8192;
    public static final int UPDATE_MASK_EMOJI_STATUS = 1 << 19;
    public static final int UPDATE_MASK_ALL = UPDATE_MASK_AVATAR | UPDATE_MASK_STATUS | UPDATE_MASK_NAME | UPDATE_MASK_CHAT;

    public static final int DIALOG_FILTER_FLAG_CONTACTS = 0x00000001;
    public static final int DIALOG_FILTER_FLAG_NON_CONTACTS = 0x00000002;
    public static final int DIALOG_FILTER_FLAG_GROUPS = 0x00000004;
    public static final int DIALOG_FILTER_FLAG_CHANNELS = 0x00000008;
    public static final int DIALOG_FILTER_FLAG_BOTS = 0x00000010;
    public static final int DIALOG_FILTER_FLAG_EXCLUDE_MUTED = 0x00000020;
    public static final int DIALOG_FILTER_FLAG_EXCLUDE_READ = 0x00000040;
    public static final int DIALOG_FILTER_FLAG_EXCLUDE_ARCHIVED = 0x00000080;

    // A chat folder: the kinds of dialogs it takes (flags) and the dialogs always or never in it.
    public static class DialogFilter {
        public int id;
        public String name;
        public int flags;
        public ArrayList<Long> alwaysShow = new ArrayList<>();
        public ArrayList<Long> neverShow = new ArrayList<>();

        public boolean includesDialog(AccountInstance accountInstance, long dialogId) {
            if (alwaysShow.contains(dialogId)) {
                return true;
            }
            if (neverShow.contains(dialogId)) {
                return false;
            }
            MessagesController controller = accountInstance.getMessagesController();
            if ((flags & DIALOG_FILTER_FLAG_EXCLUDE_MUTED) != 0 && accountInstance.getNotificationsController().isDialogMuted(dialogId)) {
                return false;
            }
            TLRPC.Dialog dialog = controller.getDialog(dialogId);
            if (dialog != null) {
                if ((flags & DIALOG_FILTER_FLAG_EXCLUDE_READ) != 0 && dialog.unread_count == 0) {
                    return false;
                }
                if ((flags & DIALOG_FILTER_FLAG_EXCLUDE_ARCHIVED) != 0 && dialog.folder_id == 1) {
                    return false;
                }
            }
            if (DialogObject.isUserDialog(dialogId)) {
                TLRPC.User user = controller.getUser(dialogId);
                if (user == null) {
                    return false;
                }
                if (user.bot) {
                    return (flags & DIALOG_FILTER_FLAG_BOTS) != 0;
                }
                if (user.self || user.contact) {
                    return (flags & DIALOG_FILTER_FLAG_CONTACTS) != 0;
                }
                return (flags & DIALOG_FILTER_FLAG_NON_CONTACTS) != 0;
            }
            TLRPC.Chat chat = controller.getChat(-dialogId);
            if (chat == null) {
                return false;
            }
            if (ChatObject.isChannelAndNotMegaGroup(chat)) {
                return (flags & DIALOG_FILTER_FLAG_CHANNELS) != 0;
            }
            return (flags & DIALOG_FILTER_FLAG_GROUPS) != 0;
        }
    }

    private static final MessagesController[] Instance = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    public final AppGlobalConfig config;
    // The datacenter that serves web files; the messenger server stand-in answers for every datacenter.
    public int webFileDatacenterId = 4;

    private final ConcurrentHashMap<Long, TLRPC.User> users = new ConcurrentHashMap<>(100, 1.0f, 2);
    private final ConcurrentHashMap<Long, TLRPC.Chat> chats = new ConcurrentHashMap<>(100, 1.0f, 2);
    private final ConcurrentHashMap<Long, TLRPC.UserFull> fullUsers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Long, TLRPC.ChatFull> fullChats = new ConcurrentHashMap<>();

    public final LongSparseArray<TLRPC.Dialog> dialogs_dict = new LongSparseArray<>();
    public final LongSparseArray<TLRPC.Message> dialogMessage = new LongSparseArray<>();
    public final ArrayList<TLRPC.Dialog> allDialogs = new ArrayList<>();
    public final ArrayList<TLRPC.Dialog> dialogsUsersOnly = new ArrayList<>();
    public final ArrayList<TLRPC.Dialog> dialogsMyChannels = new ArrayList<>();
    public final ArrayList<TLRPC.Dialog> dialogsGroupsOnly = new ArrayList<>();
    public final SparseArray<ArrayList<TLRPC.Dialog>> dialogsByFolder = new SparseArray<>();
    public boolean dialogsLoaded;
    public boolean dialogFiltersLoaded = true;
    public final HashSet<Long> whitelistedBots = new HashSet<>();
    public final LongSparseArray<Integer> blockePeers = new LongSparseArray<>();
    private final TopicsController topicsController;
    private final TranslateController translateController;
    private final StoriesController storiesController;
    private final SparseArray<Boolean> dialogsEndReached = new SparseArray<>();
    private boolean loadingDialogs;

    public static MessagesController getInstance(int num) {
        MessagesController localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (MessagesController.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new MessagesController(num);
                }
            }
        }
        return localInstance;
    }

    public MessagesController(int num) {
        currentAccount = num;
        config = AppGlobalConfig.getInstance(num);
        topicsController = new TopicsController(num);
        translateController = new TranslateController(this);
        storiesController = new StoriesController(num);
        fullfillWhitelistedBots();
    }

    /** The host of the account's public links. */
    public String linkPrefix = "t.me";

    // The server's premium bot, from the app config; none until the server names one.
    public String getPremiumBotUsername() {
        return config.premiumBotUsername.get();
    }

    public TopicsController getTopicsController() {
        return topicsController;
    }

    public TranslateController getTranslateController() {
        return translateController;
    }

    public StoriesController getStoriesController() {
        return storiesController;
    }

    public static SharedPreferences getGlobalMainSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("mainconfig", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getGlobalEmojiSettings() {
        return ApplicationLoader.applicationContext.getSharedPreferences("emoji", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getMainSettings(int account) {
        String name = account == 0 ? "mainconfig" : "mainconfig" + account;
        return ApplicationLoader.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public SharedPreferences getMainSettings() {
        return getMainSettings(currentAccount);
    }

    // ---- users and chats ----

    public TLRPC.User getUser(Long id) {
        if (id == null) {
            return null;
        }
        TLRPC.User user = users.get(id);
        if (user == null && id != 0 && id == UserConfig.getInstance(currentAccount).getClientUserId()) {
            user = UserConfig.getInstance(currentAccount).getCurrentUser();
        }
        return user;
    }

    public TLRPC.Chat getChat(Long id) {
        return id == null ? null : chats.get(id);
    }

    public boolean putUser(TLRPC.User user, boolean fromCache) {
        if (user == null) {
            return false;
        }
        TLRPC.User old = users.get(user.id);
        if (user.min && old != null) {
            return false;
        }
        users.put(user.id, user);
        if (user.id == UserConfig.getInstance(currentAccount).getClientUserId()) {
            UserConfig.getInstance(currentAccount).setCurrentUser(user);
        }
        return old == null || !fromCache;
    }

    public void putUsers(ArrayList<TLRPC.User> list, boolean fromCache) {
        if (list != null) {
            for (TLRPC.User user : list) {
                putUser(user, fromCache);
            }
        }
    }

    public void putChat(TLRPC.Chat chat, boolean fromCache) {
        if (chat == null) {
            return;
        }
        TLRPC.Chat old = chats.get(chat.id);
        if (chat.min && old != null) {
            return;
        }
        chats.put(chat.id, chat);
    }

    public void putChats(ArrayList<TLRPC.Chat> list, boolean fromCache) {
        if (list != null) {
            for (TLRPC.Chat chat : list) {
                putChat(chat, fromCache);
            }
        }
    }

    public TLRPC.UserFull getUserFull(long id) {
        return fullUsers.get(id);
    }

    public void putUserFull(TLRPC.UserFull userFull) {
        if (userFull != null) {
            fullUsers.put(userFull.id, userFull);
        }
    }

    public void loadFullUser(TLRPC.User user, int classGuid, boolean force) {
        loadFullUser(user, classGuid, force, null);
    }

    // Fetches the user's full info, stores it, posts userInfoDidLoad (user id, UserFull) and hands it to onDone
    // (null on failure).
    public void loadFullUser(TLRPC.User user, int classGuid, boolean force, Utilities.Callback<TLRPC.UserFull> onDone) {
        if (user == null) {
            if (onDone != null) {
                onDone.run(null);
            }
            return;
        }
        TLRPC.UserFull cached = fullUsers.get(user.id);
        if (cached != null && !force) {
            if (onDone != null) {
                onDone.run(cached);
            }
            return;
        }
        TLRPC.TL_users_getFullUser req = new TLRPC.TL_users_getFullUser();
        req.id = getInputUser(user);
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            TLRPC.UserFull full = null;
            if (response instanceof TLRPC.TL_users_userFull) {
                TLRPC.TL_users_userFull res = (TLRPC.TL_users_userFull) response;
                putUsers(res.users, false);
                putChats(res.chats, false);
                full = res.full_user;
                if (full != null) {
                    if (full.id == 0) {
                        full.id = user.id;
                    }
                    fullUsers.put(user.id, full);
                    if (user.id == UserConfig.getInstance(currentAccount).getClientUserId()) {
                        // the own account's birthday and gifts, which the app's offers and ad profile read
                        com.dalsaLix.utils.helper.PremiumOfferHelper.cacheSelfBirthday(full.birthday);
                        com.dalsaLix.utils.helper.PremiumOfferHelper.cacheSelfGiftsCount(full.stargifts_count);
                    }
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.userInfoDidLoad, user.id, full);
                }
            }
            if (onDone != null) {
                onDone.run(full);
            }
        }));
    }

    public TLRPC.ChatFull getChatFull(long id) {
        return fullChats.get(id);
    }

    public void putChatFull(TLRPC.ChatFull chatFull) {
        if (chatFull != null) {
            fullChats.put(chatFull.id, chatFull);
        }
    }

    public TLRPC.InputPeer getInputPeer(long id) {
        TLRPC.InputPeer inputPeer;
        if (id < 0) {
            TLRPC.Chat chat = getChat(-id);
            if (ChatObject.isChannel(chat)) {
                inputPeer = new TLRPC.TL_inputPeerChannel();
                inputPeer.channel_id = -id;
                inputPeer.access_hash = chat.access_hash;
            } else {
                inputPeer = new TLRPC.TL_inputPeerChat();
                inputPeer.chat_id = -id;
            }
        } else {
            TLRPC.User user = getUser(id);
            inputPeer = new TLRPC.TL_inputPeerUser();
            inputPeer.user_id = id;
            if (user != null) {
                inputPeer.access_hash = user.access_hash;
            }
        }
        return inputPeer;
    }

    public TLRPC.InputUser getInputUser(TLRPC.User user) {
        if (user == null) {
            return new TLRPC.TL_inputUser();
        }
        TLRPC.InputUser inputUser;
        if (user.id == UserConfig.getInstance(currentAccount).getClientUserId()) {
            inputUser = new TLRPC.TL_inputUserSelf();
        } else {
            inputUser = new TLRPC.TL_inputUser();
            inputUser.access_hash = user.access_hash;
        }
        inputUser.user_id = user.id;
        return inputUser;
    }

    public TLRPC.InputUser getInputUser(long userId) {
        return getInputUser(getUser(userId));
    }

    public static TLRPC.InputChannel getInputChannel(TLRPC.Chat chat) {
        TLRPC.InputChannel inputChat = new TLRPC.TL_inputChannel();
        if (chat != null) {
            inputChat.channel_id = chat.id;
            inputChat.access_hash = chat.access_hash;
        }
        return inputChat;
    }

    public TLRPC.InputChannel getInputChannel(long chatId) {
        return getInputChannel(getChat(chatId));
    }

    // ---- dialogs ----

    public TLRPC.Dialog getDialog(long dialogId) {
        synchronized (dialogs_dict) {
            return dialogs_dict.get(dialogId);
        }
    }

    public boolean hasDialog(long dialogId) {
        return getDialog(dialogId) != null;
    }

    public ArrayList<TLRPC.Dialog> getDialogs(int folderId) {
        ArrayList<TLRPC.Dialog> list = dialogsByFolder.get(folderId);
        return list == null ? new ArrayList<>() : list;
    }

    public boolean isDialogsEndReached(int folderId) {
        Boolean reached = dialogsEndReached.get(folderId);
        return reached != null && reached;
    }

    // Asks the server for the dialogs of a folder, stores them with their users, chats and top messages,
    // and posts dialogsNeedReload.
    public void loadDialogs(int folderId, int offset, int count, boolean fromCache) {
        // The offset and fromCache arguments go unused here, so each call asks the server for the
        // folder's first page. The real controller pages through the list and loads cached dialogs
        // first.
        if (loadingDialogs) {
            return;
        }
        loadingDialogs = true;
        loadAppConfig();
        TLRPC.TL_messages_getDialogs req = new TLRPC.TL_messages_getDialogs();
        req.folder_id = folderId;
        req.limit = count;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            loadingDialogs = false;
            if (response instanceof TLRPC.messages_Dialogs) {
                processLoadedDialogs((TLRPC.messages_Dialogs) response, folderId);
            } else if (error != null) {
                FileLog.e("loadDialogs: " + error.text);
            }
        }));
    }

    // The server's app config, asked for with the dialogs: the values that the app reads from it (AppGlobalConfig).
    private void loadAppConfig() {
        ConnectionsManager.getInstance(currentAccount).sendRequest(new TLRPC.TL_help_getAppConfig(), (response, error) -> {
            if (response instanceof TLRPC.TL_help_appConfig) {
                try {
                    org.json.JSONObject json = new org.json.JSONObject(((TLRPC.TL_help_appConfig) response).config.data);
                    config.premiumBotUsername.set(json.optString("premium_bot_username", null));
                } catch (org.json.JSONException e) {
                    FileLog.e(e);
                }
            }
        });
    }

    public void processLoadedDialogs(TLRPC.messages_Dialogs res, int folderId) {
        putUsers(res.users, false);
        putChats(res.chats, false);
        synchronized (dialogs_dict) {
            for (TLRPC.Message message : res.messages) {
                dialogMessage.put(MessageObject.getDialogId(message), message);
            }
            for (TLRPC.Dialog dialog : res.dialogs) {
                DialogObject.initDialog(dialog);
                dialog.folder_id = folderId;
                TLRPC.Message message = dialogMessage.get(dialog.id);
                if (message != null) {
                    dialog.last_message_date = message.date;
                }
                TLRPC.Dialog old = dialogs_dict.get(dialog.id);
                if (old != null) {
                    allDialogs.remove(old);
                }
                dialogs_dict.put(dialog.id, dialog);
                allDialogs.add(dialog);
            }
        }
        dialogsEndReached.put(folderId, !(res instanceof TLRPC.TL_messages_dialogsSlice) || res.dialogs.size() >= res.count);
        dialogsLoaded = true;
        sortDialogs(null);
        NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
    }

    // Pinned first, then newest first; fills the per-folder and per-kind lists.
    public void sortDialogs(LongSparseArray<TLRPC.Chat> chatsDict) {
        synchronized (dialogs_dict) {
            Collections.sort(allDialogs, (a, b) -> {
                if (a.pinned != b.pinned) {
                    return a.pinned ? -1 : 1;
                }
                return Integer.compare(b.last_message_date, a.last_message_date);
            });
            dialogsUsersOnly.clear();
            dialogsMyChannels.clear();
            dialogsGroupsOnly.clear();
            dialogsByFolder.clear();
            for (TLRPC.Dialog dialog : allDialogs) {
                ArrayList<TLRPC.Dialog> folder = dialogsByFolder.get(dialog.folder_id);
                if (folder == null) {
                    dialogsByFolder.put(dialog.folder_id, folder = new ArrayList<>());
                }
                folder.add(dialog);
                if (DialogObject.isUserDialog(dialog.id)) {
                    dialogsUsersOnly.add(dialog);
                } else if (DialogObject.isChatDialog(dialog.id)) {
                    TLRPC.Chat chat = getChat(-dialog.id);
                    if (ChatObject.isChannelAndNotMegaGroup(chat)) {
                        if (chat.creator || chat.admin_rights != null) {
                            dialogsMyChannels.add(dialog);
                        }
                    } else if (chat != null) {
                        dialogsGroupsOnly.add(dialog);
                    }
                }
            }
        }
    }
    public void checkIfFolderEmpty(int folderId) {
        if (folderId != 0 && getDialogs(folderId).isEmpty()) {
            dialogsByFolder.remove(folderId);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        }
    }

    // Folders are listed from the dialogs that carry their folder id; a folder with dialogs always has a list.
    public void ensureFolderDialogExists(int folderId, boolean[] folderCreated) {
        // Unlike the real controller, which puts a folder entry into folder 0's list, no folder
        // entry is added here; only the per-folder lists are rebuilt.
        if (folderId != 0 && dialogsByFolder.get(folderId) == null && !getDialogs(folderId).isEmpty()) {
            sortDialogs(null);
            if (folderCreated != null) {
                folderCreated[0] = true;
            }
        }
    }

    public boolean isPeerNoForwards(long dialogId) {
        if (dialogId < 0) {
            TLRPC.Chat chat = getChat(-dialogId);
            return chat != null && chat.noforwards;
        }
        return false;
    }

    // ---- messages ----

    // Asks the server for a page of history; the result is posted as messagesDidLoad (the message list at
    // index 2, the classGuid at index 10), a failure as loadingMessagesFailed (classGuid at index 0).
    public void loadMessages(long dialogId, long mergeDialogId, boolean fromCache, int count, int maxId, int offsetDate,
                             boolean queryFromServer, int minDate, int classGuid, int loadType, int lastMessageId,
                             int mode, int threadMessageId, int loadIndex, int firstUnread, boolean isTopic) {
        TLRPC.TL_messages_getHistory req = new TLRPC.TL_messages_getHistory();
        req.peer = getInputPeer(dialogId);
        req.limit = count;
        req.offset_id = maxId;
        req.offset_date = offsetDate;
        // Only the peer, count, maxId and offsetDate reach the request. mergeDialogId, fromCache,
        // threadMessageId, isTopic and the other filters are ignored, so no local history or
        // thread view is served, unlike the real controller.
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!(response instanceof TLRPC.messages_Messages)) {
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.loadingMessagesFailed, classGuid, req, error);
                return;
            }
            TLRPC.messages_Messages res = (TLRPC.messages_Messages) response;
            putUsers(res.users, false);
            putChats(res.chats, false);
            ArrayList<MessageObject> objects = new ArrayList<>();
            for (TLRPC.Message message : res.messages) {
                message.dialog_id = dialogId;
                objects.add(new MessageObject(currentAccount, message, true));
            }
            TLRPC.Dialog dialog = getDialog(dialogId);
            int unread = dialog != null ? dialog.unread_count : 0;
            boolean isEnd = res.messages.size() < count;
            // In this notification the from-cache flag is always false and the mention count is
            // always 0.
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.messagesDidLoad,
                    dialogId, count, objects, false, firstUnread, lastMessageId, unread, minDate, loadType, isEnd,
                    classGuid, loadIndex, maxId, 0, mode);
        }));
    }

    // Applies what the server sent back: new users and chats, and new messages to their dialogs.
    public void processUpdates(TLRPC.Updates updates, boolean fromQueue) {
        if (updates == null) {
            return;
        }
        // Only new messages and reaction changes are applied, and fromQueue is ignored. The real
        // controller checks update sequence numbers and handles every kind of update.
        AndroidUtilities.runOnUIThread(() -> {
            putUsers(updates.users, false);
            putChats(updates.chats, false);
            ArrayList<TLRPC.Update> list = new ArrayList<>(updates.updates);
            if (updates.update != null) {
                list.add(updates.update);
            }
            boolean changed = false;
            for (TLRPC.Update update : list) {
                if (update instanceof TLRPC.TL_updateNewMessage) {
                    TLRPC.Message message = ((TLRPC.TL_updateNewMessage) update).message;
                    long dialogId = MessageObject.getDialogId(message);
                    synchronized (dialogs_dict) {
                        TLRPC.Dialog dialog = dialogs_dict.get(dialogId);
                        if (dialog == null) {
                            dialog = new TLRPC.TL_dialog();
                            dialog.id = dialogId;
                            dialog.peer = message.peer_id;
                            dialogs_dict.put(dialogId, dialog);
                            allDialogs.add(dialog);
                        }
                        dialog.top_message = message.id;
                        dialog.last_message_date = message.date;
                        if (!message.out) {
                            dialog.unread_count++;
                        }
                        dialogMessage.put(dialogId, message);
                    }
                    changed = true;
                } else if (update instanceof TLRPC.TL_updateMessageReactions) {
                    TLRPC.TL_updateMessageReactions reactions = (TLRPC.TL_updateMessageReactions) update;
                    TLRPC.Message last = dialogMessage.get(DialogObject.getPeerDialogId(reactions.peer));
                    if (last != null && last.id == reactions.msg_id) {
                        last.reactions = reactions.reactions;
                    }
                }
            }
            if (changed) {
                sortDialogs(null);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
            }
        });
    }

    // ---- app config ----

    // Takes the whitelisted bot ids that the app stored from its remote config (once the app's Koin is up).
    public void fullfillWhitelistedBots() {
        if (GlobalContext.INSTANCE.getOrNull() == null) {
            return;
        }
        AppConfigPreferenceHelper helper = KoinJavaComponent.getOrNull(AppConfigPreferenceHelper.class);
        if (helper != null) {
            whitelistedBots.clear();
            whitelistedBots.addAll(helper.getWhitelistedBotIds());
        }
    }

    // The fork's settings sync: the synced state is fetched at the start and on sign-in, and again once the
    // time of the last fetch is reset (premium came, or the remote state was cleared); with no update timer
    // here, the reset fetches at once.
    public void loadSyncState() {
        ForkControllerExtKt.forkController(currentAccount).loadSyncState();
    }

    public void resetLastGetSyncStateRequestTime() {
        loadSyncState();
    }

    // ---- dialogs and peers ----

    public void deleteDialog(long did, int onlyHistory) {
        deleteDialog(did, onlyHistory, false);
    }

    // Deletes the history on the server; a full delete (onlyHistory 0) also drops the dialog and posts dialogDeleted.
    public void deleteDialog(long did, int onlyHistory, boolean revoke) {
        TLRPC.TL_messages_deleteHistory req = new TLRPC.TL_messages_deleteHistory();
        req.peer = getInputPeer(did);
        req.just_clear = onlyHistory != 0;
        req.revoke = revoke;
        req.max_id = Integer.MAX_VALUE;
        if (onlyHistory == 0) {
            // the app's pinned chat that this is stays out of the chat list until the server has deleted it
            com.dalsaLix.utils.helper.PinnedChatsHelper.setDeletionRunning(did, true);
            synchronized (dialogs_dict) {
                TLRPC.Dialog dialog = dialogs_dict.get(did);
                if (dialog != null) {
                    dialogs_dict.remove(did);
                    allDialogs.remove(dialog);
                }
                dialogMessage.remove(did);
            }
            sortDialogs(null);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogDeleted, did, 0L);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        }
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (error != null) {
                FileLog.e("deleteDialog: " + error.text);
            }
            if (onlyHistory == 0) {
                AndroidUtilities.runOnUIThread(() -> {
                    com.dalsaLix.utils.helper.PinnedChatsHelper.setDeletionRunning(did, false);
                    NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
                });
            }
        });
    }

    public void deleteMessages(ArrayList<Integer> messages, ArrayList<Long> randoms, Object encryptedChat, long dialogId,
                               int topicId, boolean forAll, int mode, Object taskRequest, Runnable onSuccess) {
        // Only the server is asked here. Nothing is removed from dialogMessage or the dialog lists
        // and no messagesDeleted notification is posted, unlike the real controller. randoms,
        // encryptedChat, topicId, mode and taskRequest go unused.
        if (messages == null || messages.isEmpty()) {
            return;
        }
        org.telegram.tgnet.TLObject req;
        if (dialogId < 0 && ChatObject.isChannel(getChat(-dialogId))) {
            TLRPC.TL_channels_deleteMessages channelReq = new TLRPC.TL_channels_deleteMessages();
            channelReq.channel = getInputChannel(-dialogId);
            channelReq.id = new ArrayList<>(messages);
            req = channelReq;
        } else {
            TLRPC.TL_messages_deleteMessages messagesReq = new TLRPC.TL_messages_deleteMessages();
            messagesReq.id = new ArrayList<>(messages);
            messagesReq.revoke = forAll;
            req = messagesReq;
        }
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (error == null && onSuccess != null) {
                AndroidUtilities.runOnUIThread(onSuccess);
            }
        });
    }

    public void blockPeer(long id) {
        TLRPC.TL_contacts_block req = new TLRPC.TL_contacts_block();
        req.id = getInputPeer(id);
        blockePeers.put(id, 1);
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (error != null) {
                AndroidUtilities.runOnUIThread(() -> blockePeers.remove(id));
            }
        });
    }

    public void unblockPeer(long id) {
        TLRPC.TL_contacts_unblock req = new TLRPC.TL_contacts_unblock();
        req.id = getInputPeer(id);
        blockePeers.remove(id);
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, null);
    }

    // Pins the dialog to the top of its folder's list, or unpins it.
    public void pinDialog(long dialogId, boolean pin) {
        // Only the in-memory order changes, and nothing is sent to the server as the real
        // controller does. The pin therefore lasts only until processLoadedDialogs replaces the
        // dialog with the server's copy.
        TLRPC.Dialog dialog = getDialog(dialogId);
        if (dialog != null && dialog.pinned != pin) {
            dialog.pinned = pin;
            sortDialogs(null);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        }
    }

    public void moveDialogToFolder(long dialogId, DialogsFolder folder) {
        TLRPC.TL_folders_editPeerFolders req = new TLRPC.TL_folders_editPeerFolders();
        TLRPC.TL_inputFolderPeer folderPeer = new TLRPC.TL_inputFolderPeer();
        folderPeer.peer = getInputPeer(dialogId);
        folderPeer.folder_id = folder.getId();
        req.folder_peers.add(folderPeer);
        TLRPC.Dialog dialog = getDialog(dialogId);
        if (dialog != null) {
            dialog.folder_id = folder.getId();
            sortDialogs(null);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        }
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                processUpdates((TLRPC.Updates) response, false);
            }
        });
    }

    // Creates a group (a forum for type 5, a channel for type 2) and hands its id, or -1, to onCreated.
    public int createChat(String title, ArrayList<Long> selectedContacts, String about, int type, boolean forImport,
                          Object location, String locationAddress, int ttlPeriod, BaseFragment fragment,
                          Utilities.Callback<Long> onCreated) {
        // Every type becomes a channel-based chat here, while the real controller makes a basic
        // group through a different request for the plain group type. selectedContacts, forImport,
        // location and ttlPeriod are ignored, so no members are invited.
        TLRPC.TL_channels_createChannel req = new TLRPC.TL_channels_createChannel();
        req.title = title;
        req.about = about != null ? about : "";
        req.broadcast = type == 2;
        req.megagroup = type != 2;
        req.forum = type == 5;
        return ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (!(response instanceof TLRPC.Updates) || ((TLRPC.Updates) response).chats.isEmpty()) {
                if (onCreated != null) {
                    onCreated.run(-1L);
                }
                return;
            }
            TLRPC.Updates updates = (TLRPC.Updates) response;
            putChats(updates.chats, false);
            processUpdates(updates, false);
            if (onCreated != null) {
                onCreated.run(updates.chats.get(0).id);
            }
        }));
    }

    public void toggleChannelForum(long chatId, boolean enabled, boolean tabs, Runnable onDone) {
        TLRPC.TL_channels_toggleForum req = new TLRPC.TL_channels_toggleForum();
        req.channel = getInputChannel(chatId);
        req.enabled = enabled;
        req.tabs = tabs;
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (response instanceof TLRPC.Updates) {
                processUpdates((TLRPC.Updates) response, false);
                TLRPC.Chat chat = getChat(chatId);
                if (chat != null) {
                    chat.forum = enabled;
                }
            }
            if (onDone != null) {
                onDone.run();
            }
        }));
    }

    // Removes a member from a group or channel; their messages stay. The chat comes back with its member count.
    public void deleteParticipantFromChat(long chatId, TLRPC.User user) {
        org.telegram.tgnet.TLObject req;
        if (ChatObject.isChannel(getChat(chatId))) {
            TLRPC.TL_channels_editBanned channelReq = new TLRPC.TL_channels_editBanned();
            channelReq.channel = getInputChannel(chatId);
            channelReq.participant = getInputPeer(user.id);
            channelReq.banned_rights = new TLRPC.TL_chatBannedRights();
            channelReq.banned_rights.view_messages = true;
            req = channelReq;
        } else {
            TLRPC.TL_messages_deleteChatUser chatReq = new TLRPC.TL_messages_deleteChatUser();
            chatReq.chat_id = chatId;
            chatReq.user_id = getInputUser(user);
            req = chatReq;
        }
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> {
            if (response instanceof TLRPC.Updates) {
                processUpdates((TLRPC.Updates) response, false);
            } else if (error != null) {
                FileLog.e("deleteParticipantFromChat: " + error.text);
            }
        });
    }

    // The admin title of a user in a chat; this build keeps no member lists, so there is none.
    public String getAdminRank(long chatId, long uid) {
        return null;
    }

    // The first restriction that applies to this app's platform, as its text.
    public String getRestrictionReason(ArrayList<TLRPC.RestrictionReason> reasons) {
        if (reasons == null) {
            return null;
        }
        for (TLRPC.RestrictionReason reason : reasons) {
            if ("all".equals(reason.platform) || "android".equals(reason.platform)) {
                return reason.text;
            }
        }
        return null;
    }

    // ---- opening chats ----

    public boolean checkCanOpenChat(Bundle bundle, BaseFragment fragment, MessageObject originalMessage) {
        if (bundle == null || fragment == null) {
            return true;
        }
        // A restricted or unknown chat or user is refused silently here, while the real check
        // shows the restriction text to the user.
        long chatId = bundle.getLong("chat_id", 0);
        if (chatId != 0) {
            TLRPC.Chat chat = getChat(chatId);
            String reason = chat != null ? getRestrictionReason(chat.restriction_reason) : null;
            return chat != null && reason == null;
        }
        long userId = bundle.getLong("user_id", 0);
        if (userId != 0) {
            TLRPC.User user = getUser(userId);
            return user != null && getRestrictionReason(user.restriction_reason) == null;
        }
        return true;
    }

    public void openChatOrProfileWith(TLRPC.User user, TLRPC.Chat chat, BaseFragment fragment, int type, boolean closeLast) {
        openChatOrProfileWith(user, chat, fragment, type, closeLast, null);
    }

    // Type 2 opens the profile, type 0 the profile of a person and the chat of a bot or a chat, others the chat.
    public void openChatOrProfileWith(TLRPC.User user, TLRPC.Chat chat, BaseFragment fragment, int type, boolean closeLast, Bundle extra) {
        if (user == null && chat == null || fragment == null) {
            return;
        }
        Bundle args = new Bundle();
        if (chat != null) {
            args.putLong("chat_id", chat.id);
        } else {
            args.putLong("user_id", user.id);
        }
        if (extra != null) {
            args.putAll(extra);
        }
        boolean profile = type == 2 || type == 0 && user != null && !user.bot;
        fragment.presentFragment(profile ? new ProfileActivity(args) : new ChatActivity(args), closeLast);
    }

    public void openByUserName(String username, BaseFragment fragment, int type) {
        openByUserName(username, fragment, type, null, null);
    }

    public void openByUserName(String username, BaseFragment fragment, int type, Browser.Progress progress) {
        openByUserName(username, fragment, type, progress, null);
    }

    // Opens the user or chat with this username, asking the server when it is not known yet.
    public void openByUserName(String username, BaseFragment fragment, int type, Browser.Progress progress, Bundle extra) {
        if (username == null || fragment == null) {
            return;
        }
        resolveUsername(username, progress, (user, chat) -> openChatOrProfileWith(user, chat, fragment, type, false, extra));
    }

    // Opens the bot's chat and sends it the command (e.g. "/start").
    public void openByUserNameWithStartCommand(String username, BaseFragment fragment, Browser.Progress progress, String command) {
        if (username == null || fragment == null) {
            return;
        }
        resolveUsername(username, progress, (user, chat) -> {
            openChatOrProfileWith(user, chat, fragment, 1, false, null);
            if (!TextUtils.isEmpty(command)) {
                SendMessagesHelper.getInstance(currentAccount).sendMessage(
                        SendMessagesHelper.SendMessageParams.of(command, user != null ? user.id : -chat.id));
            }
        });
    }

    // Opens the app of the bot with this username (its mini app screen) with the start parameter; a name of no bot opens nothing.
    public void openAppByUserName(String username, BaseFragment fragment, String param) {
        if (username == null || fragment == null) {
            return;
        }
        resolveUsername(username, null, (user, chat) -> {
            if (user != null && user.bot) {
                openApp(fragment, user, param, 0, null);
            }
        });
    }

    /** Opens the bot's app (its mini app screen) over the given screen, or with none over the window's last one; it joins the recent apps. */
    public void openApp(BaseFragment fragment, TLRPC.User bot, String param, int classGuid, Browser.Progress progress) {
        if (fragment == null) {
            fragment = org.telegram.ui.LaunchActivity.getLastFragment();
        }
        if (bot != null && fragment != null) {
            MediaDataController.getInstance(currentAccount).addWebapp(bot.id);
            com.dalsaLix.utils.helper.MiniAppsHelper.addOrUpdateMiniApp(bot, System.currentTimeMillis());
            fragment.presentFragment(new org.telegram.ui.MiniAppScreen(bot));
        }
    }

    public TLRPC.User getUserByUsername(String username) {
        for (TLRPC.User user : users.values()) {
            if (username.equalsIgnoreCase(UserObject.getPublicUsername(user))) {
                return user;
            }
        }
        return null;
    }

    public TLRPC.Chat getChatByUsername(String username) {
        for (TLRPC.Chat chat : chats.values()) {
            if (username.equalsIgnoreCase(ChatObject.getPublicUsername(chat))) {
                return chat;
            }
        }
        return null;
    }

    private void resolveUsername(String username, Browser.Progress progress, Utilities.Callback2<TLRPC.User, TLRPC.Chat> onResolved) {
        String name = username.startsWith("@") ? username.substring(1) : username;
        TLRPC.User user = getUserByUsername(name);
        TLRPC.Chat chat = user == null ? getChatByUsername(name) : null;
        if (user != null || chat != null) {
            onResolved.run(user, chat);
            return;
        }
        if (progress != null) {
            progress.init();
        }
        TLRPC.TL_contacts_resolveUsername req = new TLRPC.TL_contacts_resolveUsername();
        req.username = name.toLowerCase(Locale.ROOT);
        // When the server resolves nothing, onResolved is never called and nothing is shown,
        // unlike the real controller, which tells the user the name was not found.
        ConnectionsManager.getInstance(currentAccount).sendRequest(req, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
            if (progress != null) {
                progress.end();
            }
            if (!(response instanceof TLRPC.TL_contacts_resolvedPeer)) {
                return;
            }
            TLRPC.TL_contacts_resolvedPeer res = (TLRPC.TL_contacts_resolvedPeer) response;
            putUsers(res.users, false);
            putChats(res.chats, false);
            long peerId = DialogObject.getPeerDialogId(res.peer);
            onResolved.run(peerId > 0 ? getUser(peerId) : null, peerId < 0 ? getChat(-peerId) : null);
        }));
    }
}
