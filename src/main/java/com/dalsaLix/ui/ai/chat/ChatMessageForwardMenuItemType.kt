package com.dalsaLix.ui.ai.chat

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.dalsaLix.fork.extensions.telegramString
import org.telegram.messenger.R

/**
 * Where the forward submenu of an AI chat message sends it: a chat, the saved messages, or
 * another app.
 */
enum class ChatMessageForwardMenuItemType(@StringRes private val textResId: Int, @DrawableRes val iconResId: Int) {
    FORWARD(R.string.Forward, R.drawable.msg_forward),
    FORWARD_CLOUD(R.string.SavedMessages, R.drawable.msg_saved),
    SHARE(R.string.ShareFile, R.drawable.msg_share);

    val text: String get() = telegramString(textResId)
}
