/*
 * Koin definitions for billing: the store client, the two Retrofit APIs, the repositories, the
 * interactors and the billing managers. Each one is declared with single, so one instance lives
 * per Koin container and is built when it is first requested. Constructor arguments are resolved
 * by type through get(), so the order of these definitions does not matter. A dependency that no
 * loaded module defines fails only at that first request.
 */
package com.dalsaLix.billing.data.di

import com.dalsaLix.billing.AppBillingClient
import com.dalsaLix.billing.GooglePlayBillingClient
import com.dalsaLix.billing.data.manager.AiCreditsBillingManager
import com.dalsaLix.billing.data.manager.PremiumBillingManager
import com.dalsaLix.billing.data.network.api.AiCreditsApi
import com.dalsaLix.billing.data.network.api.PremiumApi
import com.dalsaLix.billing.data.repository.AiCreditsRepositoryImpl
import com.dalsaLix.billing.data.repository.PremiumRepositoryImpl
import com.dalsaLix.billing.domain.interactor.AiCreditsInteractor
import com.dalsaLix.billing.domain.interactor.PremiumInteractor
import com.dalsaLix.billing.domain.repository.AiCreditsRepository
import com.dalsaLix.billing.domain.repository.PremiumRepository
import com.dalsaLix.storage.data.di.module.MAIN_API_RETROFIT
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module
import retrofit2.Retrofit

/**
 * Store billing, and the backend that confirms purchases. The store client answers unpaid here:
 * it never connects to a store.
 */
val billingModule: Module = module {
    // Bound to the AppBillingClient type, so callers must ask for the interface;
    // get<GooglePlayBillingClient>() finds no definition.
    single<AppBillingClient> { GooglePlayBillingClient(androidContext(), get()) }
    single<PremiumApi> { get<Retrofit>(MAIN_API_RETROFIT).create(PremiumApi::class.java) }
    single<AiCreditsApi> { get<Retrofit>(MAIN_API_RETROFIT).create(AiCreditsApi::class.java) }
    single<PremiumRepository> { PremiumRepositoryImpl(get(), get(), get(), get()) }
    single<AiCreditsRepository> { AiCreditsRepositoryImpl(get(), get(), get(), get()) }
    single { PremiumInteractor(get(), get()) }
    single { AiCreditsInteractor(get(), get()) }
    single { PremiumBillingManager(get(), get(), get(), get()) }
    single { AiCreditsBillingManager(get(), get(), get(), get()) }
}
