package com.dalsaLix.storage

import com.dalsaLix.storage.data.network.handlers.ToDoTokenManager
import com.dalsaLix.utils.helper.AuthGateHelper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.ui.LaunchActivity
import org.telegram.ui.waitFor
import server.BackendServer

/** The to-do sync token (a Kotlin object): a refresh cut off by the main window's destroy doesn't block the next one. */
@RunWith(RobolectricTestRunner::class)
class ToDoSyncTokenTest {

    @Test
    fun aTokenRefreshCutOffByTheWindowsDestroyIsMadeAgainLater() {
        BackendServer.start()
        BackendServer.reset()
        val app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        waitFor("the app's sign-in") { AuthGateHelper.isAuthorized() }

        ToDoTokenManager.writeSyncToken("")
        // The result is ignored, because this call only starts the refresh that the destroy below
        // cuts off.
        ToDoTokenManager.getValidToken()
        app.pause().stop().destroy()

        // The test observer records emissions, and the wait polls its count until exactly one
        // value has arrived.
        val token = ToDoTokenManager.getValidToken().test()
        waitFor("a new sync token") { token.valueCount() == 1 }
        assertTrue(token.values().single().isNotEmpty())
    }
}
