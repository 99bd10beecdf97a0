// Stand-in for the messenger core's ForumUtilities: opens a forum topic's chat (see README).
package org.telegram.ui.Components.Forum;

import android.os.Bundle;

import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ChatActivity;

public class ForumUtilities {

    /** Opens the chat of the topic (its id as topic_id), at a message when one is given. */
    public static ChatActivity openTopic(BaseFragment baseFragment, long chatId, TLRPC.TL_forumTopic topic, int fromMessageId) {
        if (baseFragment == null || topic == null) {
            return null;
        }
        Bundle args = new Bundle();
        args.putLong("chat_id", chatId);
        args.putInt("topic_id", topic.id);
        if (fromMessageId != 0) {
            args.putInt("message_id", fromMessageId);
        }
        ChatActivity chatActivity = new ChatActivity(args);
        baseFragment.presentFragment(chatActivity);
        return chatActivity;
    }
}
