/*
 * Presenter for the profile mark screen that loads the current mark and applies a chosen one,
 * reporting to ProfileMarkSettingsView through Moxy's view state. Loading reads by clientUserId
 * from userConfig, while applying writes to the gateway's selected account. Both chains observe
 * results on the UI scheduler and are registered with autoDispose.
 */
package com.dalsaLix.ui.profile_mark

import com.dalsaLix.domain.styled_profiles.StyledProfilesHelper
import com.dalsaLix.fork.extensions.userConfig
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.interactor.profile_mark.ProfileMarkInteractor
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMark
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.base.mvp.base.BasePresenter
import com.dalsaLix.utils.extentions.rx.withLoadingDialog
import moxy.InjectViewState

@InjectViewState
internal class PeerColorPresenter(
    private val profileMarkInteractor: ProfileMarkInteractor,
    private val schedulersProvider: SchedulersProvider,
    val resourceManager: ResourceManager,
    private val telegramGateway: TelegramGateway
) : BasePresenter<ProfileMarkSettingsView>() {

     /**
      * Every emitted result, whether Success, Error or Loading, triggers an icon fetch, and
      * LoadProfileMarkIconsHandler decides the view update. Stream failures go to a handler with a
      * null view, so they are only logged.
      */
     fun loadProfileMark() {
        profileMarkInteractor
            .getProfileMark(userConfig().clientUserId)
            .observeOn(schedulersProvider.ui())
            .subscribe({ result ->
                StyledProfilesHelper.getIcons(
                    LoadProfileMarkIconsHandler(result, this)
                )
            }, LoadProfileMarkErrorHandler(null))
            .autoDispose()
    }

    /**
     * A returned Result.Error reaches the view as a toast plus onProfileMarkApplyingError, while a
     * thrown error is only logged.
     */
    fun applyProfileMark(profileMark: ProfileMark) {
        profileMarkInteractor
            .setProfileMark(telegramGateway.selectedAccountId, profileMark, false)
            .observeOn(schedulersProvider.ui())
            .withLoadingDialog(viewState, false)
            .subscribe({ result ->
                when (result) {
                    is Result.Success -> {
                        // The mark is stored through StyledProfilesHelper only after a Success
                        // result, before the view is told it was applied.
                        StyledProfilesHelper.setUserMark(telegramGateway.selectedAccountId, profileMark)
                        viewState.onProfileMarkApplied()
                    }
                    is Result.Error -> {
                        viewState.showErrorToast(result, resourceManager)
                        viewState.onProfileMarkApplyingError()
                    }
                    Result.Loading -> Unit
                }
            }, ApplyProfileMarkErrorHandler(null))
            .autoDispose()
    }
}
