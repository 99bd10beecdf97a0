/*
 * Settings entry for one formatting type, holding an enabled flag and a sort order; both setters
 * return modified copies rather than changing this instance.
 */
package com.dalsaLix.fork.model.settings.text_formatting

import com.dalsaLix.fork.enums.MessageFormattingType

data class FormattingItemSettings(
    val itemType: MessageFormattingType,
    val isEnabled: Boolean,           // активен/неактивен
    val order: Int                    // порядок сортировки
) {
    fun setEnabled(enabled: Boolean) = copy(isEnabled = enabled)
    fun setOrder(newOrder: Int) = copy(order = newOrder)
}
