/*
 * Immutable on/off flag for one multi-panel button; setEnabled returns a changed copy instead of
 * mutating.
 */
package com.dalsaLix.fork.model.settings.multi_panel

import com.dalsaLix.fork.enums.MultiPanelButtonType

data class MultiPanelButtonSettings(
    val buttonType: MultiPanelButtonType,
    val isEnabled: Boolean,
) {

    fun setEnabled(isEnabled: Boolean) = copy(isEnabled = isEnabled)

}
