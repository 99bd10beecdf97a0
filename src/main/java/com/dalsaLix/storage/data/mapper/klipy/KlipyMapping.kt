/*
 * Turns Klipy page responses into KlipyMemesPage values whose items are either media (gif or clip)
 * or ads. Each item mapper picks media when id, name and file are all present. It falls back to an
 * ad when the ad html, width and height are all present, and otherwise returns null so the page
 * mapper drops the item. The page mappers also derive paging from the current page and the hasNext
 * flag.
 */
package com.dalsaLix.storage.data.mapper.klipy

import com.dalsaLix.storage.data.network.model.response.klipy.KlipyAdResponse
import com.dalsaLix.storage.data.network.model.response.klipy.KlipyClipResponse
import com.dalsaLix.storage.data.network.model.response.klipy.KlipyClipsPageResponse
import com.dalsaLix.storage.data.network.model.response.klipy.KlipyGifResponse
import com.dalsaLix.storage.data.network.model.response.klipy.KlipyGifsPageResponse
import com.dalsaLix.storage.domain.model.klipy.IKlipyMeme
import com.dalsaLix.storage.domain.model.klipy.KlipyAd
import com.dalsaLix.storage.domain.model.klipy.KlipyClip
import com.dalsaLix.storage.domain.model.klipy.KlipyGif
import com.dalsaLix.storage.domain.model.klipy.KlipyMemeData
import com.dalsaLix.storage.domain.model.klipy.KlipyMemesPage

/**
 * isEnabledAutoplay is stored as isRecent on the media item, and ad items ignore it.
 */
fun KlipyGifResponse.mapToDomain(isEnabledAutoplay: Boolean): IKlipyMeme? {
    return if (id != null &&
        name != null &&
        file != null
    ) {

        KlipyGif(
            id = id,
            name = name,
            encodedThumb = thumb,
            isRecent = isEnabledAutoplay,
            mp4 = file.highQuality.mp4?.let {
                KlipyMemeData(
                    url = it.url,
                    width = it.width,
                    height = it.height
                )
            },
            gif = file.highQuality.gif.let { gif ->
                KlipyMemeData(
                    url = gif.url,
                    width = gif.width,
                    height = gif.height
                )
            }
        )

    } else if (adHtml != null && adWidth != null && adHeight != null) {

        KlipyAd(
            html = adHtml,
            width = adWidth,
            height = adHeight
        )

    } else null
}

fun KlipyAdResponse.mapToDomain(): KlipyAd = KlipyAd(
    html = content,
    width = width,
    height = height
)

/**
 * nextPage is always currentPage + 1, even on the last page, so isEndReached rather than nextPage
 * marks the end; for example, page 3 with hasNext false gives nextPage 4 and isEndReached true.
 */
fun KlipyGifsPageResponse.mapToDomain(isEnabledAutoplay: Boolean = false): KlipyMemesPage = KlipyMemesPage(
    memes = gifs.mapNotNull { response -> response.mapToDomain(isEnabledAutoplay) },
    page = currentPage,
    nextPage = currentPage + 1,
    isEndReached = !hasNext
)

fun KlipyClipResponse.mapToDomain(isEnabledAutoplay: Boolean): IKlipyMeme? {
    return if (id != null &&
        name != null &&
        file != null
    ) {

        KlipyClip(
            id = id,
            name = name,
            encodedThumb = thumb,
            isRecent = isEnabledAutoplay,
            clip = KlipyMemeData(
                url = file.mp4Url,
                width = metaData?.mp4?.width,
                height = metaData?.mp4?.height
            )
        )

    } else if (adHtml != null && adWidth != null && adHeight != null) {

        KlipyAd(
            html = adHtml,
            width = adWidth,
            height = adHeight
        )

    } else null
}

fun KlipyClipsPageResponse.mapToDomain(isEnabledAutoplay: Boolean = false): KlipyMemesPage = KlipyMemesPage(
    memes = clips.mapNotNull { response -> response.mapToDomain(isEnabledAutoplay) },
    page = currentPage,
    nextPage = currentPage + 1,
    isEndReached = !hasNext
)
