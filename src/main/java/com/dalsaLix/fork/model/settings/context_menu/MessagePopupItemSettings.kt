/*
 * Stores one popup item's enable flag; toggleEnabled returns an inverted copy and never mutates
 * this instance.
 */
package com.dalsaLix.fork.model.settings.context_menu

import com.dalsaLix.fork.enums.MessagePopupItemType

data class MessagePopupItemSettings(
    val itemType: MessagePopupItemType,
    val isEnabled: Boolean
) {

    fun toggleEnabled(): MessagePopupItemSettings {
        return copy(isEnabled = !isEnabled)
    }

}
