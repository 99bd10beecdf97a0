package org.telegram.ui

import android.view.View
import com.dalsaLix.manager.RemoteAppConfigManager
import com.dalsaLix.manager.ads.AdsManager
import com.dalsaLix.ui.ads.AdChatMessageCell
import com.dalsaLix.ui.ads.ForkAdBotWrapperView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.koin.java.KoinJavaComponent
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.telegram.messenger.MessagesController
import com.dalsaLix.storage.domain.model.advertisement.AdPlacement
import org.robolectric.RobolectricTestRunner
import org.telegram.tgnet.server.MessengerServer
import server.BackendServer

/** Ads in chats: a channel's messages show the app's native ads (its channel-open, interpost and channel ads), a bot's chat shows the bot ad unless the remote config hides it. */
@RunWith(RobolectricTestRunner::class)
class ChatAdsTest {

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

    /**
     * Starts the app online with the remote config's [values], opens City Notes (nine posts, the last four unread) from the
     * chat list and waits for [count] ad rows, each brought into view: their positions and the placements of the ads they show.
     */
    private fun channelAdRows(count: Int, vararg values: Pair<String, String>): List<Pair<Int, AdPlacement?>> {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        goOnline()
        values.forEach { (key, value) -> BackendServer.publishRemoteConfig(key, value) }
        RemoteAppConfigManager.forceFetchConfig {}
        waitFor("the config") { AdsManager.getAdsConfig().interpostInterval == 2 }
        val chat = openChatFromList(-200006L)
        val list = chat.chatListView
        var rows = emptyList<Pair<Int, AdPlacement?>>()
        waitFor("the ad rows") {
            rows = (0 until list.adapter!!.itemCount).filter { list.adapter!!.getItemViewType(it) == ChatAds.VIEW_TYPE_AD }.map { position ->
                list.scrollToPosition(position)
                chat.fragmentView.laidOut()
                val cell = list.findViewHolderForAdapterPosition(position)!!.itemView.find(AdChatMessageCell::class.java) { true }!!
                position to AdsManager.placementOfRendered(cell.adHolder!!).takeIf { cell.texts().contains(cell.adHolder!!.adAssets.title) }
            }
            rows.size == count
        }
        return rows
    }

    @Test
    fun aChannelShowsItsOpenAdAmongItsUnreadPostsInterpostAdsAndItsAdLast() {
        val rows = channelAdRows(4, "android_interpost_interval" to "2", "android_interpost_max_ad_count" to "2")
        // an interpost ad after every two posts up to two, the channel-open ad one post into the unread ones (after the 6th), the channel's ad last
        assertEquals(listOf(2 to AdPlacement.INTEPROST, 5 to AdPlacement.INTEPROST, 8 to AdPlacement.CHANNEL_OPEN, 12 to AdPlacement.CHANNEL), rows)
    }

    @Test
    fun aChannelWithFewerUnreadPostsThanTheMinimumShowsNoOpenAd() {
        AdsManager.isNoLimits = false
        val rows = channelAdRows(3, "android_interpost_interval" to "2", "android_interpost_max_ad_count" to "2", "android_channel_open_ad_min_unread_count" to "5")
        assertEquals(listOf(2 to AdPlacement.INTEPROST, 5 to AdPlacement.INTEPROST, 11 to AdPlacement.CHANNEL), rows)
    }

    /** Starts the app and opens Helper Bot's chat once it is among the chats and [ready] holds. */
    private fun openBotChat(ready: () -> Boolean = { true }): ChatActivity {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        waitFor("the bot among the chats") { MessagesController.getInstance(0).getUser(100005L) != null && ready() }
        LaunchActivity.getLastFragment()!!.presentFragment(ChatActivity.of(100005L))
        idle()
        return LaunchActivity.getLastFragment() as ChatActivity
    }

    @Test
    fun aBotsChatShowsTheBotAd() {
        val bot = openBotChat()
        var panel: ForkAdBotWrapperView? = null
        waitFor("the bot ad") { panel = bot.fragmentView.laidOut().find(ForkAdBotWrapperView::class.java) { it.visibility == View.VISIBLE }; panel != null }
        assertNotNull(panel!!.getAdBotView().adHolder)
    }

    @Test
    fun aBotThatTheConfigListsShowsNoAd() {
        // The remote config lists the bot among those without the app's ads.
        BackendServer.publishRemoteConfig("ime_ads_hidden_bot_ids", "100005")
        // the app takes the new config at once (its start already fetched the config)
        RemoteAppConfigManager.forceFetchConfig {}
        val bot = openBotChat { KoinJavaComponent.get<AppConfigPreferenceHelper>(AppConfigPreferenceHelper::class.java).forkAdsHiddenBotIds.contains(100005L) }
        waitFor("a loaded bot ad") { AdsManager.getLoadedAdCount(AdPlacement.BOT) > 0 }
        idle()
        assertNull(bot.fragmentView.laidOut().find(ForkAdBotWrapperView::class.java) { it.visibility == View.VISIBLE })
    }
}
