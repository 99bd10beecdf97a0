/*
 * Drives the backend both directly, over HTTP as another user or as a browser, and through the app
 * launched with Robolectric, then checks what the app stored, matched or showed. issuedCode
 * supplies the link code that the first two tests use. The backend is reset before each test, and
 * states that the app reaches later are awaited with waitFor.
 */
package server

import android.content.Intent
import android.net.Uri
import com.dalsaLix.storage.domain.interactor.links.LinksInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.links.InstallFingerprint
import com.dalsaLix.storage.domain.model.links.LinkLookup
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.utils.helper.AppUpdateHelper
import com.dalsaLix.ui.ads.findViewsOfType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig
import org.telegram.ui.Components.AnimatedTextView
import org.telegram.ui.LaunchActivity
import org.telegram.ui.waitFor
import java.net.HttpURLConnection
import java.net.URL

/** Another user's invite link, as the backend issues it to them: its code. */
internal fun issuedCode(): String {
    val connection = URL("${BackendServer.baseUrl}api/referral/getMyLink").openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json")
    connection.setRequestProperty("x-uid", "100002")
    connection.outputStream.use { it.write("{}".toByteArray()) }
    val body = connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
    // The greedy part runs to the last slash in the link value, and the group takes what follows
    // it: a link ending in /l/abc gives abc. A body without a link fails on !!.
    return Regex("\"link\":\"[^\"]*/([^\"/]+)\"").find(body)!!.groupValues[1]
}

/** The backend's links (issued, opened, found at an install) and its app updates, as the app meets them. */
@RunWith(RobolectricTestRunner::class)
class BackendLinksTest {

    @Before
    fun start() {
        BackendServer.reset()
    }

    @Test
    fun anOpenedInviteLinkIsResolvedAndTheInvitationTaken() {
        val code = issuedCode()
        Robolectric.buildActivity(LaunchActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("ime://l/$code"))).setup()
        val preferences = KoinJavaComponent.get<PreferenceHelper>(PreferenceHelper::class.java)
        val user = UserConfig.getInstance(UserConfig.selectedAccount).clientUserId
        // The invitation counts as taken once the referral code stored for the current client user
        // equals the issued code.
        waitFor("the invitation taken") { preferences.getReferralCode(user) == code }
    }

    @Test
    fun anInstallIsMatchedToTheLinkItsDeviceVisitedOnce() {
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val code = issuedCode()
        val visit = URL("${BackendServer.baseUrl}l/$code?screenWidth=411&screenHeight=891&pixelRatio=2.625&timezone=UTC&deviceModel=Pixel").openConnection() as HttpURLConnection
        assertEquals(200, visit.responseCode)
        val links = KoinJavaComponent.get<LinksInteractor>(LinksInteractor::class.java)
        fun find(model: String) = links.findLink(InstallFingerprint(0, 411, 891, 2.625f, "UTC", model)).blockingFirst()

        // A different model finds nothing, the visited model is found once as an invite, and a
        // repeated lookup finds nothing, so a match is used up.
        assertEquals(Result.success(LinkLookup.None), find("Other"))
        assertEquals(Result.success(LinkLookup.Found(code, "invite")), find("Pixel"))
        assertEquals(Result.success(LinkLookup.None), find("Pixel"))
    }

    @Test
    fun aPublishedNewerVersionShowsTheUpdateBarAndAnOlderOneDoesNot() {
        var checks = 0
        // The observer is added before launch so that the start's own check is counted; it counts
        // every post, whether or not an update was found.
        NotificationCenter.getGlobalInstance().addObserver({ _, _, _ -> checks++ }, NotificationCenter.appUpdateAvailable)
        BackendServer.publishAppUpdate("0.0.1", false)
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        waitFor("the start's check") { checks > 0 }
        // Version 0.0.1 is not newer than the app, so the start's check finds no update.
        assertFalse(AppUpdateHelper.isAppUpdateAvailable())

        BackendServer.publishAppUpdate("99.0.0", false)
        AppUpdateHelper.checkAppUpdate()
        val root = LaunchActivity.instance!!.window.decorView
        // The bar counts as shown when a visible AnimatedTextView reads Update.
        waitFor("the update bar") { root.findViewsOfType(AnimatedTextView::class.java).any { it.isShown && it.text.toString() == "Update" } }
        assertEquals("99.0.0", AppUpdateHelper.getAppVersionToUpdate())
    }
}
