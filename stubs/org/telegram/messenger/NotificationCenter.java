// Stand-in for the messenger core's NotificationCenter: an observer bus per account and a global one.
// Notifications are delivered on the main thread (see README).
package org.telegram.messenger;

import android.os.Looper;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;

public class NotificationCenter {

    private static int totalEvents = 1;

    public static final int activeAccountChanged = totalEvents++;
    public static final int adLoaded = totalEvents++;
    public static final int adsAutoActionBotStartFired = totalEvents++;
    public static final int appUpdateAvailable = totalEvents++;
    public static final int attachMenuBotsDidLoad = totalEvents++;
    public static final int bookmarkedMessagesAdded = totalEvents++;
    public static final int cameraInitied = totalEvents++;
    public static final int chatHistoryExportCancelled = totalEvents++;
    public static final int chatHistoryExportCompleted = totalEvents++;
    public static final int chatHistoryExportFailed = totalEvents++;
    public static final int chatHistoryExportProgress = totalEvents++;
    public static final int checkChatEffects = totalEvents++;
    public static final int closeOtherAppActivities = totalEvents++;
    public static final int currentUserPremiumStatusChanged = totalEvents++;
    public static final int deleteOwnMessagesProgress = totalEvents++;
    public static final int dialogDeleted = totalEvents++;
    public static final int dialogFiltersUpdated = totalEvents++;
    public static final int dialogsNeedReload = totalEvents++;
    public static final int didSetPasscode = totalEvents++;
    public static final int didUpdateConnectionState = totalEvents++;
    public static final int didUpdatePollResults = totalEvents++;
    public static final int emojiLoaded = totalEvents++;
    public static final int fileLoadFailed = totalEvents++;
    public static final int fileLoaded = totalEvents++;
    public static final int forkPremiumActivated = totalEvents++;
    public static final int forkPremiumChecked = totalEvents++;
    public static final int forkPremiumDeactivated = totalEvents++;
    public static final int groupStickersDidLoad = totalEvents++;
    public static final int inAppBrowserClosed = totalEvents++;
    public static final int loadingMessagesFailed = totalEvents++;
    public static final int mainTabsSettingsChanged = totalEvents++;
    public static final int mainUserInfoChanged = totalEvents++;
    public static final int messageReceivedByServer = totalEvents++;
    public static final int messagesDidLoad = totalEvents++;
    public static final int musicPlaylistsUpdated = totalEvents++;
    public static final int needUpdateMainActionBarMenu = totalEvents++;
    public static final int passcodeDismissed = totalEvents++;
    public static final int premiumPromoUpdated = totalEvents++;
    public static final int profileMarksLoaded = totalEvents++;
    public static final int proxySettingsChanged = totalEvents++;
    public static final int recentDialogsDidLoad = totalEvents++;
    public static final int recordPaused = totalEvents++;
    public static final int recordResumed = totalEvents++;
    public static final int recordStartError = totalEvents++;
    public static final int recordStarted = totalEvents++;
    public static final int recordStopped = totalEvents++;
    public static final int reloadHints = totalEvents++;
    public static final int reloadInterface = totalEvents++;
    public static final int reloadWebappsHints = totalEvents++;
    public static final int settingsTabItemsChanged = totalEvents++;
    public static final int starGiftOptionsLoaded = totalEvents++;
    public static final int starOptionsLoaded = totalEvents++;
    public static final int stickersDidLoad = totalEvents++;
    public static final int stopWordsFiltersUpdated = totalEvents++;
    public static final int storiesUpdated = totalEvents++;
    public static final int templatesSettingsUpdated = totalEvents++;
    public static final int topicsDidLoad = totalEvents++;
    public static final int topicsDidLoaded = totalEvents++;
    public static final int topicsSettingsChanged = totalEvents++;
    public static final int updateInterfaces = totalEvents++;
    public static final int userInfoDidLoad = totalEvents++;
    public static final int voiceTranscriptionUpdate = totalEvents++;
    public static final int walletUpdate = totalEvents++;

    private static final NotificationCenter[] Instance = new NotificationCenter[UserConfig.MAX_ACCOUNT_COUNT];
    private static volatile NotificationCenter globalInstance;

    private final int currentAccount;
    private final SparseArray<ArrayList<NotificationCenterDelegate>> observers = new SparseArray<>();

    public interface NotificationCenterDelegate {
        void didReceivedNotification(int id, int account, Object... args);
    }

    public static NotificationCenter getInstance(int num) {
        NotificationCenter localInstance = Instance[num];
        if (localInstance == null) {
            synchronized (NotificationCenter.class) {
                localInstance = Instance[num];
                if (localInstance == null) {
                    Instance[num] = localInstance = new NotificationCenter(num);
                }
            }
        }
        return localInstance;
    }

    public static NotificationCenter getGlobalInstance() {
        NotificationCenter localInstance = globalInstance;
        if (localInstance == null) {
            synchronized (NotificationCenter.class) {
                localInstance = globalInstance;
                if (localInstance == null) {
                    globalInstance = localInstance = new NotificationCenter(-1);
                }
            }
        }
        return localInstance;
    }

    public NotificationCenter(int account) {
        currentAccount = account;
    }

    public void postNotificationName(int id, Object... args) {
        // A call from another thread is not delivered in place but queued to the main thread with
        // a 1 ms delay, unlike the core, which expects callers to be on the main thread already.
        // Nor is anything held back while animations run, as the core can do.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            postNotificationNameOnUIThread(id, args);
            return;
        }
        ArrayList<NotificationCenterDelegate> list;
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> current = observers.get(id);
            if (current == null || current.isEmpty()) {
                return;
            }
            list = new ArrayList<>(current);
        }
        for (NotificationCenterDelegate delegate : list) {
            delegate.didReceivedNotification(id, currentAccount, args);
        }
    }

    public void postNotificationNameOnUIThread(int id, Object... args) {
        AndroidUtilities.runOnUIThread(() -> postNotificationName(id, args), 1);
    }

    public void postNotifications(int... ids) {
        for (int id : ids) {
            postNotificationName(id);
        }
    }

    public void addObserver(NotificationCenterDelegate observer, int id) {
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list == null) {
                observers.put(id, list = new ArrayList<>());
            }
            if (!list.contains(observer)) {
                list.add(observer);
            }
        }
    }

    public void removeObserver(NotificationCenterDelegate observer, int id) {
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            if (list != null) {
                list.remove(observer);
            }
        }
    }

    public void addObservers(NotificationCenterDelegate observer, int[] ids) {
        for (int id : ids) {
            addObserver(observer, id);
        }
    }

    public void removeObservers(NotificationCenterDelegate observer, int[] ids) {
        for (int id : ids) {
            removeObserver(observer, id);
        }
    }

    public void manageObserver(NotificationCenterDelegate observer, boolean add, int... ids) {
        if (add) {
            addObservers(observer, ids);
        } else {
            removeObservers(observer, ids);
        }
    }

    public boolean hasObservers(int id) {
        synchronized (observers) {
            ArrayList<NotificationCenterDelegate> list = observers.get(id);
            return list != null && !list.isEmpty();
        }
    }

    // Redraws the view when emoji finish loading, for as long as it is attached.
    public static void listenEmojiLoading(View view) {
        if (view == null) {
            return;
        }
        NotificationCenterDelegate delegate = (id, account, args) -> {
            if (id == emojiLoaded) {
                view.invalidate();
            }
        };
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                getGlobalInstance().addObserver(delegate, emojiLoaded);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                getGlobalInstance().removeObserver(delegate, emojiLoaded);
            }
        });
    }
}
