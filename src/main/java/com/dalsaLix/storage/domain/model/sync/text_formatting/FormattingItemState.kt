/*
 * Immutable entry for one formatting item: type, enabled flag and order.
 */
package com.dalsaLix.storage.domain.model.sync.text_formatting

class FormattingItemState(
    val itemType: String,
    val isEnabled: Boolean,
    val order: Int
)
