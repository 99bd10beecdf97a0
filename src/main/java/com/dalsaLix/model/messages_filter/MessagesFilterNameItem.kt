/*
 * Pairs a filter name with its maxLength as a NoChildNode item.
 */
package com.dalsaLix.model.messages_filter

import com.dalsaLix.model.common.NoChildNode

data class MessagesFilterNameItem(val name: String, val maxLength: Int) : NoChildNode()
