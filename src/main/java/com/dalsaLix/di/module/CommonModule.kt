package com.dalsaLix.di.module

import com.dalsaLix.manager.ads.redirect.AdRedirectManager
import com.dalsaLix.manager.dialogs.AdsDialogBannerManager
import com.dalsaLix.manager.dialogs.DialogsBannerManager
import com.dalsaLix.navigation.common.router.base.BaseNavigationRouter
import com.dalsaLix.navigation.common.router.base.NavigationRouter
import com.dalsaLix.ui.mini_apps.base.BaseMiniAppsTabFragment
import com.dalsaLix.ui.todo.base.BaseToDoTabFragment
import com.dalsaLix.ui.tts.DefaultTextToSpeechProvider
import com.dalsaLix.ui.tts.OpenAITextToSpeechProvider
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

/** Router of the mini-app catalog's tabs. */
val COMMON_TABS_NAVIGATOR = named("COMMON_TABS_NAVIGATOR")

/** Router of the to-do folders' tabs. */
val TODO_TABS_NAVIGATOR = named("TODO_TABS_NAVIGATOR")

/**
 * The speech providers that TextToSpeechHelper picks from, and the routers of the tab screens'
 * pages (a Boolean parameter, when given, builds the pages' views lazily); the chat list's banner
 * managers and the ad redirect that DialogsPresenter takes.
 */
val presentationCommonModule = module {

    factory<NavigationRouter<BaseMiniAppsTabFragment>>(COMMON_TABS_NAVIGATOR) { params ->
        BaseNavigationRouter<BaseMiniAppsTabFragment>(isLazy = params.getOrNull<Boolean>() ?: false)
    }

    factory<NavigationRouter<BaseToDoTabFragment>>(TODO_TABS_NAVIGATOR) { params ->
        BaseNavigationRouter<BaseToDoTabFragment>(isLazy = params.getOrNull<Boolean>() ?: false)
    }

    single {
        DefaultTextToSpeechProvider(
            context = androidContext(),
            cache = get(),
            schedulersProvider = get(),
        )
    }

    single {
        OpenAITextToSpeechProvider(
            cache = get(),
            okHttpClient = get(),
            errorHandler = get(),
            resourceManager = get(),
            telegramGateway = get(),
            ttsInteractor = get(),
            schedulers = get(),
        )
    }

    single { AdRedirectManager() }

    single {
        AdsDialogBannerManager(
            advertisementInteractor = get(),
            preferenceHelper = get(),
            resourceManager = get(),
        )
    }

    single {
        DialogsBannerManager(
            adsDialogBannerManager = get(),
            preferenceHelper = get(),
            premiumPreferenceHelper = get(),
            remoteConfigInteractor = get(),
            schedulersProvider = get(),
        )
    }
}
