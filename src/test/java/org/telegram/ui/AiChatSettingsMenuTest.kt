/*
 * Opens a chat's AI sheet and walks its settings popup. It retries the options button until the
 * latest popup shows "Tones", then taps that group and Back, checking after each tap that the same
 * popup still shows.
 */
package org.telegram.ui

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.telegram.ui.Components.ChatActivityEnterView
import server.BackendServer

/** The AI chat sheet's settings menu: a group opens its options in the same menu, and Back returns to the groups. */
@RunWith(RobolectricTestRunner::class)
class AiChatSettingsMenuTest {

    @Test
    fun aSettingsGroupOpensItsOptionsAndBackReturnsToTheGroups() {
        BackendServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val chat = openChatFromList(100002L)
        chat.tapMenu("Ask AI")
        val input = chat.aiChatBottomSheet!!.containerView.find(ChatActivityEnterView::class.java) { true }!!
        // Each check of the condition taps the options button and idles. A popup without Tones is
        // dismissed, so the next tap's popup becomes the latest one.
        waitFor("the settings menu") {
            input.customStartButton.performClick()
            idle()
            val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
            ("Tones" in menu?.contentView?.texts().orEmpty()).also { if (!it) menu?.dismiss() }
        }
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        menu.contentView.tapText("Tones")
        assertTrue(menu.isShowing)
        menu.contentView.tapText("Back")
        assertTrue(menu.isShowing)
    }
}
