package org.telegram.ui

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dalsaLix.fork.enums.MainTabType
import com.dalsaLix.fork.manager.base.BaseAccountSettingsManager
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import java.time.Duration
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.telegram.ui.ActionBar.ActionBarMenuItem
import org.telegram.ui.ActionBar.ActionBarMenuSubItem
import org.telegram.tgnet.TLRPC
import org.telegram.tgnet.server.MessengerServer
import server.BackendServer

// The chat and profile screen tests' taps and waits: what a user does, then the app's threads run.

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Lets the io threads' answers and the main thread's delayed work run until [done] holds. */
internal fun waitFor(what: String, done: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (done()) return
        Thread.sleep(25)
    }
    fail("no $what")
}

/** The device is online (the ads and the backend's jobs skip an offline device). */
internal fun goOnline() {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    val online = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
}

/** Measured and laid out as a phone's screen, so that a list's rows are bound. */
internal fun View.laidOut(): View = apply {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 1920)
}

internal fun <T : View> View.find(type: Class<T>, test: (T) -> Boolean): T? {
    if (type.isInstance(this) && test(type.cast(this))) return type.cast(this)
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(type, test)?.let { return it }
    return null
}

internal fun View.texts(): List<String> =
    if (this is TextView) listOf(text.toString()) else if (this is ViewGroup) (0 until childCount).flatMap { getChildAt(it).texts() } else emptyList()

/** Taps the text's row or button, a moment after the screen came up (the app's buttons drop a tap within half a second of boot or of the last). */
internal fun View.tapText(text: String) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    var view: View? = find(TextView::class.java) { it.text.toString() == text }
    assertNotNull("no \"$text\" in ${texts()}", view)
    // the row or button that holds the text takes the tap
    while (!view!!.hasOnClickListeners() && view.parent is View) view = view.parent as View
    view.performClick()
    idle()
}

/** The main tabs' button of [type] (its title is the button's description). */
internal fun MainTabsActivity.tab(type: MainTabType) =
    fragmentView.find(TextView::class.java) { it.contentDescription == type.title }

/** Opens the main tabs' side menu (its button's description is "Menu"). */
internal fun MainTabsActivity.openSideMenu(): SideMenu {
    fragmentView.find(View::class.java) { it.contentDescription == "Menu" }!!.performClick()
    idle()
    return ShadowDialog.getLatestDialog() as SideMenu
}

/** Taps the row [title] of the chat's "More options" menu. */
internal fun ChatActivity.tapMenu(title: String) {
    val more = actionBar.find(ActionBarMenuItem::class.java) { it.contentDescription == "More options" }!!
    more.performClick()
    idle()
    val row = more.popupLayout.find(ActionBarMenuSubItem::class.java) { it.textView.text.toString() == title }
    assertNotNull("menu row $title", row)
    row!!.performClick()
    idle()
}

/** Taps the chat list's row of [name] once the list has settled (the stories row above the list shows the same names). */
internal fun View.tapChat(name: String) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    find(org.telegram.ui.Cells.DialogCell::class.java) { cell -> cell.isShown && cell.find(TextView::class.java) { it.text.toString() == name } != null }!!.performClick()
    idle()
}

/** Taps the chat's row in the main tabs' chat list, scrolled down to it (below the stories row and the pinned chats), and waits for its messages. */
internal fun openChatFromList(dialogId: Long): ChatActivity {
    val chats = (LaunchActivity.getLastFragment() as MainTabsActivity).dialogsActivity.fragmentView
    // less than a row a step, so that a list squeezed by the bars over it skips no row
    waitFor("the chat in the chat list") {
        chats.find(org.telegram.ui.Cells.DialogCell::class.java) { it.dialogId == dialogId } != null || false.also { chats.find(RecyclerView::class.java) { true }!!.scrollBy(0, 50) }
    }
    chats.find(org.telegram.ui.Cells.DialogCell::class.java) { it.dialogId == dialogId }!!.performClick()
    idle()
    val chat = LaunchActivity.getLastFragment() as ChatActivity
    waitFor("messages") { chat.chatListView.adapter!!.itemCount > 0 }
    return chat
}

/** The settings tests' app, started anew within a test: the last start ends first, and the given managers read back what they kept. */
internal class AppRestarts {
    private var app: ActivityController<LaunchActivity>? = null

    fun start(vararg managers: BaseAccountSettingsManager<*, *>): MainTabsActivity {
        BackendServer.start()
        app?.pause()?.stop()?.destroy()
        managers.forEach { it.reload() }
        app = Robolectric.buildActivity(LaunchActivity::class.java).setup()
        return LaunchActivity.getLastFragment() as MainTabsActivity
    }
}

/** The last message of the account's chat with the user, as the messenger server holds it. */
internal fun lastMessageWith(userId: Long): String? {
    val history = TLRPC.TL_messages_getHistory().apply { peer = TLRPC.TL_inputPeerUser().apply { user_id = userId }; limit = 1 }
    return (MessengerServer.getInstance().handle(0, history) as TLRPC.messages_Messages).messages.firstOrNull()?.message
}

/** A fresh install's welcome offer: the tests' app counts it as seen (TestApplicationLoader), so its marks are cleared. */
internal fun clearWelcomeOfferMarks(): PreferenceHelper =
    KoinJavaComponent.get<PreferenceHelper>(PreferenceHelper::class.java).apply { setPremiumOfferShown(false); lastPremiumOfferShownTime = -1L }

internal fun back() {
    LaunchActivity.instance.onBackPressed()
    idle()
}
