package com.dalsaLix.model.common

import com.dalsaLix.model.state.GlobalState

/**
 * The one row a list shows in place of its content: its [state].
 */
data class GlobalStateItem(val state: GlobalState) : NoChildNode()
