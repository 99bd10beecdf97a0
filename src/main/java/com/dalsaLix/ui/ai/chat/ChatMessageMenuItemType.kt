/*
 * Enum of the actions offered on an AI chat message, each pairing a label resource with an icon;
 * the label is not stored but fetched through telegramString on every read of text.
 */
package com.dalsaLix.ui.ai.chat

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dalsaLix.fork.extensions.telegramString
import org.telegram.messenger.R

/**
 * Actions of a message's menu in the AI chat.
 */
enum class ChatMessageMenuItemType(@StringRes private val textResId: Int, @DrawableRes val iconResId: Int) {
    REPLY(R.string.Reply, R.drawable.msg_reply),
    COPY(R.string.Copy, R.drawable.msg_copy),
    RETRY(R.string.Retry, R.drawable.msg_retry),
    PASTE(R.string.Paste, R.drawable.msg_edit),
    /**
     * REGENERATE uses the same icon as RETRY, so only its label tells the two items apart.
     */
    REGENERATE(R.string.Regenerate, R.drawable.msg_retry),
    TRANSLATE(R.string.TranslateMessage, R.drawable.msg_translate),
    FORWARD(R.string.Forward, R.drawable.msg_forward);

    val text: String get() = telegramString(textResId)
}
