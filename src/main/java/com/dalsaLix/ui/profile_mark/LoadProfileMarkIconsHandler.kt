/*
 * Callback run with the fetched icons that turns a mark-loading result into one view update.
 * Success passes the loaded mark, Error shows a toast and passes a default ProfileMark(), and
 * Loading does nothing.
 */
package com.dalsaLix.ui.profile_mark

import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMark
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMarkIcon

internal class LoadProfileMarkIconsHandler(private val result: Result<ProfileMark>, val presenter: PeerColorPresenter): (List<ProfileMarkIcon>) -> Unit {

    override fun invoke(icons: List<ProfileMarkIcon>) {
        // On success with an empty id, first() needs a non-empty icon list, or it throws
        // NoSuchElementException.
        when (result) {
            is Result.Success -> {
                // A mark without an id gets the first available icon
                presenter.viewState.onProfileMarkLoaded(icons,
                    if (result.data.id.isEmpty()) result.data.setId(icons.first().id)
                    else result.data
                )
            }
            is Result.Error -> {
                presenter.viewState.showErrorToast(result, presenter.resourceManager)
                presenter.viewState.onProfileMarkLoaded(icons, ProfileMark())
            }
            is Result.Loading -> Unit
        }
    }
}
