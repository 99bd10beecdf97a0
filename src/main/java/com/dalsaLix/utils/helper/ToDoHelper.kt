/*
 * Drives a to-do feature inside a chat UI: a persisted on/off flag that follows a remote-config
 * value, placement of the priority and repeat popups, folder-removal confirmation, and server
 * calls for folders and invite links. Each server call is an Rx stream of Result that may show a
 * loading dialog, moves to the UI scheduler, and branches on Success or Error. Successes go to
 * caller callbacks and to LaunchActivity's update functions, and may then trigger a local cache
 * update on the io scheduler. Every subscription goes into the shared subscriptions container, so
 * onDestroy cancels all pending work at once.
 */
package com.dalsaLix.utils.helper

import android.content.Context
import android.view.Gravity
import android.view.View

import com.dalsaLix.common.IdFabric
import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.fork.utils.Callbacks.Callback
import com.dalsaLix.fork.utils.Callbacks.Callback1
import com.dalsaLix.mapper.todo.getDeleteAlertMessage
import com.dalsaLix.model.dialog.DialogModel
import com.dalsaLix.storage.data.network.handlers.ToDoTokenManager
import com.dalsaLix.storage.data.network.model.error.firebase.ForkPremiumErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.ToDoErrorStatus
import com.dalsaLix.storage.data.utils.extentions.autoDispose
import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.todo.ToDoPriority as Priority
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.model.todo.ToDoRepeat
import com.dalsaLix.storage.domain.storage.ToDoPreferenceHelper
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.storage.domain.utils.system.TaggedTimber
import com.dalsaLix.utils.dialogs.DialogUtils
import com.dalsaLix.utils.dialogs.makeRedPositiveButton
import com.dalsaLix.utils.extentions.rx.withLoadingDialog

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.telegram.messenger.AndroidUtilities
import org.telegram.messenger.MessageObject
import org.telegram.messenger.R
import org.telegram.ui.ActionBar.BaseFragment
import org.telegram.ui.ActionBar.Theme
import org.telegram.ui.Components.CustomPopupMenu
import org.telegram.ui.Components.FolderBottomSheet
import org.telegram.ui.Components.Premium.DoubledLimitsBottomSheet
import org.telegram.ui.LaunchActivity

object ToDoHelper : KoinComponent {

    private val toDoPreferenceHelper: ToDoPreferenceHelper by inject()
    private val remoteConfigInteractor: RemoteConfigInteractor by inject()
    private val schedulersProvider: SchedulersProvider by inject()
    private val toDoInteractor: ToDoInteractor by inject()
    private val resourceManager: ResourceManager by inject()

    /**
     * Shared by every method here. onDestroy calls clear() rather than dispose(), so the container
     * stays usable and a later onCreate or action can add new subscriptions to it.
     */
    val subscriptions = CompositeDisposable()

    @JvmStatic
    val toDoLogger = TaggedTimber("TODO")

    /**
     * Starts from the persisted preference, so the last known remote value applies before
     * onCreate's fetch completes. The private setter writes every change back to the preferences
     * as well as to the backing field.
     */
    @JvmStatic
    var isFeatureEnabled: Boolean = toDoPreferenceHelper.isFeatureEnabled
        private set(value) {
            toDoPreferenceHelper.isFeatureEnabled = value
            field = value
        }

    /**
     * onDestroy resets this to false.
     */
    @JvmStatic
    var isLinkClicked: Boolean = false

    @JvmStatic
    fun onCreate() {
        // Only Success changes state. Error and any other Result are just logged, so the flag
        // keeps its previous value.
        remoteConfigInteractor.getBoolean("android_todo_enabled")
            .observeOn(schedulersProvider.ui())
            .subscribe({ result ->
                when (result) {
                    is Result.Success -> {
                        if (StorageGateway.isLogsEnabled) {
                            toDoLogger.timber.d("${toDoLogger.tagPrefix} remote config obtained | enabled: ${result.data}")
                        }
                        // The value is written only when it differs. For example, if the stored
                        // value is true and the remote value is false, the setter persists false;
                        // a second false changes nothing.
                        if (isFeatureEnabled != result.data) {
                            if (StorageGateway.isLogsEnabled) {
                                toDoLogger.timber.d("${toDoLogger.tagPrefix} enabled status changed")
                            }
                            isFeatureEnabled = result.data
                        }
                    }

                    is Result.Error -> {
                        if (StorageGateway.isLogsEnabled) {
                            toDoLogger.timber.e("${toDoLogger.tagPrefix} remote config error | +error: ${result.error.errorMessage}")
                        }
                    }
                    else -> {}
                }
            }, { throwable ->
                throwable.timberErr()
                if (StorageGateway.isLogsEnabled) {
                    toDoLogger.timber.e("${toDoLogger.tagPrefix} remote config error")
                }
                toDoLogger.e(throwable)
            })
            .autoDispose(subscriptions)
    }

    @JvmStatic
    fun onDestroy() {
        // Cancels every in-flight request started by this object, including nested folder reloads,
        // before the token manager is torn down.
        subscriptions.clear()
        ToDoTokenManager.onDestroy()
        isLinkClicked = false
    }

    @JvmStatic
    fun canShowToDoContextMenu(messageObject: MessageObject): Boolean {
        // Animated emoji, dice and sponsored messages never get the to-do menu, and neither does
        // any message while the feature is off.
        return isFeatureEnabled
                && !messageObject.isAnimatedEmoji
                && !messageObject.isDice
                && !messageObject.isSponsored
    }

    @JvmStatic
    fun showToDoPriorityPopup(
        context: Context,
        resourcesProvider: Theme.ResourcesProvider?,
        resourceManager: ResourceManager,
        anchor: View,
        container: View,
        margin: Int,
        onPriorityClick: Callback1<Priority>,
        onPriorityMenuDismissListener: Callback,
    ): CustomPopupMenu {
        val priorityPopupMenu = ToDoPriorityPopupMenu(
            context = context,
            provider = resourcesProvider,
            resourceManager = resourceManager,
            onPriprityClick = onPriorityClick,
            onDismissListener = onPriorityMenuDismissListener
        )

        // pointTmp2 is a shared scratch array from AndroidUtilities. getLocationInWindow
        // overwrites it, so the coordinates are copied into x and y straight away, before anything
        // else can reuse it.
        val loc = AndroidUtilities.pointTmp2
        anchor.getLocationInWindow(loc)
        // The popup starts at the anchor's left edge shifted right by the container's width.
        val x = loc[0] + container.width
        val y = loc[1]
        // With Gravity.BOTTOM the y argument is a distance up from the bottom of the display. For
        // a display height of 2000, an anchor top of 1500 and a height of 100, the offset is 600 +
        // dp(margin). That puts the popup's bottom edge at 1400 − dp(margin), which is the anchor
        // height plus the margin above the anchor's top.
        priorityPopupMenu.showAtLocation(
            anchor,
            Gravity.BOTTOM,
            x,
            AndroidUtilities.displaySize.y - y + anchor.measuredHeight + AndroidUtilities.dp(margin)
        )

        return priorityPopupMenu
    }

    @JvmStatic
    fun showToDoRepeatPopup(
        context: Context,
        resourcesProvider: Theme.ResourcesProvider?,
        anchor: View,
        container: View,
        margin: Int,
        currentRepeat: ToDoRepeat,
        onRepeatClick: Callback1<ToDoRepeat?>,
        onRepeatMenuDismissListener: Callback,
    ): CustomPopupMenu {
        val repeatPopupMenu = ToDoRepeatPopupMenu(
            context = context,
            provider = resourcesProvider,
            toDoSelectedRepeat = currentRepeat,
            onSelectRepeatClick = onRepeatClick,
            dismissListener = onRepeatMenuDismissListener,
        )

        val loc = AndroidUtilities.pointTmp2
        anchor.getLocationInWindow(loc)
        // Same placement as the priority popup. The anchor's window coordinates are taken again
        // because the scratch array is shared.
        val x = loc[0] + container.width
        val y = loc[1]
        repeatPopupMenu.showAtLocation(
            anchor,
            Gravity.BOTTOM,
            x,
            AndroidUtilities.displaySize.y - y + anchor.measuredHeight + AndroidUtilities.dp(margin)
        )

        return repeatPopupMenu
    }

    @JvmStatic
    fun showConfirmationRemoveFolder(
        fragment: BaseFragment,
        context: Context,
        folder: ToDoFolder,
        deleteOwnCallback: Callback,
        callback: Callback?
    ) {
        // Own folders get a plain confirmation dialog, and deleteOwnCallback runs on the positive
        // button. Foreign folders open FolderBottomSheet, which receives callback;
        // deleteOwnCallback is not used in that branch.
        if (folder.isOwn) {
            val dialog = DialogUtils.createDialog(
                context,
                DialogModel(
                    forkString(R.string.todo_folder_delete),
                    folder.getDeleteAlertMessage(),
                    forkString(R.string.common_cancel),
                    forkString(R.string.common_delete),
                ),
                { deleteOwnCallback.invoke() }
            )

            fragment.showDialog(dialog)
            // The positive button is recoloured only after showDialog, so this call stays after
            // it.
            dialog.makeRedPositiveButton()
        } else {
            val bottomSheet = FolderBottomSheet(fragment, "", null, null, folder, callback)

            fragment.showDialog(bottomSheet)
        }
    }

    @JvmStatic
    fun createLink(
        toDoFolder: ToDoFolder,
        successCallback: Callback1<String>,
        errorCallback: Callback1<String>,
    ) {
        // A folder without an id returns at once, and neither callback is invoked. The same
        // happens when the stream fails with a throwable: it is only logged, and neither callback
        // runs.
        val folderId = toDoFolder.folderId ?: return

        toDoInteractor.createInviteLink(folderId)
            .withLoadingDialog(LaunchActivity.instance, true)
            .observeOn(schedulersProvider.ui())
            .subscribe({ result ->
                when (result) {
                    is Result.Success -> {
                        if (StorageGateway.isLogsEnabled) {
                            toDoLogger.timber.d("${toDoLogger.tagPrefix} link created: ${result.data}")
                        }
                        // Re-fetches the folder so LaunchActivity receives the version that
                        // contains the new link. The caller then gets the link's url.
                        getFolder(toDoFolder.folderId ?: return@subscribe)
                        successCallback.invoke(result.data.url)
                    }

                    is Result.Error -> {
                        if (StorageGateway.isLogsEnabled) {
                            toDoLogger.timber.e("${toDoLogger.tagPrefix} create link error: ${result.error.errorMessage}")
                        }

                        when (result.error.status) {
                            // A premium-required error shows the limits sheet on the last fragment
                            // and skips errorCallback. If there is no fragment, nothing is shown
                            // at all.
                            ForkPremiumErrorStatus.PREMIUM_SUBSCRIPTION_REQUIRED -> {
                                LaunchActivity.getSafeLastFragment()?.let {
                                    DoubledLimitsBottomSheet.createForkTypeInstance(
                                        it,
                                        IdFabric.CustomType.TODO_LIMITS
                                    ).show()
                                }
                            }

                            else -> {
                                errorCallback.invoke(result.error.getMessage(resourceManager))
                            }
                        }
                    }
                    is Result.Loading -> Unit
                }
            }, { throwable ->
                throwable.timberErr()
            })
            .autoDispose(subscriptions)
    }

    @JvmStatic
    fun deleteInviteLink(
        folderId: String,
        inviteLinkId: String,
        successCallback: Callback,
        errorCallback: Callback1<String>,
    ) {
        // The link is removed on the server by its id. folderId is only needed afterwards, to drop
        // the link from the local copy of that folder.
        toDoInteractor.removeInviteLink(inviteLinkId)
            .withLoadingDialog(LaunchActivity.instance, true)
            .observeOn(schedulersProvider.ui())
            .subscribe({ result ->
                when (result) {
                    is Result.Success<Unit> -> {
                        if (StorageGateway.isLogsEnabled) {
                            toDoLogger.timber.d("${toDoLogger.tagPrefix} link deleted")
                        }
                        removeInviteLinkLocally(folderId, inviteLinkId)
                        successCallback.invoke()
                    }

                    is Result.Error -> {
                        if (StorageGateway.isLogsEnabled) {
                            toDoLogger.timber.e("${toDoLogger.tagPrefix} delete link error: ${result.error.errorMessage}")
                        }
                        errorCallback.invoke(result.error.getMessage(resourceManager))
                    }
                    is Result.Loading -> Unit
                }
            }, { throwable ->
                throwable.timberErr()
            })
            .autoDispose(subscriptions)

    }

    @JvmStatic
    fun getFolder(
        folderId: String,
    ) {
        // There is no observeOn, so LaunchActivity's folder callback runs on whatever thread the
        // interactor emits on. A Result with null data is ignored.
        toDoInteractor.getFolder(folderId)
            .subscribe({ result ->
                result.data?.let { LaunchActivity.folderOnNext().invoke(it) }
            }, { throwable ->
                throwable.timberErr()
            })
            .autoDispose(subscriptions)
    }

    @JvmStatic
    fun redeemInvite(
        inviteLinkId: String,
        toDoFolder: ToDoFolder,
        successCallback: Callback,
        errorCallback: Callback1<String>,
    ) {
        toDoInteractor.redeemInvite(inviteLinkId)
            .withLoadingDialog(LaunchActivity.instance, true)
            .observeOn(schedulersProvider.ui())
            .subscribe({ result ->
                when (result) {
                    is Result.Success<Unit> -> {
                        if (StorageGateway.isLogsEnabled) {
                            toDoLogger.timber.d("${toDoLogger.tagPrefix} link accepted: ${result.data}")
                        }
                        // After accepting, the whole folder list is reloaded and pushed to
                        // LaunchActivity. successCallback fires right away and does not wait for
                        // the reload.
                        toDoInteractor.getFolders().subscribe({ folders ->
                            folders.data?.let { LaunchActivity.foldersOnNext().invoke(it) }
                        }, { throwable ->
                            throwable.timberErr()
                        }).autoDispose(subscriptions)
                        successCallback.invoke()
                    }

                    is Result.Error -> {
                        val errorMessage =
                            (result.error.status as? ToDoErrorStatus)?.let {
                                with(ToDoErrorStatus) {
                                    it.getLocalizedError(resourceManager, result.error, toDoFolder)
                                }
                            } ?: result.error.getMessage(resourceManager)

                        if (StorageGateway.isLogsEnabled) {
                            toDoLogger.timber.e("${toDoLogger.tagPrefix} accepting link error: $errorMessage")
                        }
                        errorCallback.invoke(errorMessage)
                    }
                    is Result.Loading -> Unit
                }
            }, { throwable ->
                throwable.timberErr()
            })
            .autoDispose(subscriptions)
    }

    @JvmStatic
    fun removeFolder(
        folder: ToDoFolder,
        successCallback: Callback,
        errorCallback: Callback1<String>,
    ) {
        // The UI notification and the local cleanup are side effects inside
        // getRemoveFolderObservable. Here only the caller callbacks are added, and there is no
        // loading dialog.
        getRemoveFolderObservable(folder)
            .observeOn(schedulersProvider.ui())
            .subscribe({ result ->
                when (result) {
                    is Result.Success<Unit> -> {
                        if (StorageGateway.isLogsEnabled) {
                            toDoLogger.timber.d("${toDoLogger.tagPrefix} removeFolder: ${result.data}")
                        }
                        successCallback.invoke()
                    }

                    is Result.Error -> {
                        val errorMessage =
                            (result.error.status as? ToDoErrorStatus)?.let {
                                with(ToDoErrorStatus) {
                                    it.getLocalizedError(resourceManager, result.error, folder)
                                }
                            } ?: result.error.getMessage(resourceManager)
                        if (StorageGateway.isLogsEnabled) {
                            toDoLogger.timber.e("${toDoLogger.tagPrefix} removeFolder: $errorMessage")
                        }
                        errorCallback.invoke(errorMessage)
                    }
                    else -> {}
                }
            }, { throwable ->
                throwable.timberErr()
            })
            .autoDispose(subscriptions)
    }

    @JvmStatic
    fun removeFolderLocal(folder: ToDoFolder) {
        // A smart folder is keyed by its smartFolder name, and any other folder by folderId. When
        // neither exists, nothing happens.
        val folderId = folder.smartFolder?.name ?: folder.folderId
        if (folderId != null) {
            // andThen(Observable.just(Unit)) turns the completion into a single Unit emission, so
            // the onNext handler notifies LaunchActivity once the local removal finishes. The work
            // runs on the io scheduler.
            toDoInteractor.removeFolderLocal(folderId).andThen(Observable.just(Unit))
                .subscribeOn(schedulersProvider.io())
                .subscribe({
                    LaunchActivity.removeFolderLocalOnNext().invoke(it)
                }, { throwable ->
                    throwable.timberErr()
                }).autoDispose(subscriptions)
        }
    }

    @JvmStatic
    fun removeInviteLinkLocally(folderId: String, linkId: String) {
        // Like removeFolderLocal: LaunchActivity is notified with Unit only after the local
        // removal completes, and errors are only logged.
        toDoInteractor.removeInviteLinkLocally(folderId, linkId)
            .andThen(Observable.just(Unit))
            .subscribeOn(schedulersProvider.io())
            .subscribe({
                LaunchActivity.removeInviteLinkLocallyOnNext().invoke(it)
            }, { throwable ->
                throwable.timberErr()
            }).autoDispose(subscriptions)
    }

    /**
     * The choice goes like this. A foreign folder is left on the server. An own folder with a
     * smartFolder is hidden. Any other own folder is deleted. The leave and delete paths need a
     * non-null folderId. Nothing here runs until the returned stream is subscribed.
     */
    fun getRemoveFolderObservable(folder: ToDoFolder): Observable<Result<Unit>> {
        // a foreign folder is left, an own smart folder is hidden, any other own folder is deleted
        return (if (!folder.isOwn) toDoInteractor.leaveFolder(folder.folderId!!)
        else folder.smartFolder?.let { toDoInteractor.hideSmartFolder(it) }
            ?: toDoInteractor.removeFolder(folder.folderId!!))
            .observeOn(schedulersProvider.ui())
            .doOnNext { result ->
                if (result is Result.Success) {
                    // The success data goes to LaunchActivity on the UI scheduler first. Only
                    // after that does the stream switch to io for the local cleanup.
                    LaunchActivity.removeFolderSuccessNext().invoke(result.data)
                }
            }
            .observeOn(schedulersProvider.io())
            .doOnNext { result ->
                if (result is Result.Success) {
                    // The local cache is cleared only after a successful server call.
                    // removeFolderLocal subscribes on io by itself, so this step only starts that
                    // work.
                    removeFolderLocal(folder)
                }
            }
    }
}
