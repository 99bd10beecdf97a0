/*
 * Each entry point runs its action at once when AuthManager reports a session, otherwise it starts
 * AuthHelper.auth with a delegate that drives the activity's loading dialog and toasts. The
 * fragment overload resolves a LaunchActivity and hands off to the activity overload, and the
 * premium and to-do openers wrap a presentFragment call in that same gate. After a sign-in,
 * activity.onAuthSuccess runs before the action.
 */
package com.dalsaLix.utils.helper

import com.dalsaLix.fork.utils.Callbacks
import com.dalsaLix.model.common.deeplink.DeepLinkParams.ToDoParams
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.ui.premium.subscription.ForkPremiumFragment
import com.dalsaLix.ui.todo.root.ToDoRootFragment
import com.dalsaLix.utils.extentions.common.toast
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.Components.FolderBottomSheet
import org.telegram.ui.LaunchActivity

/**
 * Runs the features that need the app's own backend session only once the account has one: when
 * it hasn't, the visible sign-in runs first and the action follows its success.
 */
object AuthGateHelper : KoinComponent {

    /**
     * Koin's inject() is lazy, so the AuthManager is resolved on first use rather than when the
     * object loads.
     */
    private val authManager: AuthManager by inject()

    @JvmStatic
    fun isAuthorized(): Boolean = authManager.isAuthorized()

    @JvmStatic
    fun safeRunWithActivationCheck(fragment: BaseFragment, callback: Callbacks.Callback) {
        // When the fragment's parent is not a LaunchActivity, LaunchActivity.instance is used
        // instead; if neither exists, the callback is dropped without running.
        val activity = fragment.parentActivity as? LaunchActivity ?: LaunchActivity.instance ?: return
        safeRunWithActivationCheck(activity, callback)
    }

    @JvmStatic
    fun safeRunWithActivationCheck(activity: LaunchActivity, callback: Callbacks.Callback) {
        if (isAuthorized()) {
            callback.invoke()
            return
        }
        // The action runs only from onAuthSuccess; onAuthFinished does nothing, so a sign-in that
        // fails or is left unfinished never runs the callback.
        AuthHelper.auth(object : AuthHelper.Delegate {
            override fun onAuthSuccess() {
                activity.onAuthSuccess()
                callback.invoke()
            }

            override fun onAuthFinished() = Unit

            override fun showToast(message: String) = toast(message)

            override fun showLoadingDialog(callback: Callbacks.Callback) {
                activity.showLoadingDialog(true) { callback.invoke() }
            }

            override fun hideLoadingDialog() = activity.hideLoadingDialog()
        }, true)
    }

    @JvmStatic
    fun safeOpenForkPremiumScreen(fragment: BaseFragment, source: String) =
        safeRunWithActivationCheck(fragment) { fragment.presentFragment(ForkPremiumFragment(source)) }

    @JvmStatic
    fun safeOpenForkPremiumScreen(activity: LaunchActivity, source: String) =
        safeRunWithActivationCheck(activity) { activity.presentFragment(ForkPremiumFragment(source)) }

    @JvmStatic
    fun safeOpenToDoScreen(activity: LaunchActivity, params: ToDoParams) =
        safeRunWithActivationCheck(activity) { activity.presentFragment(ToDoRootFragment.newInstance(params)) }

    /**
     * Offers the folder that an invite link shared: the core's folder sheet joins it by the link
     * (listId), and the to-do screen then opens on the joined folder.
     */
    @JvmStatic
    fun safeOpenToDoInviteScreen(activity: LaunchActivity, listId: String, folder: ToDoFolder) =
        safeRunWithActivationCheck(activity) {
            // The sheet goes on whichever fragment is on top when the gate runs, which after a
            // sign-in need not be the one on top when the call was made.
            val fragment = activity.actionBarLayout.lastFragment
            fragment.showDialog(FolderBottomSheet(fragment, listId, null, null, folder) {
                // A null folderId is passed on as an empty string.
                activity.presentFragment(ToDoRootFragment.newInstance(ToDoParams.Folder(folder.folderId.orEmpty(), isJoined = true)))
            })
        }
}
