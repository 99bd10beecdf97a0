// Stand-in for the messenger core's UsersSelectActivity: picks chats (included in or excluded from a folder or filter) from the chat list; Done hands the choice to its delegate (see README).
package org.telegram.ui;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import org.telegram.messenger.DialogObject;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

public class UsersSelectActivity extends BaseFragment {

    public interface FilterUsersActivityDelegate {
        void didSelectChats(ArrayList<Long> ids, int flags);
    }

    private final boolean isInclude;
    private final ArrayList<Long> selectedIds;
    private final int filterFlags;
    /** Set when the screen picks the chats that a messages filter leaves alone. */
    public boolean isMessagesFilterExclusionMode;
    /** Hides the rows for chat types (contacts, groups, ...) and lists chats only. */
    public boolean noChatTypes;
    private FilterUsersActivityDelegate delegate;

    public UsersSelectActivity(boolean isInclude, ArrayList<Long> selected, int flags) {
        this.isInclude = isInclude;
        this.selectedIds = selected != null ? new ArrayList<>(selected) : new ArrayList<>();
        this.filterFlags = flags;
    }

    public void setDelegate(FilterUsersActivityDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    public View createView(Context context) {
        StandInScreen.setupActionBar(this, actionBar, isInclude ? "Included chats" : "Excluded chats", true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        ArrayList<TLRPC.Dialog> dialogs = getMessagesController().getDialogs(0);
        if (dialogs != null) {
            for (TLRPC.Dialog dialog : dialogs) {
                long id = dialog.id;
                CharSequence name;
                if (DialogObject.isUserDialog(id)) {
                    TLRPC.User user = getMessagesController().getUser(id);
                    name = user != null ? UserObject.getUserName(user) : String.valueOf(id);
                } else {
                    TLRPC.Chat chat = getMessagesController().getChat(-id);
                    name = chat != null ? chat.title : String.valueOf(id);
                }
                CheckBox row = new CheckBox(context);
                row.setText(name);
                row.setChecked(selectedIds.contains(id));
                row.setOnCheckedChangeListener((button, checked) -> {
                    selectedIds.remove(id);
                    if (checked) {
                        selectedIds.add(id);
                    }
                });
                page.column.addView(row);
            }
        }
        StandInScreen.addRow(page.column, "Done", v -> {
            if (delegate != null) {
                // The flags come back exactly as the caller passed them, because this stub shows
                // no rows for chat types; the library screen lets the user switch chat types such
                // as contacts, groups or channels on and off, which changes the flags it returns.
                delegate.didSelectChats(new ArrayList<>(selectedIds), filterFlags);
            }
            finishFragment();
        });
        fragmentView = page.root;
        return fragmentView;
    }
}
