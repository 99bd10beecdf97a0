/*
 * Registers the messenger gateways, the session, review and integrity managers, the event bus, the
 * multi-reply pair and the two Firebase clients as Koin singletons, each built on its first
 * request and shared after that. Each plain get() is filled by the type of the constructor
 * parameter in its position, so a parameter added to one of these classes needs another get() here
 * and a definition of that type in a loaded module. The definitions that take androidContext()
 * fail unless Koin was started with an Android context.
 */
package com.dalsaLix.storage.data.di.module

import com.dalsaLix.gateway.TelegramControllersGateway
import com.dalsaLix.gateway.impl.ActionGatewayImpl
import com.dalsaLix.gateway.impl.PlayIntegrityGatewayImpl
import com.dalsaLix.gateway.impl.TelegramControllersGatewayImpl
import com.dalsaLix.gateway.impl.TelegramGatewayImpl
import com.dalsaLix.manager.MessagesControllerHelper
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.manager.TelegramApiImpl
import com.dalsaLix.manager.multireply.MultiReplyInteractor
import com.dalsaLix.manager.multireply.data.MultiReplyRepository
import com.dalsaLix.storage.data.manager.auth.AuthManagerImpl
import com.dalsaLix.storage.data.manager.review.AppReviewManager
import com.dalsaLix.storage.data.network.interceptor.integrity.IntegrityChallengeManager
import com.dalsaLix.storage.data.network.interceptor.integrity.IntegrityKeyManager
import com.dalsaLix.storage.data.network.interceptor.integrity.PlayIntegrityManager
import com.dalsaLix.storage.data.network.api.own.SafeIntegrityApi
import com.dalsaLix.storage.domain.gateway.ActionGateway
import com.dalsaLix.storage.domain.gateway.PlayIntegrityGateway
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.manager.auth.AuthManager
import com.dalsaLix.storage.domain.utils.rx.RxEventBus
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/** Gateways to the messenger and the device, the session and integrity managers, the event bus. */
val managersModule: Module = module {
    // TelegramGatewayImpl receives this only through a Kotlin lazy, so TelegramApiImpl is not
    // built when the gateway is, but on the gateway's first read of that lazy value.
    single<TelegramApi> { TelegramApiImpl() }
    single<TelegramGateway> { TelegramGatewayImpl(androidContext(), lazy { get<TelegramApi>() }) }
    single<TelegramControllersGateway> { TelegramControllersGatewayImpl() }
    single<ActionGateway> { ActionGatewayImpl(androidContext()) }
    single<PlayIntegrityGateway> { PlayIntegrityGatewayImpl(androidContext(), get()) }
    single<AuthManager> { AuthManagerImpl(get()) }
    single { AppReviewManager(androidContext(), get()) }
    // The API lookup is wrapped in lazy too, which moves both the lookup and any failure to find a
    // definition to the challenge manager's first read; the other two arguments are resolved at
    // once.
    single { IntegrityChallengeManager(lazy { get<SafeIntegrityApi>() }, get(), get()) }
    single { IntegrityKeyManager(get()) }
    single { PlayIntegrityManager(get(), get()) }
    single { RxEventBus(get()) }
    single { MessagesControllerHelper(get()) }
    single { MultiReplyRepository() }
    single { MultiReplyInteractor(get()) }
    // getInstance returns the default Firebase app's Remote Config client and throws if that
    // default app is not initialized when this single is first resolved.
    single { FirebaseRemoteConfig.getInstance() }
    // Needs the Android context, so it shares the androidContext() rule above.
    single { FirebaseAnalytics.getInstance(androidContext()) }
}
