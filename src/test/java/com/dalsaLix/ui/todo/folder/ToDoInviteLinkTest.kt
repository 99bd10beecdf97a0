package com.dalsaLix.ui.todo.folder

import android.content.Intent
import android.net.Uri
import android.text.style.URLSpan
import com.dalsaLix.ui.todo.root.ToDoRootFragment
import com.dalsaLix.utils.helper.AuthGateHelper
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.telegram.ui.LaunchActivity
import org.telegram.ui.idle
import org.telegram.ui.openChatFromList
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor
import server.BackendServer
import java.net.HttpURLConnection
import java.net.URL

/**
 * A to-do folder's invite link, the backend's short link on the app's link host: opened from a chat message or from
 * outside, it offers the folder, and joining adds it for a second account; a link that the host doesn't know opens nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ToDoInviteLinkTest {

    /** The folder's owner, another account, through its own to-do client (its x-uid). */
    private fun asOwner(method: String, body: String): String {
        val http = URL("${BackendServer.baseUrl}api/todo/$method").openConnection() as HttpURLConnection
        http.requestMethod = "POST"
        http.doOutput = true
        http.setRequestProperty("x-uid", "100003")
        http.outputStream.use { it.write(body.toByteArray()) }
        val payload = BackendServer.json.parseToJsonElement(http.inputStream.readBytes().decodeToString()).jsonObject["payload"]!!
        return payload.jsonObject[if (method == "createFolder") "folderId" else "url"]!!.jsonPrimitive.content
    }

    @Test
    fun anInviteLinkFromAChatOrFromOutsideOffersTheFolderToJoin() {
        BackendServer.start()
        BackendServer.reset()
        val folderId = asOwner("createFolder", """{"name":"Trip"}""")
        val link = asOwner("createInviteLink", """{"folderId":"$folderId"}""")
        val app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        waitFor("the app's sign-in") { AuthGateHelper.isAuthorized() }
        fun sheet() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing && "Trip" in it.window!!.decorView.texts() }?.window?.decorView

        // a tap on the link in a chat: the app's link goes to the app, as Android hands it over
        openChatFromList(100002L).didPressMessageUrl(URLSpan(link), false, null, null)
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, opened.component?.className)
        app.newIntent(opened)
        waitFor("the folder's invite") { sheet() != null }
        sheet()!!.tapText("Add")
        waitFor("the joined folder") { (LaunchActivity.getLastFragment() as? ToDoRootFragment)?.fragmentView?.texts()?.contains("Trip") == true }

        // the same link from outside starts the app: the manifest gives it to the app, which is in the folder already
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        val target = RuntimeEnvironment.getApplication().packageManager.queryIntentActivities(view, 0).single().activityInfo
        assertEquals(LaunchActivity::class.java.name, target.name)
        app.pause().stop().destroy()
        val again = Robolectric.buildActivity(LaunchActivity::class.java, view.setClassName(target.packageName, target.name)).setup()
        waitFor("the folder's invite again") { sheet() != null }
        sheet()!!.tapText("Add")
        waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "You are already in the folder Trip" }

        // a link that the host doesn't know opens nothing
        val screen = LaunchActivity.getLastFragment()
        val dialog = ShadowDialog.getLatestDialog()
        again.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://link.app.example/unknown")))
        Thread.sleep(1000)
        idle()
        assertSame(screen, LaunchActivity.getLastFragment())
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }
}
