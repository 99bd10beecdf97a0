/*
 * Drives the app from a signed-out first launch to a signed-in main screen, against the local
 * backend and messenger servers. A helper first visits an invite link's page over HTTP, so that
 * the app's first-launch lookup can match the visit and store the code as pending. The test then
 * walks the intro pages and starts the demo premium by watching a placeholder ad. It signs in, and
 * only then checks that the stored invite code and the pending reward land on the new account.
 */
package org.telegram.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Looper
import android.view.WindowManager
import android.widget.EditText
import com.dalsaLix.billing.domain.interactor.PremiumInteractor
import com.dalsaLix.manager.ads.reward.PremiumDemoRewardHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.premium.PremiumStatusTier
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment
import com.velvovik.internal.content.PlaceholderMediationAd
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.TimeZone
import kotlin.math.roundToInt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.server.MessengerServer
import server.BackendServer
import server.issuedCode

/** A fresh install of the real app: signed out, the intro, its demo premium, the sign-in, and what waited for it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = ApplicationLoader::class)
class FreshInstallStartTest {

    /** Another user's invite link, whose page this device visited before the install. */
    private fun visitedInviteCode(): String {
        val code = issuedCode()
        val app = RuntimeEnvironment.getApplication()
        val density = app.resources.displayMetrics.density
        val bounds = app.getSystemService(WindowManager::class.java)!!.maximumWindowMetrics.bounds
        // The screen size goes out in density-independent units, rounded. For example, a 1080 by
        // 2400 pixel window at density 2.625 sends screenWidth 411 and screenHeight 914. A 200
        // response means the backend accepted the visit.
        val page = "${BackendServer.baseUrl}l/$code?screenWidth=${(bounds.width() / density).roundToInt()}&screenHeight=${(bounds.height() / density).roundToInt()}" +
            "&pixelRatio=$density&timezone=${TimeZone.getDefault().id}&deviceModel=${Build.MODEL}"
        assertEquals(200, (URL(page).openConnection() as HttpURLConnection).responseCode)
        return code
    }

    @Test
    fun aFreshInstallShowsTheIntroOffersTheDemoPremiumThenSignsInAndClaimsItAndTheInvitation() {
        BackendServer.reset()
        goOnline()
        val code = visitedInviteCode()
        val preferences = KoinJavaComponent.get<PreferenceHelper>(PreferenceHelper::class.java)
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // No account is signed in yet, so the matched code can only wait as pending.
        assertFalse(UserConfig.getInstance(0).isClientActivated)
        // The first-launch lookup found the visited link; its invitation waits for a signed-in account.
        waitFor("the link found") { preferences.pendingInvitationCode == code }

        val intro = LaunchActivity.getLastFragment() as IntroActivity
        assertTrue(intro.fragmentView.texts().contains("Welcome"))
        // Five Next taps step from the welcome page to the last intro page, whose text the next
        // line checks.
        repeat(5) { intro.fragmentView.tapText("Next") }
        assertTrue(intro.fragmentView.texts().contains("Sign in with your phone number to start."))
        // Draws the intro once onto an offscreen 480 by 800 bitmap, so its drawing code runs
        // before Start Messaging is tapped.
        intro.fragmentView.draw(Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)))
        intro.fragmentView.tapText("Start Messaging")

        // The demo premium: its ad watched to the end, then the sign-in screen, the claim waiting for it.
        val demo = LaunchActivity.getLastFragment() as ForkPremiumFragment
        // The offer's text has a second line after a newline, so it is matched by its first line
        // only.
        demo.fragmentView.tapText(demo.fragmentView.texts().first { it.startsWith("Try Premium free\n") })
        waitFor("the ad") { PlaceholderMediationAd.currentShown != null }
        // Advances the main looper's clock by the ad's full length before closing it, so the ad
        // runs to its end. The reward then stays pending, because no account exists yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PlaceholderMediationAd.LENGTH_SECONDS.toLong()))
        PlaceholderMediationAd.currentShown!!.close()
        waitFor("the sign-in screen") { LaunchActivity.getLastFragment() is LoginActivity }
        assertTrue(PremiumDemoRewardHelper.hasPendingReward())

        val login = LaunchActivity.getLastFragment() as LoginActivity
        // Signs in with the phone number of the messenger server's own user.
        login.fragmentView.find(EditText::class.java) { it.hint == "Phone number" }!!.setText(MessengerServer.getInstance().selfUser.phone)
        login.fragmentView.tapText("Next")
        waitFor("the main screen") { LaunchActivity.getLastFragment() is MainTabsActivity }
        val user = UserConfig.getInstance(0).clientUserId
        waitFor("the invitation taken") { preferences.getReferralCode(user) == code }
        waitFor("the demo claimed") { !PremiumDemoRewardHelper.hasPendingReward() }
        val premium = KoinJavaComponent.get<PremiumInteractor>(PremiumInteractor::class.java)
        // Skips the loading emissions and blocks for the first settled status; any result other
        // than Result.Success fails the cast.
        val status = premium.getOwnSubscriptionStatus().skipWhile { it.isLoading() }.blockingFirst() as Result.Success
        assertTrue(status.data!!.tier != PremiumStatusTier.NONE)
    }
}
