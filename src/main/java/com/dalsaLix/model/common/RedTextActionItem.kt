package com.dalsaLix.model.common

/** A destructive action row, its [text] in red. */
data class RedTextActionItem(val text: String) : NoChildNode()
