package com.dalsaLix.model.common

/** The grey gap between two sections of a list. */
object SectionSpaceItem : NoChildNode()
