/*
 * Encodes a link as a QR image with ZXing and checks that QrScanOverlay.readQr returns the link
 * when the caller's test accepts its text and null when that test refuses it.
 */
package org.telegram.ui.QrShare

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.telegram.ui.LaunchActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrScanOverlayTest {

    /**
     * Builds a size by size black-on-white image from ZXing's bit matrix, where each set module
     * becomes a black pixel.
     */
    private fun qr(text: String, size: Int): Bitmap {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (y in 0 until size) for (x in 0 until size) {
            bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        }
        return bitmap
    }

    @Test
    fun readsTheLinkOfAQrCodeAndLeavesWhatTheCallerRefuses() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val link = "https://example.org/join/abc"
        // The same image is read twice with only the test changed, so the null below comes from
        // the refusal and not from an unreadable code.
        assertEquals(link, QrScanOverlay.readQr(qr(link, 300)) { it.startsWith("https://") })
        assertNull(QrScanOverlay.readQr(qr(link, 300)) { false })
    }
}
