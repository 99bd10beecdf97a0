package com.dalsaLix.model.common

/** The gray explanation text under a section of a list. */
data class SectionDescriptionItem(val text: String) : NoChildNode()
