// Stand-in for the messenger core's SearchAdapterHelper: searches the users the account has chats with (MessagesController) by name and username, and resolves an exact username through the server (see README).
package org.telegram.ui.Adapters;

import android.text.TextUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;

import java.util.ArrayList;
import java.util.Locale;

public class SearchAdapterHelper {

    public interface SearchAdapterHelperDelegate {
        void onDataSetChanged(int searchId);
    }

    private final boolean allResultsAreGlobal;
    private final ArrayList<TLObject> globalSearch = new ArrayList<>();
    private SearchAdapterHelperDelegate delegate;
    private int currentAccount = UserConfig.selectedAccount;
    private int reqId;

    public SearchAdapterHelper(boolean global) {
        allResultsAreGlobal = global;
    }

    public void setDelegate(SearchAdapterHelperDelegate delegate) {
        this.delegate = delegate;
    }

    public ArrayList<TLObject> getGlobalSearch() {
        return globalSearch;
    }

    public void queryServerSearch(String query, boolean allowUsername, boolean allowChats, boolean allowBots, boolean allowSelf, boolean canAddGroupsOnly, long channelId, boolean phoneNumbers, int type, int searchId) {
        queryServerSearch(query, allowUsername, allowChats, allowBots, allowSelf, canAddGroupsOnly, channelId, phoneNumbers, type, searchId, 0, null);
    }

    /** Fills the global results for the query (none for an empty one), then tells the delegate and runs onEnd. */
    public void queryServerSearch(String query, boolean allowUsername, boolean allowChats, boolean allowBots, boolean allowSelf, boolean canAddGroupsOnly, long channelId, boolean phoneNumbers, int type, int searchId, long botId, Runnable onEnd) {
        // This stub ignores allowChats, canAddGroupsOnly, channelId, phoneNumbers, type and botId,
        // while the messenger's helper uses channelId to search a channel's members and
        // phoneNumbers to match phone numbers.
        if (reqId != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(reqId, true);
            reqId = 0;
        }
        globalSearch.clear();
        if (TextUtils.isEmpty(query)) {
            finish(searchId, onEnd);
            return;
        }
        String q = query.toLowerCase(Locale.ROOT);
        if (q.startsWith("@")) {
            q = q.substring(1);
        }
        MessagesController controller = MessagesController.getInstance(currentAccount);
        long selfId = UserConfig.getInstance(currentAccount).getClientUserId();
        // This stub matches only the account's user dialogs locally and asks the server only to
        // resolve a username when nothing matched, instead of sending the messenger's global
        // contacts search.
        for (TLRPC.Dialog dialog : controller.dialogsUsersOnly) {
            TLRPC.User user = controller.getUser(dialog.id);
            if (user == null || !allowSelf && user.id == selfId || !allowBots && user.bot) {
                continue;
            }
            String name = UserObject.getUserName(user).toLowerCase(Locale.ROOT);
            String username = UserObject.getPublicUsername(user);
            if (name.contains(q) || allowUsername && username != null && username.toLowerCase(Locale.ROOT).startsWith(q)) {
                globalSearch.add(user);
            }
        }
        if (!allowUsername || !globalSearch.isEmpty() || q.length() < 4) {
            finish(searchId, onEnd);
            return;
        }
        TLRPC.TL_contacts_resolveUsername req = new TLRPC.TL_contacts_resolveUsername();
        req.username = q;
        reqId = ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (response, error) -> {
            reqId = 0;
            if (response != null) {
                controller.putUsers(response.users, false);
                globalSearch.addAll(response.users);
            }
            finish(searchId, onEnd);
        });
    }

    private void finish(int searchId, Runnable onEnd) {
        AndroidUtilities.runOnUIThread(() -> {
            if (delegate != null) {
                delegate.onDataSetChanged(searchId);
            }
            if (onEnd != null) {
                onEnd.run();
            }
        });
    }
}
