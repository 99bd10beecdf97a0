package com.dalsaLix.model.common

/** The gray gap between two sections of a list; it carries no data. */
object SectionSpaceItem : NoChildNode()
