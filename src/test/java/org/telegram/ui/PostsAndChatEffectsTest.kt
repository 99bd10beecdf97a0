package org.telegram.ui

import android.os.Bundle
import android.view.View
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.fork.ui.fragment.ChannelPostsSettingsFragment
import com.dalsaLix.fork.ui.fragment.ChatEffectsSettingsFragment
import com.dalsaLix.model.common.ChatEffectType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.UserConfig
import server.BackendServer

/** The Posts and Chat effects pages' choices show in a chat, after the tap that changes them and after the app starts anew. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class PostsAndChatEffectsTest {

    private var app: ActivityController<LaunchActivity>? = null

    private fun start(vararg managers: BaseAccountSettingsManager<*, *>): MainTabsActivity {
        BackendServer.start()
        app?.pause()?.stop()?.destroy()
        managers.forEach { it.reload() }
        app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        return LaunchActivity.getLastFragment() as MainTabsActivity
    }

    private fun back() {
        LaunchActivity.instance.onBackPressed()
        idle()
    }

    private fun openChat(main: MainTabsActivity, args: Bundle): ChatActivity {
        main.presentFragment(ChatActivity(args))
        idle()
        val chat = LaunchActivity.getLastFragment() as ChatActivity
        waitFor("messages") { chat.chatListView.adapter!!.itemCount > 0 }
        return chat
    }

    private fun channelTexts(main: MainTabsActivity): List<String> =
        openChat(main, Bundle().apply { putLong("chat_id", 200002) }).fragmentView.texts().also { back() }

    @Test
    fun channelPostsShowTheInfoThatThePostsPageKeeps() {
        var main = start()
        assertTrue(channelTexts(main).any { it.startsWith("980 views") })
        main.presentFragment(ChannelPostsSettingsFragment())
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText("Choose what is shown under channel posts.")
        LaunchActivity.getLastFragment().fragmentView.tapText("Views")
        back()
        assertFalse(channelTexts(main).any { "views" in it })
        main = start(UserConfig.selectedAccount.forkController().otherManager)
        val texts = channelTexts(main)
        assertTrue(texts.toString(), texts.none { "views" in it } && texts.any { Regex("\\d\\d:\\d\\d").matches(it) })
    }

    @Test
    fun aChatDrawsTheEffectThatTheChatEffectsPageKeeps() {
        var main = start()
        fun effect(): ChatEffectType? {
            val chat = openChat(main, Bundle().apply { putLong("user_id", 100002) })
            return chat.fragmentView.find(ChatEffectView::class.java) { true }!!.effect?.effectType.also { back() }
        }
        assertNull(effect())
        main.presentFragment(ChatEffectsSettingsFragment())
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText("Hearts")
        // the page warns that an effect costs performance first
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("OK")
        back()
        assertEquals(ChatEffectType.HEARTS, effect())
        main = start()
        assertEquals(ChatEffectType.HEARTS, effect())
    }
}
