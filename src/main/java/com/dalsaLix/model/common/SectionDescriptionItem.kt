package com.dalsaLix.model.common

/** The grey explanation under a section. */
data class SectionDescriptionItem(val text: String) : NoChildNode()
