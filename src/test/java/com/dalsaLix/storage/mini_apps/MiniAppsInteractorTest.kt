package com.dalsaLix.storage.mini_apps

import com.dalsaLix.storage.domain.interactor.mini_apps.MiniAppsInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.mini_apps.PagedMiniApps
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.ui.LaunchActivity
import server.BackendServer

/**
 * Pending until the Koin graph (DataComponent, ManagersModule, TelegramGatewayImpl) comes in: the
 * mini apps catalog as the app's Koin graph loads it, from the mini-apps stand-in, each app with
 * its bot's info from the messenger stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class MiniAppsInteractorTest {

    @Before
    fun setUp() {
        BackendServer.start()
        BackendServer.reset()
    }

    @Test
    fun theCatalogLoadsItsFirstPageWithTheBotsInfo() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val results = GlobalContext.get().get<MiniAppsInteractor>()
            .getMiniAppsWithPaging(refresh = true, page = 1, pageSize = 10)
            .take(2).toList().blockingGet()

        assertEquals(Result.Loading, results.first())
        val page = (results.last() as Result.Success<PagedMiniApps>).data
        assertEquals(1, page.totalPages)
        assertEquals(
            listOf(
                "helper_bot" to "https://t.me/helper_bot/app",
                "acme_pay_helper" to "https://t.me/acme_pay_helper/app",
                "acme_game_bot" to "https://t.me/acme_game_bot/play",
            ),
            page.miniapps.map { it.botUsername to it.launchLink },
        )
        // Listed in the catalog only: not used yet, so not recent.
        assertEquals(listOf(false, false, false), page.miniapps.map { it.isRecent })
    }
}
