/*
 * Holds a floating action button's type and enabled flag; setEnabled returns an updated copy.
 */
package com.dalsaLix.fork.model.settings.common

import com.dalsaLix.fork.enums.FloatingActionButtonType

data class FloatingActionButtonSettings(
    val buttonType: FloatingActionButtonType,
    val isEnabled: Boolean
) {

    fun setEnabled(enabled: Boolean): FloatingActionButtonSettings =
        copy(isEnabled = enabled)
}
