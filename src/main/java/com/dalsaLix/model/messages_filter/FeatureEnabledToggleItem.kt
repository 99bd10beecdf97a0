/*
 * Row model for the on/off toggle that shows a feature's title and state.
 */
package com.dalsaLix.model.messages_filter

import com.dalsaLix.model.common.NoChildNode

data class FeatureEnabledToggleItem(
    val title: String,
    val isEnabled: Boolean,
) : NoChildNode()
