package com.dalsaLix.feature.profile

/**
 * The profile feature's group membership use case that profileFeature provides to
 * ProfilePresenter.
 */
class GroupMembershipUseCase
