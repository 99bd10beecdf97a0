package com.dalsaLix.manager.connection

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.dalsaLix.fork.ui.fragment.StableConnectionSettingsFragment
import com.dalsaLix.manager.connection.tunnel.TunnelConnectionController
import com.dalsaLix.model.proxy.StableConnectionStatus
import java.net.URI
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.telegram.messenger.R
import org.telegram.tgnet.ConnectionsManager
import org.telegram.ui.Cells.TextCheckCell
import org.telegram.ui.LaunchActivity
import server.BackendServer

/**
 * Stable connection on a Wi-Fi network where Telegram can't be reached directly: the user turns it
 * on in its settings screen, the direct trial runs out, and the manager walks the nodes that the
 * server replacement hands out and carries Telegram through the one that answers.
 */
@RunWith(RobolectricTestRunner::class)
class StableConnectionTest {

    companion object {
        /** Up before the app, which reads its backend's address and remote config as it starts. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            BackendServer.start()
            BackendServer.reset()
        }
    }

    @Before
    fun setUp() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        ConnectionsManager.setDirectPathBlocked(true)
    }

    @After
    fun tearDown() {
        StableConnectionManager.setUserEnabled(false, "test_end")
        ConnectionsManager.setDirectPathBlocked(false)
        TunnelConnectionController.stop()
    }

    private fun idleUntil(seconds: Long, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun toggle(fragment: StableConnectionSettingsFragment): TextCheckCell {
        val title = fragment.parentActivity.getString(R.string.stable_connection_settings_enable_item_title)
        return views(fragment.fragmentView).filterIsInstance<TextCheckCell>().single { it.textView.text.toString() == title }
    }

    @Test
    fun turnedOnWhereTelegramIsBlockedItCarriesTelegramThroughANodeThatTheServerHandedOut() {
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("ime://stable_connection"))).setup()
        idleUntil(10) { StableConnectionManager.isFeatureAvailable() }
        val settings = LaunchActivity.getLastFragment() as StableConnectionSettingsFragment

        // With the feature out, the mode came on by itself; the user turns it off, then on again.
        toggle(settings).performClick()
        idleUntil(1) { false } // a second for the mode to wind down
        assertFalse(StableConnectionManager.isEnabled())
        assertFalse(toggle(settings).isChecked)
        toggle(settings).performClick()
        idleUntil(40) { StableConnectionManager.getUiState().status == StableConnectionStatus.THROUGH_IME }

        assertEquals(StableConnectionStatus.THROUGH_IME, StableConnectionManager.getUiState().status)
        assertTrue(toggle(settings).isChecked)
        val node = TunnelConnectionController.activeNode()!!
        assertEquals("127.0.0.1" to URI(BackendServer.baseUrl).port, node.host to node.port)
        assertEquals(StableConnectionManager.callProxyPort(), TunnelConnectionController.runningPort())
        assertEquals(ConnectionsManager.ConnectionStateConnected, ConnectionsManager.getInstance(0).connectionState)
    }
}
