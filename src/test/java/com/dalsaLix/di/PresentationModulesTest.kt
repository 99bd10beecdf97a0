package com.dalsaLix.di

import com.dalsaLix.di.module.presentationAdapterModule
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import org.junit.Test
import org.koin.test.verify.verify

/** Koin's check of the screens' modules: every definition's constructor finds what it takes. */
class PresentationModulesTest {

    @Test
    fun everyAdapterAndItsProvidersResolve() {
        // ResourceManager comes from the data modules that the app loads beside these.
        presentationAdapterModule.verify(extraTypes = listOf(ResourceManager::class))
    }
}
