package org.telegram.ui

import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The emoji panel's GIF tab offers the GIF service's categories; a tap shows the GIFs of that keyword. */
@RunWith(RobolectricTestRunner::class)
class GifCategoriesTest {

    @Test
    fun aCategoryShowsItsGifs() {
        AppRestarts().start()
        val chat = openChatFromList(100002L)
        chat.chatActivityEnterView.emojiButton!!.performClick()
        val panel = chat.chatActivityEnterView.emojiView!!
        waitFor("trending GIFs") { panel.texts().any { it.startsWith("Happy dog") } }
        panel.tapText("Cheers")
        waitFor("the party GIF") { "Party time" in panel.texts() }
        assertFalse(panel.texts().any { it.startsWith("Happy dog") })
    }
}
