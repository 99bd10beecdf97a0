/*
 * Binds one preference store per domain interface as a singleton, plus two factories that build
 * account-scoped copies of the app and premium stores for a given user id. The two top-level
 * functions reach those factories through GlobalContext, which throws if Koin has not been
 * started, and pass the user id as a Koin parameter. A singleton store and a scoped store for the
 * same account are separate objects.
 */
package com.dalsaLix.storage.data.di.module

import com.dalsaLix.storage.data.di.module.StorageModuleQualifiers.SCOPED_APP_PREFERENCE_HELPER
import com.dalsaLix.storage.data.di.module.StorageModuleQualifiers.SCOPED_FORK_PREMIUM_PREFERENCE_HELPER
import com.dalsaLix.storage.data.locale.prefs.impl.AdsPlatformPreference
import com.dalsaLix.storage.data.locale.prefs.impl.AdsPreference
import com.dalsaLix.storage.data.locale.prefs.impl.AnalyticsPreference
import com.dalsaLix.storage.data.locale.prefs.impl.AppConfigPreference
import com.dalsaLix.storage.data.locale.prefs.impl.AppPreference
import com.dalsaLix.storage.data.locale.prefs.impl.DailyCheckInPreference
import com.dalsaLix.storage.data.locale.prefs.impl.ForkPremiumPreference
import com.dalsaLix.storage.data.locale.prefs.impl.HintsPreference
import com.dalsaLix.storage.data.locale.prefs.impl.MiniAppsPreference
import com.dalsaLix.storage.data.locale.prefs.impl.NetHealthPreference
import com.dalsaLix.storage.data.locale.prefs.impl.PinnedChatsPreference
import com.dalsaLix.storage.data.locale.prefs.impl.StableConnectionPreference
import com.dalsaLix.storage.data.locale.prefs.impl.TextToSpeechPreference
import com.dalsaLix.storage.data.locale.prefs.impl.ToDoPreference
import com.dalsaLix.storage.data.locale.prefs.impl.ai.AiBotChatPreference
import com.dalsaLix.storage.data.locale.prefs.impl.ai.AiChatPreference
import com.dalsaLix.storage.domain.storage.AdsPlatformPreferenceHelper
import com.dalsaLix.storage.domain.storage.AdsPreferenceHelper
import com.dalsaLix.storage.domain.storage.AnalyticsPreferenceHelper
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.DailyCheckInPreferenceHelper
import com.dalsaLix.storage.domain.storage.ForkPremiumPreferenceHelper
import com.dalsaLix.storage.domain.storage.HintsPreferenceHelper
import com.dalsaLix.storage.domain.storage.MiniAppsPreferenceHelper
import com.dalsaLix.storage.domain.storage.NetHealthPreferenceHelper
import com.dalsaLix.storage.domain.storage.PinnedChatsPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.storage.StableConnectionPreferenceHelper
import com.dalsaLix.storage.domain.storage.TextToSpeechPreferenceHelper
import com.dalsaLix.storage.domain.storage.ToDoPreferenceHelper
import com.dalsaLix.storage.domain.storage.ai.AiBotChatPreferenceHelper
import com.dalsaLix.storage.domain.storage.ai.AiChatPreferenceHelper
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.dsl.module

/**
 * The preference stores. The scoped ones read and write the account keys of the user id they are
 * made for, instead of the selected account's.
 */
val preferencesModule: Module = module {
    // The store a plain get<PreferenceHelper>() returns; it is built without a user id, unlike the
    // qualified factory below.
    single<PreferenceHelper> { AppPreference(androidContext(), get(), get()) }
    // A factory, so every getScopedPreferenceHelper call yields a new AppPreference, and callers
    // cannot count on getting the same object twice. The user id arrives as the first Koin
    // parameter and is destructured here, so resolving this qualifier without parametersOf fails.
    // Example: getScopedPreferenceHelper(42L) passes parametersOf(42L), userId becomes 42L, and
    // AppPreference gets "42" as its last argument.
    factory<PreferenceHelper>(SCOPED_APP_PREFERENCE_HELPER) { (userId: Long) ->
        AppPreference(androidContext(), get(), get(), userId.toString())
    }
    // The premium store repeats the app store's pattern: one shared instance without a user id,
    // and a qualified factory for a given account.
    single<ForkPremiumPreferenceHelper> { ForkPremiumPreference(androidContext(), get()) }
    // Same parameter rule as the scoped app store: getScopedForkPremiumPreferenceHelper(7L) builds
    // a ForkPremiumPreference whose last argument is "7", and each call gives a fresh instance.
    factory<ForkPremiumPreferenceHelper>(SCOPED_FORK_PREMIUM_PREFERENCE_HELPER) { (userId: Long) ->
        ForkPremiumPreference(androidContext(), get(), userId.toString())
    }
    // From here on every store is an unscoped singleton. Each get() is filled by the type of the
    // constructor parameter in its position, so a constructor that gains a parameter needs one
    // more get() here.
    single<AdsPreferenceHelper> { AdsPreference(androidContext(), get(), get()) }
    single<AdsPlatformPreferenceHelper> { AdsPlatformPreference(androidContext(), get()) }
    // The widest constructor in this module: three container lookups after the context, all done
    // when this store is first requested.
    single<AppConfigPreferenceHelper> { AppConfigPreference(androidContext(), get(), get(), get()) }
    single<AnalyticsPreferenceHelper> { AnalyticsPreference(androidContext(), get()) }
    single<DailyCheckInPreferenceHelper> { DailyCheckInPreference(androidContext(), get()) }
    single<HintsPreferenceHelper> { HintsPreference(androidContext(), get()) }
    single<MiniAppsPreferenceHelper> { MiniAppsPreference(androidContext(), get()) }
    single<NetHealthPreferenceHelper> { NetHealthPreference(androidContext(), get(), get()) }
    single<PinnedChatsPreferenceHelper> { PinnedChatsPreference(androidContext(), get(), get()) }
    single<StableConnectionPreferenceHelper> { StableConnectionPreference(androidContext(), get(), get()) }
    single<TextToSpeechPreferenceHelper> { TextToSpeechPreference(androidContext(), get(), get()) }
    // The order of definitions in this block does not matter, because Koin looks a definition up
    // when it is requested and not in declaration order.
    single<ToDoPreferenceHelper> { ToDoPreference(androidContext(), get()) }
    single<AiBotChatPreferenceHelper> { AiBotChatPreference(androidContext(), get(), get()) }
    single<AiChatPreferenceHelper> { AiChatPreference(androidContext(), get(), get()) }
}

/** The app preferences of the account with this user id. */
fun getScopedPreferenceHelper(userId: Long): PreferenceHelper =
    GlobalContext.get().get(SCOPED_APP_PREFERENCE_HELPER) { parametersOf(userId) }

/** The premium preferences of the account with this user id. */
fun getScopedForkPremiumPreferenceHelper(userId: Long): ForkPremiumPreferenceHelper =
    GlobalContext.get().get(SCOPED_FORK_PREMIUM_PREFERENCE_HELPER) { parametersOf(userId) }
