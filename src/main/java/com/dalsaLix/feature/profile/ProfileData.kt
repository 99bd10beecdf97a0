package com.dalsaLix.feature.profile

/**
 * The profile that a ProfilePresenter is built for.
 */
data class ProfileData(val dialogId: Long)
