/*
 * Implemented by types that can name an enum constant as their default.
 */
package com.dalsaLix.storage.data.utils.extentions

interface IDefaultProvider {
    val default: Enum<*>
}
