/*
 * Groups the profile and cache Koin modules for startup.
 */
package com.dalsaLix.di

import com.dalsaLix.di.module.cacheFeature
import com.dalsaLix.di.module.profileFeature

val featureModules = listOf(
    profileFeature,
    cacheFeature
)
