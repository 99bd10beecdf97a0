/*
 * Lists the contact filters, each with a drawable icon, a private Boolean flag that is true only
 * for NOT_MUTUAL and BLOCKED, and a localized title.
 */
package com.dalsaLix.model.contacts

import androidx.annotation.DrawableRes
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.extensions.telegramString
import com.dalsaLix.storage.data.utils.extentions.IDefaultProvider
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.R

enum class ContactsFilterType(
    @DrawableRes
    private val icon: Int,
    private val needShowDelete: Boolean,
) : IDefaultProvider, ITitleProvider {
    ALL(R.drawable.msg_contacts, false),
    ONLINE(R.drawable.fork_ic_online_26, false),
    PREMIUM(R.drawable.photo_star, false),
    MUTUAL(R.drawable.msg_groups, false),
    NOT_MUTUAL(R.drawable.fork_ic_unmutal_users_28, true),
    BLOCKED(R.drawable.msg_block, true);

    /**
     * Every entry returns ALL, so any constant can supply the fallback filter.
     */
    override val default: ContactsFilterType get() = ALL

    override val title: String get() = when (this) {
        ALL -> forkString(R.string.contacts_filter_all)
        ONLINE -> forkString(R.string.contacts_filter_online)
        // PREMIUM alone reuses a Telegram string resource; the other titles come from the fork's
        // own strings.
        PREMIUM -> telegramString(R.string.LimitPremium)
        MUTUAL -> forkString(R.string.contacts_filter_mutual)
        NOT_MUTUAL -> forkString(R.string.contacts_filter_not_mutual)
        BLOCKED -> forkString(R.string.contacts_filter_blocked)
    }
}
