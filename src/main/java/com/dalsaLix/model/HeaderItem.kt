package com.dalsaLix.model

import com.dalsaLix.model.common.NoChildNode

/** A section title row of a list. */
data class HeaderItem(val title: String) : NoChildNode()
