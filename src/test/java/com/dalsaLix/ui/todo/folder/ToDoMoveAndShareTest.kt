/*
 * Drives the to-do screen end to end against the backend replacement. The account is made paid
 * before the app starts, and a folder and a task are created directly through the interactor that
 * Koin gives. The test then works the UI by long-pressing rows and tapping in the popup and
 * dialogs that follow. Each UI step is confirmed through the interactor's own reads: the move by
 * the task's folder, and the sharing by the folder's invite-link count.
 */
package com.dalsaLix.ui.todo.folder

import android.view.View
import android.widget.TextView
import com.dalsaLix.fork.enums.ToDoQuickReminderType
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.todo.ToDoTask
import com.dalsaLix.ui.todo.root.ToDoRootFragment
import com.dalsaLix.utils.helper.AuthGateHelper
import com.dalsaLix.utils.helper.ForkPremiumHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.telegram.messenger.UserConfig
import org.telegram.ui.LaunchActivity
import org.telegram.ui.find
import org.telegram.ui.idle
import org.telegram.ui.tapText
import org.telegram.ui.texts
import org.telegram.ui.waitFor
import server.BackendServer

/**
 * A task moves to another folder from its menu; a paid account shares a folder from its tab's menu: the sheet lists
 * the folder's links from the backend and makes new ones. The quick reminders read as the code formats them.
 */
@RunWith(RobolectricTestRunner::class)
class ToDoMoveAndShareTest {

    /**
     * Blocks until the request emits its first result that is not loading, then returns its data.
     * Any other result, such as an error, fails the cast, so a failed backend call ends the test
     * at that point.
     */
    private fun <T> ToDoInteractor.done(request: io.reactivex.Observable<Result<T>>): T =
        (request.filter { !it.isLoading() }.blockingFirst() as Result.Success<T>).data

    /**
     * Finds the TextView with exactly this text, then climbs its parents to the first
     * long-clickable one, because the row, not the label, owns the menu. If no ancestor is
     * long-clickable, it stops at the topmost View and long-presses that.
     */
    private fun View.longPressText(text: String) {
        var view: View = find(TextView::class.java) { it.text.toString() == text }!!
        while (!view.isLongClickable && view.parent is View) view = view.parent as View
        view.performLongClick()
        idle()
    }

    @Test
    fun aTaskMovesToAnotherFolderAndAPaidAccountSharesAFolder() {
        BackendServer.start()
        BackendServer.reset()
        // Granted before the activity is built, so the app's premium check can report paid by the
        // time the wait below passes.
        BackendServer.grantPremium(UserConfig.getInstance(0).clientUserId)
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        waitFor("the app's sign-in") { AuthGateHelper.isAuthorized() && ForkPremiumHelper.isPremium() }
        val todo = GlobalContext.get().get<ToDoInteractor>()
        todo.done(todo.createFolder("Work"))
        // createFolder's result is not used; the folder is looked up by name instead, and single
        // fails if there is no "Work" folder or more than one.
        val work = todo.done(todo.getFolders()).single { it.name == "Work" }
        // Every optional argument is null, so the task is created with no folder; the screen then
        // shows it among the inbox tasks.
        val task: ToDoTask = todo.done(todo.createTask("Buy milk", null, null, null, null, null, null, null))
        assertEquals(listOf("In 15 minutes", "In 1 hour", "In 1 day"),
            listOf(ToDoQuickReminderType.MINUTES_15, ToDoQuickReminderType.HOUR_1, ToDoQuickReminderType.DAY_1).map { it.title })

        activity.openToDoScreen()
        val screen = LaunchActivity.getLastFragment() as ToDoRootFragment
        waitFor("the inbox task") { "Buy milk" in screen.fragmentView.texts() && "Work" in screen.fragmentView.texts() }

        // the task's menu: Move to folder, then the folder in the picker
        screen.fragmentView.longPressText("Buy milk")
        // latestPopupWindow is the popup that the long press just opened, which is the task's
        // menu.
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.tapText("Move to folder")
        val picker = ShadowDialog.getLatestDialog()
        waitFor("the folders") { "Work" in picker.window!!.decorView.texts() }
        picker.window!!.decorView.tapText("Work")
        // Polls the backend through the interactor. The folder stays null until the move lands,
        // and the safe call keeps the comparison false until then.
        waitFor("the move") { todo.done(todo.getTask(task.id)).folder?.folderId == work.folderId }

        // the Work tab's menu: Share opens the folder's invite links; the user makes two
        screen.fragmentView.longPressText("Work")
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.tapText("Share")
        val sheet = ShadowDialog.getLatestDialog()
        sheet.window!!.decorView.tapText("Create a new link")
        // Counts the texts that contain the link host. Each tap adds one link row, so the count
        // goes from 1 to 2.
        waitFor("the first link") { sheet.window!!.decorView.texts().count { "link.app.example" in it } == 1 }
        sheet.window!!.decorView.tapText("Create a new link")
        waitFor("the second link") { sheet.window!!.decorView.texts().count { "link.app.example" in it } == 2 }
        // The backend must hold both links, not just the sheet.
        assertEquals(2, todo.done(todo.getFolder(work.folderId!!)).inviteLinks.size)
    }
}
