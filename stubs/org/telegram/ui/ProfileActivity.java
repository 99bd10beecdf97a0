// Stand-in for the messenger core's ProfileActivity: a user's or chat's profile page (name, username, a button to open the chat) (see README).
package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;

public class ProfileActivity extends BaseFragment {

    /** The rounded pill that holds a profile action's button. */
    public static class Button2 extends FrameLayout {
        public Button2(Context context) {
            super(context);
        }
    }

    public long dialogId;
    private TLRPC.User user;
    private TLRPC.Chat chat;

    public ProfileActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        long userId = arguments.getLong("user_id", 0);
        long chatId = arguments.getLong("chat_id", 0);
        if (userId != 0) {
            user = getMessagesController().getUser(userId);
            dialogId = userId;
        } else if (chatId != 0) {
            chat = getMessagesController().getChat(chatId);
            dialogId = -chatId;
        } else {
            dialogId = arguments.getLong("dialog_id", 0);
        }
        return super.onFragmentCreate();
    }

    public long getDialogId() {
        return dialogId;
    }

    @Override
    public View createView(Context context) {
        CharSequence name = user != null ? UserObject.getUserName(user) : chat != null ? chat.title : String.valueOf(dialogId);
        StandInScreen.setupActionBar(this, actionBar, name, true);
        StandInScreen.Page page = new StandInScreen.Page(context);
        String username = user != null ? UserObject.getPublicUsername(user) : chat != null ? chat.username : null;
        if (username != null) {
            StandInScreen.addRow(page.column, "@" + username, null);
        }
        if (user != null && user.phone != null && !user.phone.isEmpty()) {
            StandInScreen.addRow(page.column, "+" + user.phone, null);
        }
        StandInScreen.addRow(page.column, "Open chat", v -> {
            Bundle args = new Bundle();
            if (dialogId > 0) {
                args.putLong("user_id", dialogId);
            } else {
                args.putLong("chat_id", -dialogId);
            }
            presentFragment(new ChatActivity(args));
        });
        fragmentView = page.root;
        return fragmentView;
    }
}
