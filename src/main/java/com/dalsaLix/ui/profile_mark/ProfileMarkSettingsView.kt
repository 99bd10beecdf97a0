/*
 * View contract for the profile mark screen, extending BaseView with three callbacks. Each
 * callback uses AddToEndSingleStrategy, so Moxy keeps only the latest call of each kind and
 * replays it to a view that attaches.
 */
package com.dalsaLix.ui.profile_mark

import com.dalsaLix.storage.domain.model.profile_mark.ProfileMark
import com.dalsaLix.storage.domain.model.profile_mark.ProfileMarkIcon
import com.dalsaLix.ui.base.mvp.base.BaseView
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.StateStrategyType

interface ProfileMarkSettingsView : BaseView {

    @StateStrategyType(AddToEndSingleStrategy::class)
    fun onProfileMarkLoaded(icons: List<ProfileMarkIcon>, profileMark: ProfileMark)

    @StateStrategyType(AddToEndSingleStrategy::class)
    fun onProfileMarkApplied()

    @StateStrategyType(AddToEndSingleStrategy::class)
    fun onProfileMarkApplyingError()
}
