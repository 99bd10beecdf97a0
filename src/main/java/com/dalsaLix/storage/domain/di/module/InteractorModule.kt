/*
 * Registers the domain interactors with Koin, each as a single, so one instance is built per Koin
 * container when it is first requested and shared afterwards. Koin resolves each get() from the
 * type of the constructor parameter in that position. The number of get() calls must therefore
 * match the constructor, and every needed type must be declared in a loaded module. The order of
 * the lines does not matter, because nothing is built until it is asked for.
 */
package com.dalsaLix.storage.domain.di.module

import com.dalsaLix.storage.domain.interactor.advertisement.AdvertisementInteractor
import com.dalsaLix.storage.domain.interactor.ai.AiChatInteractor
import com.dalsaLix.storage.domain.interactor.ai.AiSummaryInteractor
import com.dalsaLix.storage.domain.interactor.alive.AliveInteractor
import com.dalsaLix.storage.domain.interactor.app_update.AppUpdateInteractor
import com.dalsaLix.storage.domain.interactor.auth.SessionInteractor
import com.dalsaLix.storage.domain.interactor.bookmarks.BookmarksInteractor
import com.dalsaLix.storage.domain.interactor.daily_checkin.DailyCheckInInteractor
import com.dalsaLix.storage.domain.interactor.firebase.DeepLinkInteractor
import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import com.dalsaLix.storage.domain.interactor.games.GamesInteractor
import com.dalsaLix.storage.domain.interactor.google.RecognitionInteractor
import com.dalsaLix.storage.domain.interactor.ime_user.ImeUserInteractor
import com.dalsaLix.storage.domain.interactor.links.LinksInteractor
import com.dalsaLix.storage.domain.interactor.notification.NotificationsInteractor
import com.dalsaLix.storage.domain.interactor.pinnedchats.PinnedChatsInteractor
import com.dalsaLix.storage.domain.interactor.proxy.ProxyInteractor
import com.dalsaLix.storage.domain.interactor.referral.ReferralInteractor
import com.dalsaLix.storage.domain.interactor.safestars.SafeStarsInteractor
import com.dalsaLix.storage.domain.interactor.styled_profiles.StyledProfilesInteractor
import com.dalsaLix.storage.domain.interactor.translate.TranslationInteractor
import com.dalsaLix.storage.domain.interactor.tts.TextToSpeechInteractor
import com.dalsaLix.storage.domain.interactor.klipy.KlipyInteractor
import com.dalsaLix.storage.domain.interactor.mini_apps.MiniAppsInteractor
import com.dalsaLix.storage.domain.interactor.profile_mark.ProfileMarkInteractor
import com.dalsaLix.storage.domain.interactor.sync.SyncInteractor
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * The interactors; each hands its repository's calls to the IO scheduler.
 */
val interactorModule: Module = module {
    single { KlipyInteractor(get(), get()) }
    single { MiniAppsInteractor(get(), get()) }
    single { ProfileMarkInteractor(get(), get()) }
    single { SyncInteractor(get(), get()) }
    single { ToDoInteractor(get(), get()) }
    single { AdvertisementInteractor(get(), get()) }
    single { AiChatInteractor(get(), get()) }
    single { AiSummaryInteractor(get(), get()) }
    // Four dependencies; a constructor change needs the same number of get() calls here, or
    // resolution fails when the interactor is first requested.
    single { AliveInteractor(get(), get(), get(), get()) }
    single { AppUpdateInteractor(get(), get(), get()) }
    single { SessionInteractor(get(), get()) }
    single { BookmarksInteractor(get(), get()) }
    single { DailyCheckInInteractor(get(), get()) }
    single { DeepLinkInteractor(get(), get()) }
    // Resolves RemoteConfigRepository and SchedulersProvider for the constructor.
    single { RemoteConfigInteractor(get(), get()) }
    single { GamesInteractor(get(), get()) }
    single { RecognitionInteractor(get(), get()) }
    // Resolves ImeUserRepository and SchedulersProvider.
    single { ImeUserInteractor(get(), get()) }
    single { LinksInteractor(get(), get()) }
    single { NotificationsInteractor(get(), get(), get()) }
    single { PinnedChatsInteractor(get(), get()) }
    single { ProxyInteractor(get(), get(), get()) }
    // Five dependencies, the most here. Each is resolved by type alone, so two parameters of one
    // type would receive the same instance.
    single { ReferralInteractor(get(), get(), get(), get(), get()) }
    single { SafeStarsInteractor(get(), get()) }
    single { StyledProfilesInteractor(get(), get()) }
    single { TranslationInteractor(get(), get(), get()) }
    single { TextToSpeechInteractor(get(), get()) }
}
