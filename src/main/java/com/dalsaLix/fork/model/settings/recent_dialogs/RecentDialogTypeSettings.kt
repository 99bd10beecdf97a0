/*
 * Immutable enabled flag for one recent-dialog type; setEnabled and toggleEnabled return new
 * copies, so the caller must store the result.
 */
package com.dalsaLix.fork.model.settings.recent_dialogs

import com.dalsaLix.fork.enums.RecentDialogType

data class RecentDialogTypeSettings(

    val dialogType: RecentDialogType,

    val isEnabled: Boolean

) {

    fun setEnabled(isEnabled: Boolean): RecentDialogTypeSettings {

        return copy(isEnabled = isEnabled)

    }

    fun toggleEnabled(): RecentDialogTypeSettings {

        return setEnabled(!isEnabled)

    }

}
