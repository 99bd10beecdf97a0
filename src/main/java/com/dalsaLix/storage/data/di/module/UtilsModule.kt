/*
 * Registers Koin singletons for the data layer's utility services, binding Android implementations
 * to domain interfaces wherever a type is given. Each one is built once, on first lookup, and then
 * shared. Some pull androidContext, TelegramGateway or PreferenceHelper from the Koin graph, so a
 * loaded module must define those before the first get.
 */
package com.dalsaLix.storage.data.di.module

import com.dalsaLix.storage.data.utils.rx.AppSchedulers
import com.dalsaLix.storage.data.utils.system.AdIdProvider
import com.dalsaLix.storage.data.utils.system.AndroidResourceManager
import com.dalsaLix.storage.data.utils.system.UserAgentProvider
import com.dalsaLix.storage.data.utils.time.SystemTimeProvider
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.storage.cache.TextToSpeechCache
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.storage.domain.utils.time.TimeProvider

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

val dataUtilsModule: Module = module {
    single<ResourceManager> {
        AndroidResourceManager(
            androidContext(),
            get<TelegramGateway>()
        )
    }

    single<SchedulersProvider> {
        AppSchedulers()
    }

    // Registered under its concrete class, so callers inject AdIdProvider itself;
    // UserAgentProvider and TextToSpeechCache are registered the same way.
    single {
        AdIdProvider(androidContext())
    }

    single {
        UserAgentProvider(androidContext(), get<PreferenceHelper>())
    }

    single { TextToSpeechCache(get<TelegramGateway>()) }

    single<TimeProvider> { SystemTimeProvider() }
}
