/*
 * Immutable enabled flag for one recent-dialogs badge type; toggleEnabled inverts the flag through
 * setEnabled and returns a copy instead of changing this instance.
 */
package com.dalsaLix.fork.model.settings.recent_dialogs

import com.dalsaLix.fork.enums.RecentDialogsBadgeType

data class RecentDialogsBadgeTypeSettings(

    val badgeType: RecentDialogsBadgeType,

    val isEnabled: Boolean

) {

    fun setEnabled(isEnabled: Boolean): RecentDialogsBadgeTypeSettings {

        return copy(isEnabled = isEnabled)

    }

    fun toggleEnabled(): RecentDialogsBadgeTypeSettings {

        return setEnabled(!isEnabled)

    }

}
