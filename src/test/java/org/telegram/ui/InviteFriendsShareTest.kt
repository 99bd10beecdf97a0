/*
 * Checks that the Invite Friends share sheet passes on the backend's referral link, both to the
 * clipboard and inside a share chooser. The test first waits until invites are enabled and the
 * app's sign-in has finished. The helper then opens a fresh sheet from Settings before each
 * action.
 */
package org.telegram.ui

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.dalsaLix.fork.ui.dialog.AppShareSheet
import com.dalsaLix.utils.helper.AuthGateHelper
import com.dalsaLix.utils.helper.AuthHelper
import com.dalsaLix.utils.helper.referral.ReferralLinkHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.BackendServer

/** Invite Friends: the sheet's Copy link and Share hand on the backend's invite link. */
@RunWith(RobolectricTestRunner::class)
class InviteFriendsShareTest {

    companion object {
        /**
         * Starts and resets the backend once for the whole class, before any test runs.
         */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            BackendServer.start()
            BackendServer.reset()
        }
    }

    private fun openSheet(): Dialog {
        (LaunchActivity.getLastFragment() as MainTabsActivity).fragmentView.tapText("Settings")
        LaunchActivity.getLastFragment().fragmentView.tapText("Invite Friends")
        // Waits until the newest dialog is an AppShareSheet and is showing; that dialog is what
        // the helper returns.
        waitFor("sheet") { ShadowDialog.getLatestDialog() is AppShareSheet && ShadowDialog.getLatestDialog().isShowing }
        return ShadowDialog.getLatestDialog()
    }

    @Test
    fun copyLinkAndShareHandOnTheBackendsInviteLink() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        waitFor("invite enabled and the app's sign-in") { ReferralLinkHelper.isEnabled() && AuthGateHelper.isAuthorized() && !AuthHelper.isAuthProcessing() }

        openSheet().window!!.decorView.tapText("Copy link")
        val link = ReferralLinkHelper.getLink(0)!!
        // The link for account 0 is read after Copy link and must begin with the t.me r path.
        assertTrue(link.startsWith("https://t.me/r"))
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(link, clipboard.primaryClip!!.getItemAt(0).text.toString())

        openSheet().window!!.decorView.tapText("Share")
        // The Share tap starts a chooser, and the shared intent travels inside it as EXTRA_INTENT.
        // It is read with the typed getParcelableExtra overload, available from API 33.
        val chooser = shadowOf(activity).nextStartedActivity
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(link))
    }
}
