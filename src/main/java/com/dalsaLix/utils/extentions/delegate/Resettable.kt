package com.dalsaLix.utils.extentions.delegate

/**
 * Something that can drop its state, so that it is made again on its next use.
 */
interface Resettable {
    fun reset()
}
