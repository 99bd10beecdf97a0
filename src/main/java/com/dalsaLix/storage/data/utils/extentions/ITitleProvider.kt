/*
 * Implemented by types that expose a title as a CharSequence.
 */
package com.dalsaLix.storage.data.utils.extentions

interface ITitleProvider {
    val title: CharSequence
}
