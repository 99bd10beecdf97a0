/*
 * A page of memes with the next page number and an end flag.
 */
package com.dalsaLix.storage.domain.model.klipy

data class KlipyMemesPage(
    val memes: List<IKlipyMeme>,
    private val page: Int,
    val nextPage: Int,
    val isEndReached: Boolean
)
