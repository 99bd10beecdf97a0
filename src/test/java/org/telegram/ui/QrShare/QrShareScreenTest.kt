/*
 * Opens the settings tab's QR code screen, draws its code view into a bitmap and decodes it with
 * ZXing to check it carries the account's link. It then picks a preset emoji from the panel and
 * checks the code still decodes with that emoji over its centre. The username and the emoji's id
 * come from the servers' state, so the servers are started first.
 */
package org.telegram.ui.QrShare

import android.graphics.Bitmap
import android.graphics.Canvas
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MainTabsActivity
import org.telegram.ui.find
import org.telegram.ui.idle
import org.telegram.ui.tapText
import org.telegram.ui.waitFor
import server.BackendServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrShareScreenTest {

    /**
     * Draws the view's first child, the code, at its laid-out size and copies its pixels for
     * ZXing; HybridBinarizer turns their luminance into black and white for QRCodeReader, which
     * throws on a code it cannot read, so a broken code fails the test instead of returning text.
     */
    private fun decode(view: QrShareView): String {
        val code = view.getChildAt(0)
        val bitmap = Bitmap.createBitmap(code.width, code.height, Bitmap.Config.ARGB_8888)
        code.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    @Test
    fun settingsQrShowsTheLinkAndAPickedEmojiInTheCentre() {
        BackendServer.start()
        MessengerServer.reset()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("Settings")
        LaunchActivity.getLastFragment().fragmentView.tapText("QR code")
        val screen = LaunchActivity.getLastFragment().fragmentView as QrShareView
        assertEquals("https://t.me/danareed", screen.link)
        assertEquals(screen.link, decode(screen))
        // Before any pick the centre holds no emoji.
        assertNull(screen.centreEmoji)

        // the panel's presets come from the server's emoji set; a tap puts one in the middle
        waitFor("the preset emoji") { screen.panel.find(QrEmojiPanel.Cell::class.java) { it.contentDescription == "5420315771991497307" } != null }
        // The lookup runs again after the wait, since waitFor only reports that the cell exists.
        screen.panel.find(QrEmojiPanel.Cell::class.java) { it.contentDescription == "5420315771991497307" }!!.performClick()
        idle()
        // The cell's description is its emoji's id as text, so the centre emoji must carry that
        // same number.
        assertEquals(5420315771991497307L, screen.centreEmoji.id)
        // still readable with the emoji over its centre
        assertEquals(screen.link, decode(screen))
    }
}
