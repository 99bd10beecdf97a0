/*
 * Media file of a promoted message: its id, MIME type and size.
 */
package com.dalsaLix.storage.domain.model.advertisement

data class PromoteMediaInfo(
    val fileId: String,
    val mime: String,
    val size: Long,
)
