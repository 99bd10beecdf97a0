/*
 * Holds one dialog type's on/off flag and its per-button settings. Each change returns a copy. A
 * button absent from the map reads as disabled rather than failing.
 */
package com.dalsaLix.fork.model.settings.multi_panel

import com.dalsaLix.fork.enums.MultiPanelButtonType
import com.dalsaLix.fork.enums.MultiPanelDialogType

data class MultiPanelDialogTypeSettings(
    val dialogType: MultiPanelDialogType,
    val isEnabled: Boolean,
    val buttons: Map<MultiPanelButtonType, MultiPanelButtonSettings>,
) {

    fun setEnabled(isEnabled: Boolean) = copy(isEnabled = isEnabled)
    fun toggleEnabled() = setEnabled(!isEnabled)

    fun isButtonEnabled(buttonType: MultiPanelButtonType) =
        buttons[buttonType]?.isEnabled == true

    /**
     * The result keeps the map's iteration order and is not sorted.
     */
    fun getEnabledButtons() = buttons.map { (_, buttonSettings) ->
        buttonSettings
    }.filter { buttonSettings ->
        buttonSettings.isEnabled
    }.map { buttonSettings ->
        buttonSettings.buttonType
    }

}
