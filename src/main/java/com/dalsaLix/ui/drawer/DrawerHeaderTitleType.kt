package com.dalsaLix.ui.drawer

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.storage.data.utils.extentions.IDefaultProvider
import com.dalsaLix.storage.data.utils.extentions.ITitleProvider
import org.telegram.messenger.R

/**
 * Choices for the drawer header title. default is always NAME, and the titles reuse the
 * same strings as DrawerHeaderSubtitleType.
 */
enum class DrawerHeaderTitleType : IDefaultProvider, ITitleProvider {
    PHONE, USERNAME, NAME, USER_ID;

    override val default: DrawerHeaderTitleType get() = NAME

    override val title: String get() = when (this) {
        PHONE -> forkString(R.string.drawer_profile_cell_alert_phone_number)
        USERNAME -> forkString(R.string.drawer_profile_cell_alert_username)
        NAME -> forkString(R.string.drawer_profile_cell_alert_name)
        USER_ID -> forkString(R.string.drawer_profile_cell_alert_user_id)
    }
}
