package com.dalsaLix.manager.ads

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.ui.LaunchActivity
import org.telegram.ui.waitFor
import server.BackendServer

/** The ads run while the main window lives: its start starts them, its end stops them. */
@RunWith(RobolectricTestRunner::class)
class AdsStopTest {

    @Test
    fun closingTheMainWindowStopsTheAds() {
        BackendServer.start()
        BackendServer.reset()
        val app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        waitFor("the ads started") { !AdsManager.isStopped }
        assertFalse(AdsManager.isStopped)

        app.pause().stop().destroy()

        assertTrue(AdsManager.isStopped)
    }
}
