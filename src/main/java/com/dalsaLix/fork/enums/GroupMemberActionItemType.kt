/*
 * Lists the actions offered for a group member in the avatar previewer, each with an icon. The
 * title of each action comes from either the app's own strings or the stock Telegram strings.
 * Every title except COPY_ID is changed by capitalizeOnlyFirstSymbol before it is returned.
 */
package com.dalsaLix.fork.enums

import androidx.annotation.DrawableRes
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import com.dalsaLix.utils.extentions.common.capitalizeOnlyFirstSymbol

import org.telegram.messenger.R

/**
 * The icon is fixed for each constant. The title is computed on each read in the title property.
 */
enum class GroupMemberActionItemType(
    @DrawableRes val iconResId: Int,
) : ITitleProvider {
    MENTION_BY_NAME(
        iconResId = R.drawable.fork_avatar_previewer_mention_by_name,
    ),
    MENTION(
        iconResId = R.drawable.msg_mention,
    ),
    COPY_ID(
        iconResId = R.drawable.fork_avatar_previewer_copy_id,
    ),
    COPY_USERNAME(
        iconResId = R.drawable.fork_avatar_previewer_copy_username,
    ),
    OPEN_PROFILE(
        iconResId = R.drawable.msg_openprofile,
    ),
    SEND_MESSAGE(
        iconResId = R.drawable.msg_discussion,
    ),
    USER_MESSAGES(
        iconResId = R.drawable.fork_filter_icon_bubbles,
    ),
    ADD_TO_CONTACTS(
        iconResId = R.drawable.msg_addcontact,
    ),
    REMOVE_CONTACT(
        iconResId = R.drawable.msg_delete,
    ),
    REMOVE_FROM_GROUP(
        iconResId = R.drawable.msg_remove,
    );

    /**
     * forkString and telegramString read from two string sources, so a new constant must pick the
     * source that holds its key.
     */
    override val title: String get() {
        return when (this) {
            MENTION_BY_NAME -> forkString(R.string.chat_avatar_previewer_mention_by_name)
            MENTION -> telegramString(R.string.Mention)
            COPY_ID -> forkString(R.string.wallet_user_id_dialog_copy_id_action)
            COPY_USERNAME -> forkString(R.string.wallet_channel_name_dialog_copy_id_action)
            OPEN_PROFILE -> telegramString(R.string.OpenProfile)
            SEND_MESSAGE -> telegramString(R.string.SendMessage)
            USER_MESSAGES -> forkString(R.string.chat_avatar_previewer_user_messages)
            ADD_TO_CONTACTS -> telegramString(R.string.AddContact)
            REMOVE_CONTACT -> telegramString(R.string.DeleteContact)
            REMOVE_FROM_GROUP -> telegramString(R.string.KickFromGroup)
        }.let {
            // COPY_ID's text is returned exactly as the resource gives it. Every other title goes
            // through capitalizeOnlyFirstSymbol.
            if (this != COPY_ID) {
                it.capitalizeOnlyFirstSymbol()
            } else {
                it
            }
        }
    }
}
