// Stand-in for the messenger core's MessagesStorage: the account's local store. The core keeps it in SQLite;
// here the controllers already hold everything in memory, so it hands their state back and runs its work on
// its own queue (see README).
package org.telegram.messenger;

import org.telegram.tgnet.TLRPC;

public class MessagesStorage {

    private static final MessagesStorage[] Instance = new MessagesStorage[UserConfig.MAX_ACCOUNT_COUNT];
    private static final DispatchQueue storageQueue = new DispatchQueue("storageQueue");

    public final int currentAccount;

    public static MessagesStorage getInstance(int num) {
        MessagesStorage localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (MessagesStorage.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new MessagesStorage(num);
                }
            }
        }
        return localInstance;
    }

    public MessagesStorage(int instance) {
        currentAccount = instance;
    }

    public DispatchQueue getStorageQueue() {
        return storageQueue;
    }

    public void updateUserInfo(TLRPC.UserFull info, boolean ifExist) {
        if (info == null) {
            return;
        }
        MessagesController controller = MessagesController.getInstance(currentAccount);
        if (ifExist && controller.getUserFull(info.id) == null) {
            return;
        }
        controller.putUserFull(info);
    }

    public TLRPC.Chat getChatSync(long chatId) {
        return MessagesController.getInstance(currentAccount).getChat(chatId);
    }

    // Unread totals are summed from the dialogs whenever they are asked for, so there is no stored
    // counter to rebuild: the dialog lists are re-sorted and reloaded.
    public void resetAllUnreadCounters(boolean muted) {
        resetAllUnreadCounters(muted, false);
    }

    public void resetAllUnreadCounters(boolean muted, boolean reloadDialogs) {
        AndroidUtilities.runOnUIThread(() -> {
            MessagesController.getInstance(currentAccount).sortDialogs(null);
            NotificationCenter.getInstance(currentAccount).postNotificationName(NotificationCenter.dialogsNeedReload);
        });
    }

    public void checkIfFolderEmpty(int folderId) {
        MessagesController.getInstance(currentAccount).checkIfFolderEmpty(folderId);
    }

    // The message objects are the store: the flag is already on the message, so only its copy in the
    // dialog's last message is brought in line.
    public void updateMessageVoiceTranscriptionOpen(long dialogId, int msgId, TLRPC.Message saveFromMessage) {
        TLRPC.Message last = MessagesController.getInstance(currentAccount).dialogMessage.get(dialogId);
        if (last != null && last.id == msgId && saveFromMessage != null) {
            last.voiceTranscriptionOpen = saveFromMessage.voiceTranscriptionOpen;
        }
    }
}
