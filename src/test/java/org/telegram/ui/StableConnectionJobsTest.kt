/*
 * Drives the stable connection feature through Robolectric as a user on Wi-Fi would: each test
 * builds LaunchActivity, waits for the remote config to make the feature available, then signs in
 * and calls by taps and asserts on StableConnectionManager, started services and call state. setUp
 * gives every test a validated Wi-Fi network, and tearDown ends any call, reopens the direct path
 * and stops the tunnel so no test inherits another's block. waitLong turns the main looper while
 * polling for slow sign-ins and tunnels, and logOutAndEnter with enter reach the sign-in screen
 * and submit a number.
 */
package org.telegram.ui

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.dalsaLix.fork.ui.fragment.StableConnectionSettingsFragment
import com.dalsaLix.manager.connection.AuthBridgeService
import com.dalsaLix.manager.connection.StableConnectionManager
import com.dalsaLix.manager.connection.tunnel.TunnelConnectionController
import com.dalsaLix.model.proxy.StableConnectionStatus
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.telegram.messenger.AccountInstance
import org.telegram.messenger.R
import org.telegram.messenger.UserConfig
import org.telegram.messenger.voip.VoIPService
import org.telegram.tgnet.ConnectionsManager
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.Cells.TextCheckCell
import org.telegram.ui.Components.voip.VoIPHelper
import server.BackendServer

/** The stable connection's sign-in bridge, call hooks and screens, as a user meets them on a Wi-Fi network. */
@RunWith(RobolectricTestRunner::class)
class StableConnectionJobsTest {

    /**
     * Runs once for the class, not per test, so backend state gathered in one test, such as a
     * sign-in, is still there in the next.
     */
    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            BackendServer.start()
            BackendServer.reset()
        }
    }

    /**
     * Read when each test's instance is made; its phone is the number the server accepts for
     * sign-in.
     */
    private val self = MessengerServer.getInstance().selfUser

    @Before
    fun setUp() {
        // The active network's capabilities are replaced by Wi-Fi with internet and validated, so
        // the connection code sees a usable Wi-Fi link.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
    }

    @After
    fun tearDown() {
        // With no call left running, the safe call does nothing.
        VoIPService.getSharedInstance()?.hangUp()
        // Cleared here because the block is set statically and would otherwise reach the next
        // test.
        ConnectionsManager.setDirectPathBlocked(false)
        TunnelConnectionController.stop()
    }

    /**
     * Wraps a fixed label as a lambda for the overload below.
     */
    private fun waitLong(what: String, seconds: Int, done: () -> Boolean) = waitLong({ what }, seconds, done)

    /**
     * The label is built only when the wait fails, so it can report state at that moment, as the
     * sign-in wait lists screen texts, bridge port, status and connection state.
     */
    private fun waitLong(what: () -> String, seconds: Int, done: () -> Boolean) {
        // Deadline in wall-clock milliseconds; the Long multiply keeps large waits exact, e.g. 90
        // seconds gives 90000.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done() && System.currentTimeMillis() < end) {
            // Each turn advances the looper's clock by 100 ms and runs what is due, then sleeps 10
            // ms of real time so background threads move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        // Checked once more, so a condition met on the last turn still passes; otherwise fails
        // with "no " and the label.
        assertTrue("no ${what()}", done())
    }

    /** Signed out from the settings tab, the sign-in screen shows; the number is typed and Next tapped. */
    private fun logOutAndEnter(phone: String): LoginActivity {
        val tabs = LaunchActivity.getLastFragment() as MainTabsActivity
        tabs.fragmentView.tapText("Settings")
        LaunchActivity.getLastFragment().fragmentView.tapText("Log Out")
        // After Log Out the sign-in screen must be on top, or this cast throws.
        val login = LaunchActivity.getLastFragment() as LoginActivity
        enter(login, phone)
        return login
    }

    private fun enter(login: LoginActivity, phone: String) {
        // The field is found by its hint; a missing field fails here with a null error.
        login.fragmentView.find(EditText::class.java) { it.hint == "Phone number" }!!.setText(phone)
        login.fragmentView.tapText("Next")
    }

    private fun call(activity: LaunchActivity): VoIPService {
        // Calls user 100002 from account 0; the service must exist straight after, or the next
        // line throws.
        VoIPHelper.startCall(TLRPC.TL_user().apply { id = 100002 }, false, false, activity, null, AccountInstance.getInstance(0))
        return VoIPService.getSharedInstance()!!
    }

    /** From the start, by taps: the backend's remote config offers the settings tab's Stable connection row, which opens its page and switch. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun theSettingsRowOpensThePageWithItsSwitch() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // Availability comes from the backend's remote config, hence the wait.
        waitLong("feature", 10) { StableConnectionManager.isFeatureAvailable() }
        (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("Settings")
        // Matched by prefix, as the row's text can carry a subtitle after a newline.
        LaunchActivity.getLastFragment().fragmentView.find(TextView::class.java) { it.text.startsWith("Stable connection") }!!.performClick()
        idle()
        val page = LaunchActivity.getLastFragment() as StableConnectionSettingsFragment
        // The title is read from resources, so the check follows the app's own string.
        val title = page.parentActivity.getString(R.string.stable_connection_settings_enable_item_title)
        assertNotNull(page.fragmentView.find(TextCheckCell::class.java) { it.textView.text.toString() == title })
    }

    @Test
    fun whereTelegramIsBlockedTheSignInRidesTheBridgeAndTheScreensShowTheTunnel() {
        // Blocked before the activity is built, so the very first connection meets the blocked
        // path.
        ConnectionsManager.setDirectPathBlocked(true)
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        waitLong("feature", 10) { StableConnectionManager.isFeatureAvailable() }
        StableConnectionManager.setUserEnabled(true, "test")
        logOutAndEnter(self.phone)

        waitLong({ "sign-in " + LaunchActivity.getLastFragment().fragmentView.texts() + " bridge " + StableConnectionManager.authBridgePort() +
            " " + StableConnectionManager.getUiState().status + " " + ConnectionsManager.getInstance(0).connectionState }, 90) { UserConfig.getInstance(0).isClientActivated }
        assertTrue(StableConnectionManager.isAuthBridgeActive())
        // Takes the first service started; it must be the bridge service, given the bridge's port
        // in its "port" extra.
        val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(AuthBridgeService::class.java.name, service.component!!.className)
        assertEquals(StableConnectionManager.authBridgePort(), service.getIntExtra("port", 0))
        assertFalse(StableConnectionManager.isLoginInProgress())
        assertTrue(LaunchActivity.getLastFragment() is MainTabsActivity)

        // Once Telegram rides the tunnel: the settings row's subtitle, the proxy screen's node, a call through it.
        waitLong("tunnel", 60) { StableConnectionManager.isCarryingTelegram() && StableConnectionManager.callProxyPort() > 0 }
        // The subtitle expected once the tunnel carries the traffic.
        val status = StableConnectionStatus.THROUGH_IME.displayText
        (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("Settings")
        val texts = LaunchActivity.getLastFragment().fragmentView.texts()
        // The settings row joins title and subtitle with a newline.
        assertTrue(texts.toString(), texts.contains("Stable connection\nStable connection: $status"))
        activity.presentFragment(ProxyListActivity())
        idle()
        val proxyTexts = LaunchActivity.getLastFragment().fragmentView.texts()
        // The proxy screen must list the active tunnel node's public identity; the message adds
        // the node for diagnosis.
        assertTrue(proxyTexts.toString() + TunnelConnectionController.activeNode(), proxyTexts.contains(TunnelConnectionController.activeNode()!!.publicIdentity()))
        val call = call(activity)
        waitFor("call") { call.callState == VoIPService.STATE_ESTABLISHED }
        call.hangUp()
        // The test expects hangUp to clear the shared service at once.
        assertNull(VoIPService.getSharedInstance())
    }

    @Test
    fun withTheDirectPathOpenTheSignInGoesDirectlyAndAWrongNumberIsRefused() {
        // The direct path is open here, as tearDown left it.
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        waitLong("feature", 10) { StableConnectionManager.isFeatureAvailable() }
        // A number the server refuses; its error code appears on the sign-in screen.
        val login = logOutAndEnter("1555")
        waitFor("refusal") { login.fragmentView.texts().contains("PHONE_NUMBER_INVALID") }
        assertFalse(UserConfig.getInstance(0).isClientActivated)

        // The same sign-in screen is reused for the valid number.
        enter(login, self.phone)
        waitFor("sign-in") { UserConfig.getInstance(0).isClientActivated }
        // No bridge and no started service show the sign-in went directly.
        assertFalse(StableConnectionManager.isAuthBridgeActive())
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedService)

        val direct = call(activity)
        waitFor("direct call") { direct.callState == VoIPService.STATE_ESTABLISHED }
        direct.hangUp()

        // Stable connection off and the direct path cut: the call fails and ends.
        StableConnectionManager.setUserEnabled(false, "test")
        // Blocked only after the feature is off, so no tunnel can carry the call.
        ConnectionsManager.setDirectPathBlocked(true)
        val failed = call(activity)
        waitFor("failure") { failed.callState == VoIPService.STATE_FAILED }
        // A failed call also ends its service.
        assertNull(VoIPService.getSharedInstance())
    }
}
