/*
 * Header row model with a title and a current and maximum count.
 */
package com.dalsaLix.model.messages_filter

import com.dalsaLix.model.common.NoChildNode

data class HeaderWithCounterItem(
    val title: String,
    val maxValue: Int,
    val currentValue: Int,
) : NoChildNode()
