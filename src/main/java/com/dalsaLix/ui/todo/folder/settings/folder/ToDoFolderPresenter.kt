/*
 * Drives a screen that creates, renames or deletes a to-do folder and manages the folder's invite
 * links. The nullable `folder` property is the shared state: null means a folder is being created,
 * and while it is set, `subscribeOnFolder` overwrites it with every update the interactor emits.
 * Delete and save share one chain: the interactor call, then a folder-list reload on success, then
 * the UI scheduler and a loading dialog. The result then goes to the view state as finish, update
 * or error calls. Asking for an invite link before the folder exists sets a flag, so the next
 * successful save keeps the screen open and adopts the saved folder.
 */
package com.dalsaLix.ui.todo.folder.settings.folder

import com.dalsaLix.fork.extensions.forkString
import com.dalsaLix.mapper.todo.displayName
import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.data.network.model.error.firebase.ForkPremiumErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.ToDoErrorStatus
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoFolderCreated.Companion.TodoFolderCreatedSource
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoFolderDeleted.Companion.TodoFolderDeletedSource
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent.TodoFolderEdited.Companion.TodoFolderEditedSource
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.model.todo.ToDoInviteLink
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.system.StorageGateway
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.extentions.rx.withLoadingDialog
import com.dalsaLix.utils.helper.ForkPremiumHelper
import com.dalsaLix.utils.helper.ToDoHelper

import io.reactivex.Observable

import moxy.InjectViewState

import org.telegram.messenger.R

@InjectViewState
class ToDoFolderPresenter(
    var folder: ToDoFolder?,
    private val source: TodoFolderCreatedSource,
    private val schedulersProvider: SchedulersProvider,
    private val toDoInteractor: ToDoInteractor,
    private val resourceManager: ResourceManager
) : BasePresenter<ToDoFolderView>() {

    /**
     * Set only by `createInviteLink` when no folder exists yet, and read by `save`. No shown code
     * resets it, so every later successful save keeps the screen open.
     */
    private var isThereAttemptToCreateInviteLink = false

    init {
        // Does nothing for a new folder; in that case `save` starts the subscription once it has
        // adopted the created folder.
        subscribeOnFolder()
    }

    /**
     * Precondition: `folder` must be set, since `folder!!` throws otherwise.
     */
    fun deleteFolder() {
        // On success the chain switches to a fresh folder list, so the screen finishes only after
        // removal and reload both succeed. Errors are rewrapped as `Result.error`, and any other
        // result type, such as `Loading`, is dropped by `Observable.empty()`.
        ToDoHelper.getRemoveFolderObservable(folder!!)
            .flatMap { result ->
                when (result) {
                    is Result.Success<*> -> toDoInteractor.getFolders()
                    is Result.Error -> Observable.just(Result.error(result.error))
                    else -> Observable.empty()
                }
            }
            .observeOn(schedulersProvider.ui())
            .withLoadingDialog(getViewState())
            .subscribe(
                { result ->
                    when (result) {
                        is Result.Success<*> -> {
                            // The success seen here is the reload result, not the removal itself.
                            AnalyticsManager.trackEvent(AnalyticsEvent.TodoFolderDeleted(TodoFolderDeletedSource.FOLDER_DETAILS))
                            viewState.finishScreen()
                        }
                        is Result.Error -> viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                        is Result.Loading -> Unit
                    }
                },
                {
                    it.timberErr()
                    // Falls back to an empty text when the throwable has no message.
                    viewState.showErrorBulletin(it.message ?: "")
                }
            )
            .autoDispose()
    }

    /**
     * Creates a folder when `folder` is null, otherwise renames it by `folderId`; `requireNotNull`
     * throws if that id is null. The name is trimmed here and again when matching the saved
     * folder.
     */
    fun save(name: String) {
        when (folder) {
            null -> toDoInteractor.createFolder(name.trim())
            else -> toDoInteractor.updateFolder(requireNotNull(folder!!.folderId), name.trim())
        }
            .flatMap { result ->
                when (result) {
                    is Result.Success<*> -> toDoInteractor.getFolders()
                    is Result.Error -> Observable.just(Result.error(result.error))
                    else -> Observable.empty()
                }
            }
            .observeOn(schedulersProvider.ui())
            .withLoadingDialog(getViewState())
            .subscribe(
                { result ->
                    when (result) {
                        is Result.Success<*> -> {
                            // `folder` still holds its value from before this save, so null here
                            // means the call was a create.
                            if (folder == null) {
                                AnalyticsManager.trackEvent(AnalyticsEvent.TodoFolderCreated(source))
                            } else {
                                // Translates the creation source into the edit event's source:
                                // TAB_BAR_CONTEXT_MENU stays the same, and FOLDERS becomes
                                // FOLDERS_CONTEXT_MENU.
                                AnalyticsManager.trackEvent(AnalyticsEvent.TodoFolderEdited(when (source) {
                                    TodoFolderCreatedSource.TAB_BAR_CONTEXT_MENU -> TodoFolderEditedSource.TAB_BAR_CONTEXT_MENU
                                    TodoFolderCreatedSource.FOLDERS -> TodoFolderEditedSource.FOLDERS_CONTEXT_MENU
                                }))
                            }

                            // Set when the user tried to make an invite link first. The saved
                            // folder is then looked up in the reloaded list as the last one whose
                            // name equals the trimmed input. For example, with two folders named
                            // "Work", the later one in list order is taken; if none matches,
                            // `folder` becomes null.
                            if (isThereAttemptToCreateInviteLink) {
                                val wasFolderNull = (folder == null)
                                folder = (result.data as List<ToDoFolder>).lastOrNull { it.name == name.trim() }
                                // Only the create path starts a subscription here, for the folder
                                // it has just adopted.
                                if (wasFolderNull) {
                                    subscribeOnFolder()
                                }
                            } else {
                                viewState.finishScreen()
                            }
                        }
                        is Result.Error -> {
                            // Hitting the folder-creation limit opens a dedicated limits view
                            // instead of an error bulletin.
                            if (result.error.status == ToDoErrorStatus.FOLDER_CREATION_LIMIT_EXCEEDED) {
                                viewState.showFoldersLimitsExceeded()
                            } else {
                                viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                            }
                        }
                        is Result.Loading -> Unit
                    }
                },
                {
                    it.timberErr()
                    viewState.showErrorBulletin(it.message ?: "")
                }
            )
            ?.autoDispose()
    }

    /**
     * Three checks run in order and each returns early: a blank name, an unsaved folder, then a
     * missing premium subscription.
     */
    fun createInviteLink(name : String) {
        if (name.isBlank()) {
            viewState.showErrorBulletin(resourceManager.getString(R.string.todo_create_invite_link_error_empty_folder_name))
            return
        }

        val safeFolder = folder
        if (safeFolder == null) {
            // Makes the next successful save keep the screen open and adopt the new folder instead
            // of finishing.
            isThereAttemptToCreateInviteLink = true
            viewState.showSaveHint(resourceManager.getString(R.string.todo_create_invite_link_error_finish_creating))
            return
        }

        // This local premium check comes before the request, but the server can still answer
        // PREMIUM_SUBSCRIPTION_REQUIRED, which is handled further down.
        if (!ForkPremiumHelper.isPremium()) {
            viewState.showToDoLimitsExceeded()
            return
        }

        toDoInteractor.createInviteLink(requireNotNull(safeFolder.folderId))
            ?.observeOn(schedulersProvider.ui())
            ?.withLoadingDialog(getViewState())
            ?.subscribe(
                { result ->
                    when (result) {
                        is Result.Success<*> -> {
                            // Builds the new folder state from the snapshot taken before the
                            // request, with the returned link appended to its links.
                            folder = safeFolder.copy(inviteLinks = safeFolder.inviteLinks + result.data as ToDoInviteLink)
                            ToDoHelper.getFolder(requireNotNull(safeFolder.folderId))
                            viewState.onCreateLinkSuccess(result.data as ToDoInviteLink)
                        }
                        is Result.Error -> {
                            val toDoLogger = ToDoHelper.toDoLogger
                            // The message is written only when storage logging is enabled.
                            if (StorageGateway.isLogsEnabled) {
                                toDoLogger.timber.e("${toDoLogger.tagPrefix} createInviteLink() error | errorMessage: ${result.error.errorMessage}")
                            }
                            if (result.error.status == ForkPremiumErrorStatus.PREMIUM_SUBSCRIPTION_REQUIRED) {
                                viewState.showToDoLimitsExceeded()
                            } else {
                                viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                            }
                        }
                        is Result.Loading -> Unit
                    }
                },
                {
                    it.timberErr()
                    viewState.showErrorBulletin(it.message ?: "")
                }
            )
            ?.autoDispose()
    }

    fun copyInviteLink(inviteLink: ToDoInviteLink) {
        viewState.copyInviteLink(inviteLink)
    }

    fun qrcodeInviteLink(inviteLink: ToDoInviteLink) {
        viewState.qrcodeInviteLink(inviteLink)
    }

    fun deleteInviteLink(inviteLink: ToDoInviteLink) {
        // On success, the link is removed from the in-memory folder and from local storage, then
        // the list is redrawn; an error result shows a bulletin.
        toDoInteractor.removeInviteLink(linkId = inviteLink.id)
            .withLoadingDialog(getViewState())
            .observeOn(schedulersProvider.ui())
            .subscribe(
                { result ->
                    when (result) {
                        is Result.Success<*> -> {
                            val toDoLogger = ToDoHelper.toDoLogger
                            if (StorageGateway.isLogsEnabled) {
                                toDoLogger.timber.d("${toDoLogger.tagPrefix} deleteInviteLink() success | inviteLink: $inviteLink")
                            }
                            folder = folder?.removeInviteLink(inviteLink)
                            // Requires `folder` to still be set, because `!!` throws after
                            // `removeInviteLink` if it is null.
                            ToDoHelper.removeInviteLinkLocally(folderId = folder?.folderId!!, linkId = inviteLink.id)
                            viewState.updateList()
                        }
                        is Result.Error -> {
                            val toDoLogger = ToDoHelper.toDoLogger
                            if (StorageGateway.isLogsEnabled) {
                                toDoLogger.timber.d("${toDoLogger.tagPrefix} deleteInviteLink() error | errorMessage: ${result.error.errorMessage}")
                            }
                            viewState.showErrorBulletin(result.error.getMessage(resourceManager))
                        }
                        is Result.Loading -> Unit
                    }
                },
                {
                    // Throwables are only logged here; unlike the other actions, no bulletin is
                    // shown.
                    it.timberErr()
                }
            )
            .autoDispose()
    }

    /**
     * Each emission replaces `folder`, which may become null, then redraws the list and title and
     * enables the save item.
     */
    private fun subscribeOnFolder() {
        folder?.let {
            toDoInteractor.subscribeOnFolder(it)
                ?.observeOn(schedulersProvider.ui())
                ?.subscribe(
                    { result ->
                        folder = result.data as ToDoFolder?

                        viewState.updateList()
                        // The title falls back to the create-folder title when the update leaves
                        // `folder` null.
                        viewState.updateTitle(folder?.let { folder -> folder.displayName(resourceManager) } ?: forkString(R.string.todo_folder_create_title))
                        viewState.updateSaveItem(true)
                    },
                    {
                        it.timberErr()
                    }
                )
                ?.autoDispose()
        }
    }
}
