// Stand-in for the messenger core's swipe to the next unread chat at the end of a chat: a bar that opens the next chat with
// unread messages of the kinds that UnreadDialogsNavigationManager keeps, shown while its page turns it on (see README).
package org.telegram.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalsaLix.fork.enums.DialogType;
import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.fork.mapper.DialogTypeMappingKt;
import com.dalsaLix.fork.model.settings.unread_dialogs_navigation.UnreadDialogsNavigationSettings;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessagesController;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

final class NextUnreadChat {

    private NextUnreadChat() {
    }

    /** Adds the bar above the chat's input when the setting is on and an unread chat of an enabled kind is there. */
    static void add(ChatActivity chat, FrameLayout frame) {
        UnreadDialogsNavigationSettings settings = ForkControllerExtKt.forkController(chat.getCurrentAccount()).getUnreadDialogsNavigationManager().getSettings();
        TLRPC.Dialog next = settings.isSettingsEnabled() ? find(chat, settings) : null;
        if (next == null) {
            return;
        }
        TextView bar = new TextView(frame.getContext());
        bar.setText("Next unread chat");
        bar.setGravity(Gravity.CENTER);
        bar.setMinHeight(AndroidUtilities.dp(40));
        bar.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlueText));
        bar.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        bar.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putLong(next.id > 0 ? "user_id" : "chat_id", Math.abs(next.id));
            chat.presentFragment(new ChatActivity(args), true);
        });
        frame.addView(bar, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 0, 0, 0, 48));
    }

    private static TLRPC.Dialog find(ChatActivity chat, UnreadDialogsNavigationSettings settings) {
        MessagesController controller = chat.getMessagesController();
        synchronized (controller.dialogs_dict) {
            for (TLRPC.Dialog dialog : controller.allDialogs) {
                if (dialog.id == chat.dialogId || dialog.unread_count == 0 || dialog.folder_id == 1 && !settings.getShouldNavigateToArchive()) {
                    continue;
                }
                DialogType type = DialogType.getDialogType(dialog.id, controller);
                if (DialogTypeMappingKt.mapToUnread(type) != null && settings.isDialogTypeEnabled(DialogTypeMappingKt.mapToUnread(type))) {
                    return dialog;
                }
            }
        }
        return null;
    }
}
