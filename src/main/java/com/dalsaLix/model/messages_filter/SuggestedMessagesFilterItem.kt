/*
 * Describes one suggested filter entry by id, title, subtitle, lock state and enabled state.
 */
package com.dalsaLix.model.messages_filter

import com.dalsaLix.model.common.NoChildNode

/**
 * isDividerVisible can change after construction, and data-class equals and hashCode include it.
 */
data class SuggestedMessagesFilterItem(val id: String,
                                            val title: String,
                                            val subtitle: String,
                                            val isLocked: Boolean,
                                            val isEnabled: Boolean,
                                            var isDividerVisible: Boolean = true): NoChildNode()
