// Stand-in for the messenger core's message gestures: a swipe to either side or a double tap on a message runs the
// quick action that QuickActionsManager keeps for that gesture on one's own or others' messages (see README).
package org.telegram.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dalsaLix.fork.enums.MessageGestureType;
import com.dalsaLix.fork.enums.MessageQuickAction;
import com.dalsaLix.fork.extensions.ForkControllerExtKt;
import com.dalsaLix.fork.model.settings.quick_actions.QuickActionsSettings;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.MessageObject;
import org.telegram.ui.Cells.ChatMessageCell;

final class MessageGestures {

    private MessageGestures() {
    }

    /** Lets the cell's gestures run their quick actions; its taps and long presses go on as before. */
    static void attach(ChatActivity chat, ChatMessageCell cell) {
        GestureDetector detector = new GestureDetector(cell.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return run(chat, cell.getMessageObject(), MessageGestureType.DOUBLE_TAP);
            }

            @Override
            public boolean onFling(MotionEvent down, MotionEvent up, float velocityX, float velocityY) {
                if (down == null || Math.abs(up.getX() - down.getX()) < Math.abs(up.getY() - down.getY())) {
                    return false;
                }
                return run(chat, cell.getMessageObject(), up.getX() < down.getX() ? MessageGestureType.SWIPE_LEFT : MessageGestureType.SWIPE_RIGHT);
            }
        });
        cell.setGestureDetector(detector);
    }

    private static boolean run(ChatActivity chat, MessageObject message, MessageGestureType gesture) {
        if (message == null) {
            return false;
        }
        QuickActionsSettings settings = ForkControllerExtKt.forkController(chat.getCurrentAccount()).getQuickActionsManager().getSettings();
        MessageQuickAction action = settings.getEnabledAction(gesture, message.isOutOwner());
        if (action == null) {
            return false;
        }
        switch (action) {
            case REPLY:
                chat.chatActivityEnterView.setReplyingMessageObject(message, true);
                return true;
            case SELECT:
                chat.messageOptions.toggleSelection(message);
                return true;
            case COPY:
                AndroidUtilities.addToClipboard(message.messageText);
                return true;
            default:
                // the chat stand-in has no forward, edit, pin or bookmark of its own
                return false;
        }
    }
}
