/*
 * Row model for a filter action with an icon, a title and an optional lock.
 */
package com.dalsaLix.model.messages_filter

import androidx.annotation.DrawableRes
import com.dalsaLix.model.common.NoChildNode

data class MessagesFilterActionItem(
    @DrawableRes val iconResId: Int,
    val title: String,
    val isLocked: Boolean = false,
) : NoChildNode()
