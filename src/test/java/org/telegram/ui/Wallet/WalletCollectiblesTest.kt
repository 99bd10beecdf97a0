/*
 * Drives the wallet's collectibles tab against the messenger server, which is reset before each
 * test. openWallet walks from Settings to Wallet to Collectibles and returns once a gift cell
 * shows. The tests then transfer a collectible behind the account's password, filter the list with
 * the search field, and hold a collectible to put it on the wallet card. Native graphics let views
 * be drawn into bitmaps and their pixels compared with the collectible's art. Afterwards the
 * server's state is read back, so each change has to be stored there and not only shown.
 */
package org.telegram.ui.Wallet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.MessagesController
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.tl.TL_wallet
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.LaunchActivity
import org.telegram.ui.MainTabsActivity
import org.telegram.ui.Stories.recorder.ButtonWithCounterView
import org.telegram.ui.TwoStepVerificationActivity
import org.telegram.ui.find
import org.telegram.ui.idle
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor
import server.BackendServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WalletCollectiblesTest {

    /**
     * A getter, not a stored value: each read fetches the instance for whichever account is
     * selected at that moment.
     */
    private val wallet get() = GramWallet.getInstance(UserConfig.selectedAccount)

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
    }

    /** A user who has seen the card's sticker hint (its demo loops until then). */
    private fun hintSeen() = MessagesController.getGlobalMainSettings().edit().putBoolean("walletcardstickerhint", true).commit()

    /** Starts the app and taps Settings, then Wallet; the wallet and its collectibles come from the messenger server. */
    private fun openWallet(): WalletActivity {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // The flag is written after the activity starts and before the wallet screen opens, so the
        // wallet's first draw already finds the hint marked seen.
        hintSeen()
        (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("Settings")
        LaunchActivity.getLastFragment().fragmentView.tapText("Wallet")
        val main = LaunchActivity.getLastFragment() as WalletActivity
        main.fragmentView.tapText("Collectibles")
        waitFor("the collectibles") { main.fragmentView.find(WalletGiftCell::class.java) { it.isShown } != null }
        return main
    }

    /**
     * Only the RecyclerView's current children are read, so the result is what is laid out, not
     * the adapter's full data. Children that are not gift cells are skipped.
     */
    private fun shownNames(root: View) = root.find(RecyclerView::class.java) { true }!!.let { list ->
        (0 until list.childCount).mapNotNull { (list.getChildAt(it) as? WalletGiftCell)?.nft?.name }
    }

    /** How many of [view]'s drawn pixels are of [art]'s one colour (the sheen over the card may lighten them a little). */
    private fun pixelsOf(art: String, view: View): Int {
        // The art's pixel at (0, 0) is taken as its single colour. The image is loaded as a
        // resource beside the messenger server's class.
        val colour = BitmapFactory.decodeStream(MessengerServer::class.java.getResourceAsStream(art)).getPixel(0, 0)
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        // A pixel counts when its red, green and blue channels each lie within 23 of the art
        // colour's; alpha is ignored. For example, against an art red of 200, a red of 222 passes
        // (difference 22) and a red of 224 fails (difference 24 is not below 24).
        return pixels.count { p -> listOf(Color::red, Color::green, Color::blue).all { Math.abs(it(p) - it(colour)) < 24 } }
    }

    /** Taps Continue on the transfer sheet, then enters [password] on the password screen. */
    private fun confirmWithPassword(next: ButtonWithCounterView, password: String) {
        // The same next button of the send page is used for both attempts, because a refused
        // password leaves that page on top.
        next.performClick()
        waitFor("the transfer sheet") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Continue")
        waitFor("the password screen") { LaunchActivity.getLastFragment() is TwoStepVerificationActivity }
        val screen = LaunchActivity.getLastFragment()
        screen.fragmentView.find(EditText::class.java) { true }!!.setText(password)
        screen.fragmentView.tapText("Next")
        // This waits only until the password screen is no longer on top, whatever replaced it. The
        // caller's assertions then tell a refusal from a completed send.
        waitFor("the answer") { LaunchActivity.getLastFragment() !== screen }
    }

    @Test
    fun aCollectibleIsTransferredOnlyWithTheAccountsPassword() {
        // The server account gets its password before the app starts, so the transfer has a
        // password to ask for. The second argument is left null.
        MessengerServer.getInstance().setPassword("trail-map", null)
        val main = openWallet()
        main.fragmentView.tapText("Plush Pepe #12")
        ShadowDialog.getLatestDialog().window!!.decorView.tapText("Transfer collectible")
        val select = LaunchActivity.getLastFragment() as WalletSendSelectSender
        // The recipient is a raw address, "0:" followed by 64 characters, typed straight into the
        // field. idle lets the page react to it before the button is used.
        select.fragmentView.find(EditText::class.java) { it.hint == "Address or name" }!!.setText("0:" + "ab".repeat(32))
        idle()
        val next = select.fragmentView.find(ButtonWithCounterView::class.java) { true }!!
        // a wrong password: nothing leaves the wallet
        confirmWithPassword(next, "trial-map")
        assertTrue(LaunchActivity.getLastFragment() === select)
        // Two collectibles are still held locally, so the refused attempt changed nothing in the
        // wallet's list.
        assertEquals(2, wallet.collectibles.collectibles.size)

        confirmWithPassword(next, "trail-map")
        assertTrue(LaunchActivity.getLastFragment() === main)
        // the wallet shows its transactions, the transfer's on top
        assertTrue(main.fragmentView.texts().any { it.startsWith("Sent") })
        // the server no longer holds it
        wallet.collectibles.collectibles.clear()
        wallet.loadCollectibles()
        waitFor("the server's collectibles") { wallet.collectibles.collectibles.isNotEmpty() }
        assertEquals(listOf("Desk Calendar #7"), wallet.collectibles.collectibles.map { it.name })
    }

    @Test
    fun theSearchFindsCollectiblesByNameAndAHeldOneGoesOnTheCard() {
        val main = openWallet()
        val root = main.fragmentView
        // the search opens over the tabs and filters the collectibles by name
        root.find(View::class.java) { it.contentDescription == "Search" }!!.performClick()
        val field = root.find(EditText::class.java) { it.hint == "Search gifts" }!!
        // The upper-case query still finds the collectible, so matching ignores case. The second
        // query shares letters with the name yet finds nothing.
        field.setText("PEPE")
        waitFor("the search") { shownNames(root) == listOf("Plush Pepe #12") }
        field.setText("pepper")
        waitFor("no match") { shownNames(root).isEmpty() }
        root.find(View::class.java) { it.contentDescription == "Close" }!!.performClick()
        waitFor("all again") { shownNames(root).size == 2 }

        // a hold on a collectible offers it for the card; it lands there, showing its art, and the server keeps it
        val cell = root.find(WalletGiftCell::class.java) { it.nft.name == "Plush Pepe #12" }!!
        val face = root.find(WalletCard2DView::class.java) { true }!!.frontFace
        // Before the hold, the art is drawn in the cell's tile but not on the card's front face,
        // so the later check on the face can pass only once the sticker lands there.
        waitFor("the collectible's art in its tile") { pixelsOf("plushpepe-12.png", cell) > 1000 }
        assertEquals(0, pixelsOf("plushpepe-12.png", face))
        val rootAt = IntArray(2).also { root.getLocationInWindow(it) }
        val cellAt = IntArray(2).also { cell.getLocationInWindow(it) }
        val now = SystemClock.uptimeMillis()
        // A lone down event lands at the cell's centre in the root's coordinates: the cell's
        // window position minus the root's, plus half the cell's size. No up event follows, so the
        // 600 ms of looper time turn it into a long press.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
            (cellAt[0] - rootAt[0] + cell.width / 2).toFloat(), (cellAt[1] - rootAt[1] + cell.height / 2).toFloat(), 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // The hold's menu is Robolectric's latest popup window, and its "Add to card" row puts the
        // collectible on the card.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.tapText("Add to card")
        waitFor("the sticker on the card") { cell.board.isOnCard(cell.nft) }
        waitFor("the sticker's art on the card") { pixelsOf("plushpepe-12.png", face) > 1000 }
        var card: TL_wallet.card? = null
        // Each pass of the wait issues a new full-user load for the own user and keeps the wallet
        // card from whichever callback came last. It ends once that card holds one sticker.
        waitFor("the server's card") {
            val controller = MessagesController.getInstance(UserConfig.selectedAccount)
            controller.loadFullUser(controller.getUser(UserConfig.getInstance(UserConfig.selectedAccount).clientUserId), 0, true) { card = it?.wallet_card }
            card?.stickers?.size == 1
        }
        // The sticker's gift title is the collectible's name without its number.
        assertEquals("Plush Pepe", card!!.stickers[0].nft.gift.title)
    }
}
