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

/** Ads in chats: a channel's messages end with the app's native ad, a bot's chat shows the bot ad unless the remote config hides it. */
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

    /** Starts the app and opens the chat with [args] over the main tabs. */
    private fun open(key: String, id: Long): ChatActivity {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        LaunchActivity.getLastFragment()!!.presentFragment(ChatActivity(android.os.Bundle().apply { putLong(key, id) }))
        idle()
        return LaunchActivity.getLastFragment() as ChatActivity
    }

    private fun View.laidOut(): View = apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    @Test
    fun theChannelsMessagesEndWithTheAd() {
        val chat = open("chat_id", 200002L)
        var cell: AdChatMessageCell? = null
        waitFor("the ad row") { cell = chat.fragmentView.laidOut().find(AdChatMessageCell::class.java) { true }; cell != null }
        val ad = cell!!.adHolder!!
        assertEquals(chat.chatListView.adapter!!.itemCount - 1, chat.chatListView.getChildAdapterPosition(generateSequence(cell as View) { it.parent as? View }.first { it.parent === chat.chatListView }))
        assert(cell!!.texts().contains(ad.adAssets.title)) { cell!!.texts().toString() }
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
