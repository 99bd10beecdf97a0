package com.dalsaLix.feature.profile

/**
 * The profile feature's use case that profileFeature provides to ProfilePresenter.
 */
class ProfileUseCase
