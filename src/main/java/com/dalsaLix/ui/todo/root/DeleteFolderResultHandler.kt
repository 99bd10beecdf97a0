/*
 * Reacts to the result of deleting one folder: on success it records analytics, removes the folder
 * from the presenter's list and pushes the updated list to the view. On error it shows the message
 * resolved through the presenter's resourceManager. Loading does nothing.
 */
package com.dalsaLix.ui.todo.root

import com.dalsaLix.storage.data.manager.analytics.AnalyticsManager
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.todo.ToDoFolder

class DeleteFolderResultHandler(
    private val source: AnalyticsEvent.TodoFolderDeleted.Companion.TodoFolderDeletedSource,
    private val presenter: ToDoRootPresenter,
    private val folder: ToDoFolder,
): Function1<Result<Unit>, Unit> {
    override fun invoke(it: Result<Unit>) {
        when (it) {
            is Result.Success -> {
                AnalyticsManager.trackEvent(AnalyticsEvent.TodoFolderDeleted(source))
                presenter.folders.remove(folder)
                presenter.viewState.updateFolders(presenter.folders)
                // A folder with a smartFolder set also triggers a refresh of the recommended
                // folders after it is removed.
                if (folder.smartFolder != null)
                    presenter.fetchRecommendedFolders()
            }
            is Result.Error -> presenter.viewState.showErrorBulletin(it.error.getMessage(presenter.resourceManager))
            is Result.Loading -> Unit
        }
    }

}
