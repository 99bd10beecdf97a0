package org.telegram.ui

import android.content.ClipboardManager
import android.text.style.URLSpan
import com.dalsaLix.manager.RemoteAppConfigManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import server.BackendServer

/** A long press on a messenger link in a chat copies it as the app keeps links: the remote config's shared form offered first. */
@RunWith(RobolectricTestRunner::class)
class ChatLinkCopyTest {

    @Test
    fun aLongPressedMessengerLinkOffersItsSharedFormToCopy() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        BackendServer.publishRemoteConfig("android_telegram_links_enabled", "true")
        RemoteAppConfigManager.forceFetchConfig {}
        val chat = openChatFromList(100002L)
        waitFor("the links flag") {
            // a link that has a shared form (the parser's name and payload patterns are hidden: the empty ones)
            chat.didPressMessageUrl(URLSpan("https://telegram.me/?start="), true, null, null)
            ShadowDialog.getLatestDialog()?.let { it.isShowing && "telegram.me/?start=" in it.window!!.decorView.texts() } == true
        }
        val choice = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(listOf("t.sharelink.example/?start=", "telegram.me/?start="), choice.texts().filter { it.endsWith("?start=") })
        choice.tapText("t.sharelink.example/?start=")
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
        assertEquals("https://t.sharelink.example/?start=", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }
}
