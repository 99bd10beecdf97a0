/*
 * Drives the wallet screens end to end against the backend and messenger servers, both reset
 * before each test. Native graphics let views be drawn into real bitmaps. openWallet reaches the
 * wallet through Settings and waits for the server's balance. menu, serverCard and draw are steps
 * the tests share. The tests cover the action bar, importing and creating a wallet from a word
 * phrase, sending to a domain and to contacts, connected apps, the own profile's wallet card, and
 * the DNS answer parser. Many checks read the server back through a full-user load, so a change
 * has to be stored there and not only shown.
 */
package org.telegram.ui.Wallet

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.MessagesController
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.tl.TL_wallet
import org.telegram.tgnet.server.MessengerServer
import org.telegram.ui.LaunchActivity
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.MainTabsActivity
import org.telegram.ui.back
import org.telegram.ui.Stories.recorder.ButtonWithCounterView
import org.telegram.ui.Components.Bulletin
import org.telegram.ui.find
import org.telegram.ui.idle
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor
import server.BackendServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WalletTest {

    /**
     * A raw address: the "0:" prefix followed by 64 characters. The DNS parser test uses it as the
     * record's wallet.
     */
    private val to = "0:" + "ab".repeat(32)
    /**
     * A getter, so each use fetches the instance for the account selected at that moment.
     */
    private val wallet get() = GramWallet.getInstance(UserConfig.selectedAccount)

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        MessengerServer.reset()
    }

    /** Starts the app and taps Settings, then Wallet: the account's wallet from the messenger server, drawn. */
    private fun openWallet(): WalletActivity {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("Settings")
        LaunchActivity.getLastFragment().fragmentView.tapText("Wallet")
        val main = LaunchActivity.getLastFragment() as WalletActivity
        waitFor("the account's wallet") { main.shownBalance.toString() == "12.5 TON" }
        // Drawing the screen once into an offscreen bitmap runs its drawing code. An exception
        // thrown there ends the test at this step.
        draw(main.fragmentView)
        return main
    }

    /**
     * The bitmap is sized to the view, and createBitmap throws for a width or height of zero. So
     * the view must be laid out before this is called.
     */
    private fun draw(view: View) = view.draw(Canvas(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)))

    /** Taps the wallet screen's menu row [text]. */
    private fun menu(main: WalletActivity, text: String) {
        // The overflow button is found by its "More options" content description. Its menu then
        // appears as the application's latest popup window.
        main.getActionBar().find(View::class.java) { it.contentDescription == "More options" }!!.performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.tapText(text)
    }

    /** A profile's wallet card (the own unless another user's is asked for), as the server has it. */
    private fun serverCard(userId: Long = UserConfig.getInstance(UserConfig.selectedAccount).clientUserId): TL_wallet.card? {
        var full: TLRPC.UserFull? = null
        val controller = MessagesController.getInstance(UserConfig.selectedAccount)
        // loadFullUser answers through its callback, so the result is held in a local and the wait
        // polls that local.
        controller.loadFullUser(controller.getUser(userId), 0, true) { full = it }
        waitFor("the full info") { full != null }
        // The card is nullable; callers unwrap it only where the server is expected to hold one.
        return full!!.wallet_card
    }

    @Test
    fun theWalletsBarNamesTheScreenAndItsBackArrowGoesBack() {
        val main = openWallet()
        assertEquals("Wallet", main.getActionBar().title.toString())
        main.getActionBar().backButton!!.performClick()
        idle()
        assertTrue(LaunchActivity.getLastFragment() is MainTabsActivity)
    }

    @Test
    fun aPastedPhraseOfTheWrongLengthOrAWordNotInTheListIsRefusedThenTheImportReplacesTheAccountsWallet() {
        val main = openWallet()
        menu(main, "Import wallet")
        val import = LaunchActivity.getLastFragment() as WalletImportFragment
        val words = WalletEngine2.generateMnemonic()
        // 25 words pasted into the first cell: the 25th stays in the last cell, which is refused
        RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("", (words + "zoo").joinToString(" ")))
        import.fragmentView.tapText("Paste")
        // Cells are numbered from 0. Cell 22 still holds the 23rd word unchanged, and the checks
        // below expect only cell 23, the last, to be marked in error.
        assertEquals(words[22], import.getWordCell(22).word)
        import.continueButton.performClick()
        idle()
        assertTrue(LaunchActivity.getLastFragment() === import)
        assertTrue(import.getWordCell(23).hasError())
        assertFalse(import.getWordCell(22).hasError())
        // a word not in the list is refused and marked
        import.getWordCell(23).setText(words[23])
        import.getWordCell(4).setText("bitcoinz")
        import.continueButton.performClick()
        idle()
        assertTrue(LaunchActivity.getLastFragment() === import)
        // This time only cell 4 is wrong, because cell 23 was given its correct word, so the error
        // mark has to point at the unknown word.
        assertTrue(import.getWordCell(4).hasError())

        import.getWordCell(4).setText(words[4])
        import.continueButton.performClick()
        // The expected address is derived by the engine from the same words. The wait therefore
        // passes only once the wallet has switched to the imported one, which then shows 0 TON.
        val address = WalletEngine2.addressFromMnemonic(words)
        waitFor("the imported wallet") { wallet.address == address }
        assertTrue(LaunchActivity.getLastFragment() === main)
        assertEquals("0 TON", main.shownBalance.toString())
        // the server's wallet is the imported one: the own profile's card shows it
        assertEquals(address, serverCard()!!.address)
    }

    @Test
    fun createShowsTheWordsOnceAndTheyOpenTheWallet() {
        val main = openWallet()
        menu(main, "Create wallet")
        val shown = ShadowDialog.getLatestDialog().window!!.decorView.texts().joinToString("\n")
        // The dialog's texts are joined with line breaks. Every line of the form number, dot,
        // space, word yields one word, in order, and multiline mode lets ^ and $ match at each
        // line. For example, a line "3. apple" yields "apple".
        val words = Regex("""(?m)^\d+\. (\w+)$""").findAll(shown).map { it.groupValues[1] }.toList().toTypedArray()
        assertEquals(24, words.size)
        waitFor("the new wallet") { wallet.address == WalletEngine2.addressFromMnemonic(words) }
        // The phrase cut to its first 12 words is refused for its length, so 12 words is not an
        // accepted length.
        assertEquals("MNEMONIC_LENGTH_INVALID", WalletEngine2.checkMnemonic(words.copyOf(12)))
        // the card opens the wallet's address as a QR code, the diamond in its middle
        ShadowDialog.getLatestDialog().dismiss()
        main.fragmentView.find(WalletCard2DView::class.java) { true }!!.performClick()
        idle()
        val qr = ShadowDialog.getLatestDialog().window!!.decorView
        // The QR dialog is the latest dialog. It must show the wallet's address as text and
        // contain the diamond view.
        assertTrue(qr.texts().contains(wallet.address) && qr.find(WalletQrDiamond::class.java) { true } != null)
    }

    @Test
    fun sendToADomainAfterABadAddressLowersTheAccountsBalanceOnTheWalletAndTheProfile() {
        val main = openWallet()
        main.fragmentView.tapText("Send money")
        val select = LaunchActivity.getLastFragment() as WalletSendSelectSender
        val field = select.fragmentView.find(EditText::class.java) { it.hint == "Address or name" }!!
        val next = select.fragmentView.find(ButtonWithCounterView::class.java) { true }!!
        // a bad checksum is no address
        field.setText("UQDrjaLahLkMB-hMCmkzOyBuHJ139ZUYmPHu6RRBKnbdLIYI")
        idle()
        // The disabled next button is how the page shows that the text was not accepted as a
        // recipient.
        assertFalse(next.isEnabled)
        // the domain resolves through the messenger server's DNS records
        field.setText("alice.ton")
        waitFor("alice.ton resolved") { next.isEnabled }
        next.performClick()
        idle()
        val amount = LaunchActivity.getLastFragment() as WalletSendEnterAmount
        assertTrue(amount.recipientView.isShown)
        amount.amountEdit.setText("1.5")
        assertEquals("1.5", amount.shownAmount.toString())
        amount.sendButton.performClick()
        waitFor("the wallet again") { LaunchActivity.getLastFragment() === main }
        // 12.5 less the 1.5 sent would leave 11. The shown 10.995 TON means a further 0.005 TON
        // left the wallet with this send.
        assertEquals("10.995 TON", main.shownBalance.toString())
        // The first transaction's peer has to be the address the domain resolved to, compared
        // through addressEquals rather than as plain strings.
        assertTrue(GramWallet.addressEquals("UQDrjaLahLkMB-hMCmkzOyBuHJ139ZUYmPHu6RRBKnbdLNvN", wallet.transactions[0].peer.address))
        // the own profile shows the same wallet
        back()
        // After going back to Settings, tapping the own name opens the own profile, which must
        // show the same lowered balance.
        LaunchActivity.getLastFragment().fragmentView.tapText("Dana Reed")
        waitFor("the profile's balance") { LaunchActivity.getLastFragment().fragmentView.texts().contains("10.995 TON") }
    }

    @Test
    fun moneySentToAContactFromTheSendScreenReachesHerWalletAndAContactWithoutOneIsRefused() {
        val main = openWallet()
        main.fragmentView.tapText("Send money")
        val select = LaunchActivity.getLastFragment() as WalletSendSelectSender
        val field = select.fragmentView.find(EditText::class.java) { it.hint == "Address or name" }!!
        fun sendTo(name: String) {
            // Only the first word of the name is typed. The wait then needs the full name among
            // the results before it is tapped.
            field.setText(name.substringBefore(' '))
            waitFor("$name found") { select.fragmentView.texts().contains(name) }
            select.fragmentView.tapText(name)
            val amount = LaunchActivity.getLastFragment() as WalletSendEnterAmount
            amount.amountEdit.setText("1.5")
            amount.sendButton.performClick()
        }
        // Bob gave no wallet: the send is refused and nothing leaves the account
        sendTo("Bob Stone")
        waitFor("the refusal") { Bulletin.getVisibleBulletin()?.layout?.texts().orEmpty().contains("This recipient can’t receive transfers.") }
        // The shown 12.5 TON equals 12_500_000_000 units of the balance, so not one unit left the
        // account after the refusal.
        assertEquals(12_500_000_000L, wallet.balance)
        back()
        sendTo("Alice Moss")
        waitFor("the wallet again") { LaunchActivity.getLastFragment() === main }
        assertEquals("10.995 TON", main.shownBalance.toString())
        // At the same scale, 4_500_000_000 units are 4.5 TON on the contact's card, as the server
        // holds it after the 1.5 TON send.
        assertEquals(4_500_000_000L, serverCard(100002)!!.balance)
    }

    @Test
    fun connectedAppsLoadFromTheServerAndDisconnectRemovesOneThere() {
        val main = openWallet()
        main.fragmentView.tapText("Connected apps")
        val apps = LaunchActivity.getLastFragment() as WalletTonConnectSessionsFragment
        waitFor("the connected apps") { apps.fragmentView.texts().contains("Diamond Swap") }
        assertTrue(apps.fragmentView.texts().contains("market.example.org"))
        // The session object is kept before the disconnect, so it can be sent to the server a
        // second time once the list no longer holds it.
        val session = wallet.tonConnect.sessions.first { it.manifest.name == "Gram Market" }
        apps.fragmentView.tapText("Gram Market")
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val disconnect = sheet.find(ButtonWithCounterView::class.java) { it.text == "Disconnect" }!!
        val label = disconnect.find(android.widget.TextView::class.java) { it.text == "Disconnect" }!!
        // The label must be visible and laid out with a width above zero, and its colour must not
        // be the theme's bold red.
        assertTrue(label.isShown && label.width > 0 && label.currentTextColor != Theme.getColor(Theme.key_text_RedBold))
        disconnect.performClick()
        waitFor("the app disconnected") { !apps.fragmentView.texts().contains("Gram Market") }
        assertEquals(listOf("Diamond Swap"), wallet.tonConnect.sessions.map { it.manifest.name })
        // the server no longer holds it: a second disconnect of it is refused
        var error: String? = null
        // The second disconnect goes straight to tonConnect, bypassing the screen. The callback's
        // error string is the server's answer.
        wallet.tonConnect.disconnectSession(session) { error = it }
        waitFor("the answer") { error != null }
        assertEquals("SESSION_NOT_FOUND", error)
    }

    @Test
    fun theOwnProfilesBalanceOpensTheWalletCard() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // the app's memory outlives a test: the server's wallet again, after another test's
        wallet.load()
        (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("Settings")
        LaunchActivity.getLastFragment().fragmentView.tapText("Dana Reed")
        val profile = LaunchActivity.getLastFragment()
        waitFor("the wallet card's balance") { profile.fragmentView.texts().contains("12.5 TON") }
        // Tapping the balance text on the profile is what opens the wallet card dialog.
        profile.fragmentView.tapText("12.5 TON")
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog is ProfileWalletCardDialog && dialog.isShowing)
        idle()
        // The dialog's window is drawn once before its card's front face is searched.
        draw(dialog.window!!.decorView)
        val card = dialog.window!!.decorView.find(WalletCard2DView::class.java) { true }!!
        assertTrue(card.frontFace.texts().contains("12.5 TON"))
        // The front face shows the address shortened: its first four and last four characters
        // joined by an ellipsis.
        assertTrue(card.frontFace.texts().contains("UQBv…glxD"))
    }

    @Test
    fun dnsAnswerNeedsOneRecordForTheDomainWithAValidAddress() {
        // Builds a resolver answer: a JSON object whose "records" array holds the given record
        // strings as they are.
        fun answer(vararg records: String) = JSONObject("{\"records\":[" + records.joinToString(",") + "]}")
        val good = "{\"domain\":\"alice.ton\",\"dns_wallet\":\"$to\"}"
        assertEquals(to, GramWalletDns.parseWalletAddress("alice.ton", answer(good)))
        // Two records for the domain are refused even when they agree, so the parser needs exactly
        // one. A record naming another domain, or carrying an invalid address, also gives null.
        assertNull(GramWalletDns.parseWalletAddress("alice.ton", answer(good, good)))
        assertNull(GramWalletDns.parseWalletAddress("bob.ton", answer(good)))
        assertNull(GramWalletDns.parseWalletAddress("alice.ton", answer("{\"domain\":\"alice.ton\",\"dns_wallet\":\"nope\"}")))
        // normalizeDomain lower-cases, so "Alice.TON" becomes "alice.ton". A name with an empty
        // label ("a..ton") or with no dot at all ("ton") gives null.
        assertEquals("alice.ton", GramWalletDns.normalizeDomain("Alice.TON"))
        assertNull(GramWalletDns.normalizeDomain("a..ton"))
        assertNull(GramWalletDns.normalizeDomain("ton"))
    }
}
