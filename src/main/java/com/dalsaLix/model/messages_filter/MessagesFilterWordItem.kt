/*
 * Holds one filter word with a mutable divider flag; data-class equality compares both fields.
 */
package com.dalsaLix.model.messages_filter

import com.dalsaLix.model.common.NoChildNode

data class MessagesFilterWordItem(val word: String, var isDividerVisible: Boolean = true) : NoChildNode()
