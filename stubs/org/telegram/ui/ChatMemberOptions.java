// Stand-in for the messenger core's options on a group member's avatar in a chat: the actions that the Options on avatar tap
// page (GroupMemberActionsManager) keeps, as a plain list dialog. A long press on the avatar opens them, a tap too where the page
// says so (else a tap opens the member's profile). Add contact shows for a non-contact and delete contact for a contact
// (ContactsController), remove from group where the account may remove members (MessagesController; their messages stay).
package org.telegram.ui;

import android.os.Bundle;

import com.dalsaLix.fork.enums.GroupMemberActionItemType;
import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.fork.model.settings.group_member_actions.GroupMemberActionsSettings;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;

class ChatMemberOptions {

    private final ChatActivity chat;

    ChatMemberOptions(ChatActivity chat) {
        this.chat = chat;
    }

    /** Shows the member's options where the page has them on (on a tap, only where it opens them on a tap); false where it doesn't. */
    boolean show(TLRPC.User user, boolean tap) {
        GroupMemberActionsSettings settings = ForkControllerExtKt.forkController(chat.getCurrentAccount()).getGroupMemberActionsManager().getSettings();
        if (!settings.isSettingsEnabled() || tap && !settings.getShouldOpenOnClick() || chat.getParentActivity() == null) {
            return false;
        }
        TLRPC.User held = chat.getMessagesController().getUser(user.id);
        TLRPC.User member = held != null ? held : user;
        ArrayList<GroupMemberActionItemType> items = new ArrayList<>();
        ArrayList<CharSequence> titles = new ArrayList<>();
        for (GroupMemberActionItemType type : settings.getEnabledItems()) {
            boolean served = type == GroupMemberActionItemType.ADD_TO_CONTACTS ? !member.contact
                    : type == GroupMemberActionItemType.REMOVE_CONTACT ? member.contact
                    : type != GroupMemberActionItemType.REMOVE_FROM_GROUP || ChatObject.canUserDoAction(chat.currentChat, ChatObject.ACTION_BLOCK_USERS);
            boolean needsUsername = type == GroupMemberActionItemType.MENTION || type == GroupMemberActionItemType.COPY_USERNAME;
            if (served && (!needsUsername || user.username != null)) {
                items.add(type);
                titles.add(type.getTitle());
            }
        }
        chat.showDialog(new AlertDialog.Builder(chat.getParentActivity())
                .setTitle(UserObject.getUserName(user))
                .setItems(titles.toArray(new CharSequence[0]), (dialog, which) -> run(items.get(which), member))
                .create());
        return true;
    }

    private void run(GroupMemberActionItemType type, TLRPC.User user) {
        Bundle args = new Bundle();
        args.putLong("user_id", user.id);
        switch (type) {
            case MENTION_BY_NAME:
                chat.chatActivityEnterView.setFieldText(chat.chatActivityEnterView.getFieldText() + UserObject.getFirstName(user) + " ");
                break;
            case MENTION:
                chat.chatActivityEnterView.setFieldText(chat.chatActivityEnterView.getFieldText() + "@" + user.username + " ");
                break;
            case COPY_ID:
                AndroidUtilities.addToClipboard(String.valueOf(user.id));
                break;
            case COPY_USERNAME:
                AndroidUtilities.addToClipboard("@" + user.username);
                break;
            case OPEN_PROFILE:
                chat.presentFragment(new ProfileActivity(args));
                break;
            case SEND_MESSAGE:
                chat.presentFragment(new ChatActivity(args));
                break;
            case ADD_TO_CONTACTS:
                chat.getContactsController().addContact(user, false);
                break;
            case REMOVE_CONTACT:
                chat.getContactsController().deleteContact(new ArrayList<>(Collections.singletonList(user)), true);
                break;
            case REMOVE_FROM_GROUP:
                chat.getMessagesController().deleteParticipantFromChat(chat.currentChat.id, user);
                break;
            default:
                // USER_MESSAGES: the member's messages of this chat.
                ArrayList<CharSequence> texts = new ArrayList<>();
                for (MessageObject message : chat.messages) {
                    if (message.getSenderId() == user.id && message.messageText != null) {
                        texts.add(message.messageText);
                    }
                }
                chat.showDialog(new AlertDialog.Builder(chat.getParentActivity()).setTitle(type.getTitle()).setItems(texts.toArray(new CharSequence[0]), null).create());
                break;
        }
    }
}
