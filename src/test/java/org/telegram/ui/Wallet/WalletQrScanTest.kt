/*
 * Walks from Settings to the wallet's send page and presses its scan button twice, answering the
 * camera permission request by calling the activity's onRequestPermissionsResult directly. A
 * refusal must leave a dialog explaining why and no scanner overlay. A grant must open the overlay
 * with no further tap. The overlay's gallery button then leads to a picker, which is answered with
 * a QR picture built here with ZXing. The address in that picture must fill the recipient field,
 * and the amount page must follow.
 */
package org.telegram.ui.Wallet

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.RectF
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MainTabsActivity
import org.telegram.ui.QrShare.QrScanOverlay
import org.telegram.ui.find
import org.telegram.ui.idle
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor
import server.BackendServer

/** The send page's QR scanner: the answer to the camera's permission request reaches the page, and so does a picture picked from the gallery. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WalletQrScanTest {

    private val address = "UQDrjaLahLkMB-hMCmkzOyBuHJ139ZUYmPHu6RRBKnbdLNvN"

    @Test
    fun aRefusedCameraIsExplainedAGrantedOneOpensTheScannerAndAPickedQrPictureFillsTheRecipient() {
        BackendServer.start()
        MessengerServer.reset()
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("Settings")
        LaunchActivity.getLastFragment().fragmentView.tapText("Wallet")
        // A shown balance of 12.5 TON marks the wallet as loaded from the server.
        waitFor("the account's wallet") { (LaunchActivity.getLastFragment() as WalletActivity).shownBalance.toString() == "12.5 TON" }
        LaunchActivity.getLastFragment().fragmentView.tapText("Send money")
        val page = LaunchActivity.getLastFragment() as WalletSendSelectSender
        val scan = page.fragmentView.find(ImageView::class.java) { it.contentDescription == "Scan QR code" }!!
        fun overlay() = activity.window.decorView.find(QrScanOverlay::class.java) { true }

        // the camera is asked for; refused, the page says why
        scan.performClick()
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        // The recorded request's code and permission list are sent back unchanged, so the activity
        // can match the result to its own request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertTrue("Allow the app to use the camera to scan QR codes." in ShadowDialog.getLatestDialog().window!!.decorView.texts())
        assertEquals(null, overlay())
        ShadowDialog.getLatestDialog().dismiss()
        // asked again and granted: the scanner opens with no second tap
        scan.performClick()
        // The grant is recorded on the application before the result is delivered, so any later
        // permission check by the app also finds the camera allowed. The first request's code is
        // reused here.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val scanner = overlay()!!

        // its gallery button, then a picture of a transfer's QR code picked in the system's picker
        shadowOf(activity.application).grantPermissions("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
        // galleryRect is private to the overlay and is read by reflection. The down and up events
        // land at its centre, 50 ms apart.
        val gallery = QrScanOverlay::class.java.getDeclaredField("galleryRect").apply { isAccessible = true }.get(scanner) as RectF
        scanner.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, gallery.centerX(), gallery.centerY(), 0))
        scanner.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, gallery.centerX(), gallery.centerY(), 0))
        idle()
        LaunchActivity.getLastFragment().fragmentView.tapText("Open gallery")
        // The 300 by 300 QR matrix is copied pixel by pixel, black for set modules and white for
        // the rest. It is saved as a PNG in the activity's cache directory so the picker's result
        // can point to it with a file URI.
        val matrix = QRCodeWriter().encode("ton://transfer/$address", BarcodeFormat.QR_CODE, 300, 300)
        val picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (y in 0 until 300) for (x in 0 until 300) picture.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        val file = File(activity.cacheDir, "qr.png").apply { outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // The gallery intent is taken from the shadow's queue of activities started for a result.
        // It is answered with RESULT_OK and the picture's URI, as a system picker would answer.
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("the amount page") { LaunchActivity.getLastFragment() is WalletSendEnterAmount }
        // The recipient is read from the first send page's field, not from the amount page now on
        // top.
        assertEquals(address, page.fragmentView.find(EditText::class.java) { it.hint == "Address or name" }!!.text.toString())
    }
}
