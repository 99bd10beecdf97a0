package com.dalsaLix.ui.klipy

import android.os.Looper
import com.dalsaLix.fork.utils.Callbacks
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.tgnet.TLRPC
import server.BackendServer
import java.time.Duration

/**
 * Pending until the Koin graph (DataComponent, PreferencesModule, TelegramGatewayImpl) comes in: the
 * emoji panel's GIF search, through the app's Koin graph, against the GIF service stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class EmojiViewPresenterTest {

    @Before
    fun setUp() {
        BackendServer.start()
        BackendServer.reset()
    }

    private fun runUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(5)
        }
        throw AssertionError("no answer")
    }

    @Test
    fun aGifSearchShowsTheServicesMatchingGifsAsTheMessengersCachedPage() {
        val koin = GlobalContext.get()
        val presenter = EmojiViewPresenter(koin.get(), koin.get())
        var page: TLRPC.TL_klipyMemesPage? = null
        presenter.searchKlipyGifs("cat", 1, null, null, null, null, null, Callbacks.Callback1 { page = it as TLRPC.TL_klipyMemesPage })
        runUntil { page != null }

        assertEquals(listOf("cat-typing", "cat-sleeping"), page!!.results.map { it.id })
        // The service reports no further page, so the next offset is empty.
        assertEquals("", page!!.next_offset)
    }
}
