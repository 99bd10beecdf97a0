/*
 * One rendition of a meme: its url plus optional width and height.
 */
package com.dalsaLix.storage.domain.model.klipy

data class KlipyMemeData(
    val url: String,
    val width: Int?,
    val height: Int?
)
