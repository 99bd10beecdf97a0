/*
 * Row model for one messages filter in the list, with a mutable divider flag.
 */
package com.dalsaLix.model.messages_filter

import com.dalsaLix.model.common.NoChildNode

data class MessagesFilterItem(
    val id: String,
    val title: String,
    val isEnabled: Boolean,
    val isCustom: Boolean,
    val creationTime: Long?,
    var isDividerVisible: Boolean = true,
) : NoChildNode()
