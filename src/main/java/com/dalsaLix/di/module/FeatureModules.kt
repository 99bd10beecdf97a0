package com.dalsaLix.di.module

import com.dalsaLix.feature.profile.GroupMembershipUseCase
import com.dalsaLix.feature.profile.ProfileUseCase
import org.koin.dsl.module

/**
 * The profile feature's use cases, for ProfilePresenter.
 */
val profileFeature = module {
    factory { ProfileUseCase() }
    factory { GroupMembershipUseCase() }
}

/**
 * The cache feature's definitions; the commit names the module in featureModules but shows
 * nothing that it provides.
 */
val cacheFeature = module { }
