// Stand-in for the messenger core's DialogsSearchAdapter: only its list of recently searched chats is used here; the list is kept per account in the app's preferences (see README).
package org.telegram.ui.Adapters;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.collection.LongSparseArray;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;

import java.util.ArrayList;

public class DialogsSearchAdapter {

    private static final int MAX_RECENT = 20;

    /** A recent search: the chat's id, its user or chat, and when it was searched. */
    public static class RecentSearchObject {
        public TLObject object;
        public int date;
        public long did;
    }

    public interface OnRecentSearchLoaded {
        void setRecentSearch(ArrayList<RecentSearchObject> arrayList, LongSparseArray<RecentSearchObject> hashMap);
    }

    private static SharedPreferences preferences(int currentAccount) {
        return ApplicationLoader.applicationContext.getSharedPreferences("recent_search" + currentAccount, Context.MODE_PRIVATE);
    }

    /** Loads the recent searches of the account (newest first) whose chats are known, and hands them on on the UI thread. */
    public static void loadRecentSearch(int currentAccount, int dialogsType, OnRecentSearchLoaded callback) {
        SharedPreferences prefs = preferences(currentAccount);
        ArrayList<RecentSearchObject> list = new ArrayList<>();
        LongSparseArray<RecentSearchObject> byId = new LongSparseArray<>();
        MessagesController controller = MessagesController.getInstance(currentAccount);
        for (String entry : prefs.getString("list", "").split(",")) {
            if (entry.isEmpty()) {
                continue;
            }
            String[] parts = entry.split(":");
            RecentSearchObject object = new RecentSearchObject();
            object.did = Long.parseLong(parts[0]);
            object.date = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
            object.object = DialogObject.isUserDialog(object.did) ? controller.getUser(object.did) : controller.getChat(-object.did);
            if (object.object != null) {
                list.add(object);
                byId.put(object.did, object);
            }
        }
        AndroidUtilities.runOnUIThread(() -> callback.setRecentSearch(list, byId));
    }

    /** Puts the chat first in the account's recent searches. */
    public static void putRecentSearch(int currentAccount, long did) {
        SharedPreferences prefs = preferences(currentAccount);
        StringBuilder updated = new StringBuilder().append(did).append(':').append(ConnectionsManager.getInstance(currentAccount).getCurrentTime());
        int count = 1;
        for (String entry : prefs.getString("list", "").split(",")) {
            if (entry.isEmpty() || entry.split(":")[0].equals(String.valueOf(did)) || count >= MAX_RECENT) {
                continue;
            }
            updated.append(',').append(entry);
            count++;
        }
        prefs.edit().putString("list", updated.toString()).apply();
    }
}
