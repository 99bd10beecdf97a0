// Stand-in for the messenger core's MessagesController: users, chats and dialogs of one account kept in
// memory, filled from the messenger server stand-in through ConnectionsManager, and the settings stores (see README).
package org.telegram.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import androidx.collection.LongSparseArray;

import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

public class MessagesController {

    public static final int UPDATE_MASK_NAME = 1;
    public static final int UPDATE_MASK_AVATAR = 2;
    public static final int UPDATE_MASK_STATUS = 4;
    public static final int UPDATE_MASK_CHAT = 8192;
    public static final int UPDATE_MASK_EMOJI_STATUS = 1 << 19;
    public static final int UPDATE_MASK_ALL = UPDATE_MASK_AVATAR | UPDATE_MASK_STATUS | UPDATE_MASK_NAME | UPDATE_MASK_CHAT;

    private static final MessagesController[] Instance = new MessagesController[UserConfig.MAX_ACCOUNT_COUNT];

    public final int currentAccount;
    public final AppGlobalConfig config;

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
        if (loadingDialogs) {
            return;
        }
        loadingDialogs = true;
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
                }
            }
            if (changed) {
                sortDialogs(null);
                NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
            }
        });
    }
}
