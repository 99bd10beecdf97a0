/*
 * Wraps Klipy meme pages, memes and ads in Telegram TL cache objects, keeping the domain object
 * inside each wrapper and storing its preview size as an image-size attribute.
 */
package com.dalsaLix.mapper.klipy

import com.dalsaLix.fork.extensions.toArrayList
import com.dalsaLix.storage.domain.model.klipy.IKlipyMeme
import com.dalsaLix.storage.domain.model.klipy.KlipyAd
import com.dalsaLix.storage.domain.model.klipy.KlipyMemesPage

import org.telegram.tgnet.TLRPC

fun KlipyMemesPage.mapToTelegramCache(): TLRPC.TL_klipyMemesPage {
    return TLRPC.TL_klipyMemesPage().apply {
        results = memes.map(IKlipyMeme::mapToTelegramCache).toArrayList()

        // An empty offset marks the last page; otherwise the page number is stored as text, so
        // nextPage 3 becomes "3".
        next_offset = if (isEndReached) {
            ""
        } else {
            nextPage.toString()
        }
    }
}

fun IKlipyMeme.mapToTelegramCache() : TLRPC.TL_klipyMeme {
    return TLRPC.TL_klipyMeme().apply {
        // The labeled this names the source meme, because a plain this inside apply is the TL
        // object.
        meme = this@mapToTelegramCache
        id = memeId

        content = TLRPC.TL_webDocument().apply {
            val previewImageAttribute: TLRPC.DocumentAttribute = TLRPC.TL_documentAttributeImageSize()
            previewImageAttribute.w = previewWidth
            previewImageAttribute.h = previewHeight

            attributes = arrayListOf(previewImageAttribute)
        }
    }
}

fun KlipyAd.mapToTelegramCache(): TLRPC.TL_klipyAd {
    return TLRPC.TL_klipyAd().apply {
        ad = this@mapToTelegramCache

        // Unlike memes, ads carry the size attribute directly rather than inside a web document.
        val previewImageAttribute: TLRPC.DocumentAttribute = TLRPC.TL_documentAttributeImageSize()
        previewImageAttribute.w = width
        previewImageAttribute.h = height

        attributes = arrayListOf(previewImageAttribute)
    }
}
