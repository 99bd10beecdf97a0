package com.dalsaLix.ui.klipy

import com.dalsaLix.storage.common.AppConfiguration
import com.dalsaLix.storage.data.mapper.klipy.mapToDomain
import com.dalsaLix.storage.data.network.api.klipy.KlipyApi
import com.dalsaLix.storage.domain.model.Result
import okhttp3.MediaType.Companion.toMediaType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.telegram.tgnet.TLRPC
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import server.BackendServer

/**
 * Paging of the emoji panel's trending GIFs: the GIF service's pages (its stand-in, through the
 * app's KlipyApi) as the panel's presenter hands them on, the messenger's cached page whose next
 * offset names the following page until the last.
 */
@RunWith(RobolectricTestRunner::class)
class KlipyPagingTest {

    private fun trendingPage(page: Int): TLRPC.TL_klipyMemesPage {
        BackendServer.start()
        val api = Retrofit.Builder()
            .baseUrl(AppConfiguration.Api.outsideUrl("api.klipy.com/api/v1/YOUR_KLIPY_API_KEY/"))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(BackendServer.json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(KlipyApi::class.java)
        val response = api.getTrendingGifs(
            page = page, count = 5, locale = "US", adPosition = null,
            minAdWidth = null, maxAdWidth = null, minAdHeight = null, maxAdHeight = null, uuid = "customer",
        ).blockingFirst()
        val mapped = EmojiViewPresenterLoadKlipyTrendingGifsMapSuccess()
            .invoke(Result.success(response.payload.mapToDomain())) as Result<*>
        return mapped.data as TLRPC.TL_klipyMemesPage
    }

    @Test
    fun eachPageNamesTheNextUntilTheLastWhichNamesNone() {
        val first = trendingPage(1)
        assertEquals("2", first.next_offset)
        assertEquals(listOf("dog-happy", "thumbs-up", "facepalm", "hello-wave", "good-night"), first.results.map { it.id })

        // 16 GIFs, 5 a page: the fourth page holds the last one.
        val last = trendingPage(4)
        assertEquals("", last.next_offset)
        assertEquals(1, last.results.size)
    }
}
