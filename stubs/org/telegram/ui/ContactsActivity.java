// Stand-in for the messenger core's ContactsActivity: the list of the users the account has chats with; a tap opens the chat (see README).
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class ContactsActivity extends BaseFragment {

    public ContactsActivity(Bundle args) {
        super(args);
    }

    @Override
    public View createView(Context context) {
        boolean needFinish = arguments == null || arguments.getBoolean("needFinishFragment", true);
        StandInScreen.setupActionBar(this, actionBar, "Contacts", needFinish && parentLayout != null && parentLayout.getLastFragment() == this);
        StandInScreen.Page page = new StandInScreen.Page(context);
        // The list shows the users of the account's user dialogs, not the contact list with letter
        // sections and search that the messenger core shows.
        for (TLRPC.Dialog dialog : getMessagesController().dialogsUsersOnly) {
            TLRPC.User user = getMessagesController().getUser(dialog.id);
            if (user == null) {
                continue;
            }
            StandInScreen.addRow(page.column, UserObject.getUserName(user), v -> presentFragment(ChatActivity.of(user.id)));
        }
        fragmentView = page.root;
        return fragmentView;
    }
}
