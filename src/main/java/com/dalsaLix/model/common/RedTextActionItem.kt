package com.dalsaLix.model.common

/** A destructive action row drawn in red. */
data class RedTextActionItem(val text: String) : NoChildNode()
