/*
 * Lets code hold a `() -> AdvertisementInteractor` and resolve the interactor from Koin only at
 * the moment it calls that function.
 */
package com.dalsaLix.manager.ads.loader

import com.dalsaLix.storage.domain.interactor.advertisement.AdvertisementInteractor

import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/** Resolves [AdvertisementInteractor] from the root Koin scope. */
internal class AdvertisementInteractorLazyInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> AdvertisementInteractor {
    /**
     * Looks up fresh on every call through the scope registry's root scope; Koin throws when no
     * definition matches the class and qualifier.
     */
    override fun invoke(): AdvertisementInteractor = component.getKoin().scopeRegistry.rootScope.get(
        AdvertisementInteractor::class,
        qualifier,
        parameters,
    )
}
