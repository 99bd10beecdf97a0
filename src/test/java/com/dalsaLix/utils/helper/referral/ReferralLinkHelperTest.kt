/*
 * Checks the referral link flow on a reset backend server, with the main activity started before
 * the test. The test turns the invite feature on, waits for the start's sign-in, expects no cached
 * link, and loads one through ReferralLinkHelper. It then checks that withLink puts the link into
 * the invite text in place of the store URL. A second load has to call back at once, with no
 * looper drain, and give the same link.
 */
package com.dalsaLix.utils.helper.referral

import android.os.Looper
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.utils.helper.AuthGateHelper
import com.dalsaLix.utils.helper.AuthHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.telegram.messenger.BuildVars
import org.telegram.messenger.ContactsController
import org.telegram.messenger.UserConfig
import org.telegram.ui.LaunchActivity
import server.BackendServer

/** The user's invite link: fetched once signed in, then put in place of the store links in an invite. */
@RunWith(RobolectricTestRunner::class)
class ReferralLinkHelperTest {

    private val account = UserConfig.selectedAccount
    private lateinit var activity: LaunchActivity

    @Before
    fun start() {
        BackendServer.start()
        BackendServer.reset()
        activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    }

    /**
     * Polls the condition while draining the main looper every 20 ms; seconds sets the deadline,
     * and the sign-in uses 40.
     */
    private fun waitFor(what: String, seconds: Long = 20, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < until)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun theSignedInUsersLinkIsFetchedOnceAndReplacesTheStoreLinks() {
        // Set before the load so that the invite feature counts as switched on.
        get<AppConfigPreferenceHelper>(AppConfigPreferenceHelper::class.java).isInviteFriendEnabled = true
        // The app signs the account in to its backend as it starts.
        waitFor("the app's sign-in", 40) { AuthGateHelper.isAuthorized() && !AuthHelper.isAuthProcessing() }
        assertTrue(ReferralLinkHelper.isLinkMissing(account))

        var ran = false
        ReferralLinkHelper.loadLink(activity, account) { ran = true }
        waitFor("the link") { ran }

        val link = ReferralLinkHelper.getLink(account)
        assertNotNull(link)
        assertFalse(ReferralLinkHelper.isLinkMissing(account))
        val invite = ReferralLinkHelper.withLink(ContactsController.getInstance(account).getInviteText(0), account)
        assertTrue(invite.contains(link!!))
        assertFalse(invite.contains(BuildVars.PLAYSTORE_APP_URL))
        // Asked again, the cached link serves at once.
        var again = false
        ReferralLinkHelper.loadLink(activity, account) { again = true }
        // No idle runs between the call and this check, so the callback has to fire synchronously
        // from the cache.
        assertTrue(again)
        assertEquals(link, ReferralLinkHelper.getLink(account))
    }
}
