package com.dalsaLix.model

import com.dalsaLix.model.common.NoChildNode

/** A section title row. */
data class HeaderItem(val text: String) : NoChildNode() {
    val title: String get() = text
}
