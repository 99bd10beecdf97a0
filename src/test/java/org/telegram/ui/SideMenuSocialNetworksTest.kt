package org.telegram.ui

import android.content.ClipboardManager
import android.content.Context
import android.view.ViewGroup
import com.dalsaLix.fork.enums.DrawerSocialNetwork
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The side menu's social networks; first in a class of its own, as the remote config's manager keeps the first start's preferences. */
@RunWith(RobolectricTestRunner::class)
class SideMenuSocialNetworksTest {

    /** The side menu's foot: a long press on the channel copies its link, a tap on the chat closes the menu and opens the support chat. */
    @Test
    fun sideMenuSocialNetworksOpenTheirLinks() {
        val app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val main = LaunchActivity.getLastFragment() as MainTabsActivity
        waitFor("the remote config's news bot") { "acme_news_bot" in DrawerSocialNetwork.CHANNEL.link }
        val menu = main.openSideMenu()
        val row = menu.window!!.decorView.find(ViewGroup::class.java) { it.javaClass.simpleName == "SocialNetworksRowView" }!!
        row.getChildAt(0).performLongClick()
        val clipboard = main.parentActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("https://t.me/acme_news_bot", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertNull(shadowOf(main.parentActivity).nextStartedActivity)

        row.getChildAt(1).performClick()
        idle()
        assertFalse(menu.isShowing)
        val opened = shadowOf(main.parentActivity).nextStartedActivity
        assertEquals("https://t.me/examplesupport", opened.dataString)
        app.newIntent(opened)
        waitFor("the support chat") { (LaunchActivity.getLastFragment() as? ChatActivity)?.dialogId == 100013L }
    }
}
