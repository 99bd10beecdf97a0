package com.dalsaLix.storage.data.network.model.response.klipy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One page of GIFs; an entry without an id is an ad placed in the page. */
@Serializable
data class KlipyGifsPageResponse(
    @SerialName("data") val gifs: List<KlipyGifResponse> = emptyList(),
    @SerialName("current_page") val currentPage: Int = 1,
    @SerialName("has_next") val hasNext: Boolean = false,
)

@Serializable
data class KlipyGifResponse(
    @SerialName("slug") val id: String? = null,
    @SerialName("title") val name: String? = null,
    @SerialName("blur_preview") val thumb: String? = null,
    val file: KlipyGifFilesResponse? = null,
    @SerialName("content") val adHtml: String? = null,
    @SerialName("width") val adWidth: Int? = null,
    @SerialName("height") val adHeight: Int? = null,
)

@Serializable
data class KlipyGifFilesResponse(
    @SerialName("hd") val highQuality: KlipyGifFormatsResponse,
)

@Serializable
data class KlipyGifFormatsResponse(
    val mp4: KlipyFileResponse? = null,
    val gif: KlipyFileResponse,
)

@Serializable
data class KlipyFileResponse(
    val url: String = "",
    val width: Int? = null,
    val height: Int? = null,
)

/** One page of clips (short videos with sound); an entry without an id is an ad. */
@Serializable
data class KlipyClipsPageResponse(
    @SerialName("data") val clips: List<KlipyClipResponse> = emptyList(),
    @SerialName("current_page") val currentPage: Int = 1,
    @SerialName("has_next") val hasNext: Boolean = false,
)

@Serializable
data class KlipyClipResponse(
    @SerialName("slug") val id: String? = null,
    @SerialName("title") val name: String? = null,
    @SerialName("blur_preview") val thumb: String? = null,
    val file: KlipyClipFileResponse? = null,
    @SerialName("file_meta") val metaData: KlipyClipMetaResponse? = null,
    @SerialName("content") val adHtml: String? = null,
    @SerialName("width") val adWidth: Int? = null,
    @SerialName("height") val adHeight: Int? = null,
)

@Serializable
data class KlipyClipFileResponse(
    @SerialName("mp4") val mp4Url: String,
)

@Serializable
data class KlipyClipMetaResponse(
    val mp4: KlipyFileResponse? = null,
)

/** An ad of the GIF service: HTML to show at the given size. */
@Serializable
data class KlipyAdResponse(
    val content: String,
    val width: Int,
    val height: Int,
)
