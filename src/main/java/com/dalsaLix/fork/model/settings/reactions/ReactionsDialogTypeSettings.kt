/*
 * Immutable reaction switch for one dialog type; setEnabled returns a copy with the new flag and
 * leaves the receiver unchanged.
 */
package com.dalsaLix.fork.model.settings.reactions

import com.dalsaLix.fork.enums.ReactionsDialogType

data class ReactionsDialogTypeSettings(

    val dialogType: ReactionsDialogType,

    val isEnabled: Boolean

) {

    fun setEnabled(isEnabled: Boolean): ReactionsDialogTypeSettings {

        return copy(isEnabled = isEnabled)

    }

}
