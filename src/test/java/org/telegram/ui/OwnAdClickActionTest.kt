package org.telegram.ui

import android.view.View
import android.widget.TextView
import com.dalsaLix.manager.RemoteAppConfigManager
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.manager.ads.config.AdsConfigManager
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider
import com.dalsaLix.ui.ads.AdChatMessageCell
import com.dalsaLix.ui.ads.AdWrapperPeerStoriesView
import com.dalsaLix.ui.ads.ForkAdBotWrapperView
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.Components.Bulletin
import server.BackendServer

/** Own ads that carry a click action: the stories' ad opens its mini app, a bot's ad starts its bot, the channel's ad subscribes to its channel; Undo reverses the last two on the server. */
@RunWith(RobolectricTestRunner::class)
class OwnAdClickActionTest {

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
        AdsManager.isNoLimits = true
    }

    @After
    fun restore() {
        AdsManager.isNoLimits = false
    }

    private val server get() = MessengerServer.getInstance()

    private fun designWeekly() = (server.handle(0, TLRPC.TL_messages_checkChatInvite().apply { hash = "DesignWeekly7" }) as TLRPC.ChatInvite).chat

    private fun giftsBot() = (server.handle(0, TLRPC.TL_users_getFullUser().apply { id = TLRPC.TL_inputUser().apply { user_id = 100012L } }) as TLRPC.TL_users_userFull).full_user

    private fun giftsBotHistory() = (server.handle(0, TLRPC.TL_messages_getHistory().apply { peer = TLRPC.TL_inputPeerUser().apply { user_id = 100012L }; limit = 10 }) as TLRPC.messages_Messages).messages

    /** Taps the ad's button once the chat shows the ad of [type]. */
    private fun <T : View> ChatActivity.tapAd(type: Class<T>, button: String) {
        var ad: T? = null
        waitFor("the ad") {
            // scrolled to the end, where a channel's ad is
            chatListView.scrollToPosition(chatListView.adapter!!.itemCount - 1)
            ad = fragmentView.laidOut().find(type) { it.isShown && it.texts().contains(button) }
            ad != null
        }
        ad!!.tapText(button)
    }

    private fun undo() {
        waitFor("the undo") { Bulletin.getVisibleBulletin()?.layout?.texts().orEmpty().contains("Undo") }
        Bulletin.getVisibleBulletin().layout.tapText("Undo")
    }

    @Test
    fun anAdsClickActionRunsOnTheServerAndItsUndoReversesIt() {
        // the app's own ads only (by default the ad network's come first)
        BackendServer.publishRemoteConfig("android_ad_providers_v3", "ime:2")
        // a channel's one ad row, its channel ad (the channel-open and interpost ads share its pool and could take that ad)
        BackendServer.publishRemoteConfig("android_channel_open_ad_enabled", "false")
        BackendServer.publishRemoteConfig("android_interpost_ad_enabled", "false")
        goOnline()
        RemoteAppConfigManager.forceFetchConfig {}
        waitFor("the config") { AdsConfigManager.adsConfig.adsProviders == listOf(AdsProvider.AdsProviderRemote) }
        val root = Robolectric.buildActivity(LaunchActivity::class.java).setup().get().window.decorView
        // the stories' ad opens its bot's mini app
        waitFor("the stories row") { root.laidOut().find(TextView::class.java) { it.text.startsWith("Alice") && it.hasOnClickListeners() } != null }
        root.find(TextView::class.java) { it.text.startsWith("Alice") && it.hasOnClickListeners() }!!.performClick()
        idle()
        val viewer = LaunchActivity.getLastFragment() as StoryViewer
        var page: AdWrapperPeerStoriesView? = null
        waitFor("the stories' ad") {
            if (viewer.pager.currentItem < viewer.pager.adapter!!.count - 1) viewer.pager.currentItem = viewer.pager.currentItem + 1
            page = viewer.pager.laidOut().find(AdWrapperPeerStoriesView::class.java) { it.texts().contains("Play") }
            page != null
        }
        page!!.tapText("Play")
        waitFor("the mini app") { (LaunchActivity.getLastFragment() as? MiniAppScreen)?.bot?.username == "acme_game_bot" }

        while (LaunchActivity.getLastFragment() !is MainTabsActivity) back()
        openChatFromList(100005L).tapAd(ForkAdBotWrapperView::class.java, "Start")
        waitFor("the bot started") { giftsBotHistory().any { it.message == "/start" } }
        undo()
        waitFor("the bot blocked") { giftsBot().blocked }
        assertTrue(giftsBotHistory().isEmpty())

        while (LaunchActivity.getLastFragment() !is MainTabsActivity) back()
        openChatFromList(-200002L).tapAd(AdChatMessageCell::class.java, "Subscribe")
        waitFor("the subscription") { !designWeekly().left }
        undo()
        waitFor("the channel left") { designWeekly().left }
    }
}
