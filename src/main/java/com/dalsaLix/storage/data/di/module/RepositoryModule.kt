/*
 * Binds each data-layer repository interface to its implementation as a Koin singleton. It also
 * adds two aliases that expose the qualified default HTTP client and the main API's Retrofit under
 * their bare types. The plain get() calls are answered by parameter type from the modules loaded
 * with this one, which dataModules lists beside the network, preferences, database and managers
 * modules. That lookup runs only when a repository is first requested, so a missing definition
 * shows up as an exception at that request and not at startup. Because of the aliases, a
 * repository that asks for OkHttpClient or Retrofit without a qualifier gets the default client or
 * the main API's instance.
 */
package com.dalsaLix.storage.data.di.module

import com.dalsaLix.storage.data.repository.advertisement.AdvertisementRepositoryImpl
import com.dalsaLix.storage.data.repository.ai.AiBotChatRepositoryImpl
import com.dalsaLix.storage.data.repository.ai.AiSummaryRepositoryImpl
import com.dalsaLix.storage.data.repository.alive.AliveRepositoryImpl
import com.dalsaLix.storage.data.repository.app_update.AppUpdateRepositoryImpl
import com.dalsaLix.storage.data.repository.auth.SessionRepositoryImpl
import com.dalsaLix.storage.data.repository.bookmarks.BookmarksRepositoryImpl
import com.dalsaLix.storage.data.repository.daily_checkin.DailyCheckInRepositoryImpl
import com.dalsaLix.storage.data.repository.deeplink.DeepLinkRepositoryImpl
import com.dalsaLix.storage.data.repository.firebase.RemoteConfigRepositoryImpl
import com.dalsaLix.storage.data.repository.games.GamesRepositoryImpl
import com.dalsaLix.storage.data.repository.ime_user.ImeUserRepositoryImpl
import com.dalsaLix.storage.data.repository.links.LinksRepositoryImpl
import com.dalsaLix.storage.data.repository.nethealth.NetHealthRepositoryImpl
import com.dalsaLix.storage.data.repository.news.NewsRepositoryImpl
import com.dalsaLix.storage.data.repository.notification.NotificationsRepositoryImpl
import com.dalsaLix.storage.data.repository.pinnedchats.PinnedChatsRepositoryImpl
import com.dalsaLix.storage.data.repository.proxy.ProxyRepositoryImpl
import com.dalsaLix.storage.data.repository.referral.ReferralRepositoryImpl
import com.dalsaLix.storage.data.repository.safestars.SafeStarsRepositoryImpl
import com.dalsaLix.storage.data.repository.styled_profiles.StyledProfilesRepositoryImpl
import com.dalsaLix.storage.data.repository.translate.TranslationRepositoryImpl
import com.dalsaLix.storage.data.repository.tts.TextToSpeechRepositoryImpl
import com.dalsaLix.storage.domain.repository.advertisement.AdvertisementRepository
import com.dalsaLix.storage.domain.repository.ai.AiBotChatRepository
import com.dalsaLix.storage.domain.repository.ai.AiSummaryRepository
import com.dalsaLix.storage.domain.repository.alive.AliveRepository
import com.dalsaLix.storage.domain.repository.app_update.AppUpdateRepository
import com.dalsaLix.storage.domain.repository.auth.SessionRepository
import com.dalsaLix.storage.domain.repository.bookmarks.BookmarksRepository
import com.dalsaLix.storage.domain.repository.daily_checkin.DailyCheckInRepository
import com.dalsaLix.storage.domain.repository.firebase.DeepLinkRepository
import com.dalsaLix.storage.domain.repository.firebase.RemoteConfigRepository
import com.dalsaLix.storage.domain.repository.games.GamesRepository
import com.dalsaLix.storage.domain.repository.ime_user.ImeUserRepository
import com.dalsaLix.storage.domain.repository.links.LinksRepository
import com.dalsaLix.storage.domain.repository.nethealth.NetHealthRepository
import com.dalsaLix.storage.domain.repository.news.NewsRepository
import com.dalsaLix.storage.domain.repository.notification.NotificationsRepository
import com.dalsaLix.storage.domain.repository.pinnedchats.PinnedChatsRepository
import com.dalsaLix.storage.domain.repository.proxy.ProxyRepository
import com.dalsaLix.storage.domain.repository.referral.ReferralRepository
import com.dalsaLix.storage.domain.repository.safestars.SafeStarsRepository
import com.dalsaLix.storage.domain.repository.styled_profiles.StyledProfilesRepository
import com.dalsaLix.storage.domain.repository.translate.TranslationRepository
import com.dalsaLix.storage.domain.repository.tts.TextToSpeechRepository
import okhttp3.OkHttpClient
import com.dalsaLix.storage.data.repository.ai.AiChatRepositoryImpl
import com.dalsaLix.storage.data.repository.google.RecognitionRepositoryImpl
import com.dalsaLix.storage.domain.repository.ai.AiChatRepository
import com.dalsaLix.storage.domain.repository.google.RecognitionRepository
import com.dalsaLix.storage.data.repository.klipy.KlipyRepositoryImpl
import com.dalsaLix.storage.data.repository.mini_apps.MiniAppsRepositoryImpl
import com.dalsaLix.storage.data.repository.profile_mark.ProfileMarkRepositoryImpl
import com.dalsaLix.storage.domain.repository.profile_mark.ProfileMarkRepository
import com.dalsaLix.storage.domain.interactor.mini_apps.MiniAppsRepository
import com.dalsaLix.storage.domain.repository.klipy.KlipyRepository
import com.dalsaLix.storage.data.repository.sync.SyncRepositoryImpl
import com.dalsaLix.storage.data.repository.todo.ToDoRepositoryImpl
import com.dalsaLix.storage.domain.repository.sync.SyncRepository
import com.dalsaLix.storage.domain.repository.todo.ToDoRepository
import org.koin.core.module.Module
import org.koin.dsl.module
import retrofit2.Retrofit

/**
 * The repositories, each over its API, DAOs and preferences. The unqualified OkHttpClient and
 * Retrofit are the default client and the main API's.
 */
val repositoryModule: Module = module {
    // The number of get() calls must match each constructor. KlipyRepositoryImpl takes three, so
    // it has three calls, each filled by the type of the parameter in that position.
    single<KlipyRepository> { KlipyRepositoryImpl(get(), get(), get()) }
    // MiniAppsRepository comes from the domain interactor package, not the repository package, but
    // it is bound the same way.
    single<MiniAppsRepository> { MiniAppsRepositoryImpl(get(), get(), get(), get(), get()) }
    single<ProfileMarkRepository> { ProfileMarkRepositoryImpl(get(), get(), get(), get(), get()) }
    single<SyncRepository> { SyncRepositoryImpl(get(), get(), get(), get()) }
    single<ToDoRepository> { ToDoRepositoryImpl(get(), get(), get(), get(), get(), get(), get()) }
    // This is an alias, not a second client: it resolves the DEFAULT_HTTP_CLIENT qualifier, so
    // every unqualified OkHttpClient request in the loaded modules is answered through that
    // definition. Being a single, the alias keeps the first instance it obtains.
    single<OkHttpClient> { get(DEFAULT_HTTP_CLIENT) }
    // The same aliasing for Retrofit, so an unqualified request gets the MAIN_API_RETROFIT
    // definition. A repository that needs another Retrofit has to name its qualifier.
    single<Retrofit> { get(MAIN_API_RETROFIT) }

    // The fifth argument asks for the qualified client directly instead of going through the
    // unqualified alias above; the first four are plain lookups by type.
    single<AdvertisementRepository> { AdvertisementRepositoryImpl(get(), get(), get(), get(), get(DEFAULT_HTTP_CLIENT)) }
    single<AiChatRepository> { AiChatRepositoryImpl(get(), get(), get()) }
    single<AiBotChatRepository> { AiBotChatRepositoryImpl(get(), get(), get()) }
    single<AiSummaryRepository> { AiSummaryRepositoryImpl(get(), get(), get(), get(), get(), get(), get()) }
    single<AliveRepository> { AliveRepositoryImpl(get(), get(), get()) }
    single<AppUpdateRepository> { AppUpdateRepositoryImpl(get(), get()) }
    single<SessionRepository> { SessionRepositoryImpl(get(), get(), get(), get()) }
    // The narrowest constructor here: a single lookup by type.
    single<BookmarksRepository> { BookmarksRepositoryImpl(get()) }
    single<DailyCheckInRepository> { DailyCheckInRepositoryImpl(get(), get(), get(), get(), get()) }
    // The third argument is a string literal, not a container lookup, so changing it means editing
    // this line.
    single<DeepLinkRepository> { DeepLinkRepositoryImpl(get(), get(), "") }
    single<RemoteConfigRepository> { RemoteConfigRepositoryImpl(get(), get(), get(), get()) }
    single<GamesRepository> { GamesRepositoryImpl(get(), get(), get()) }
    single<ImeUserRepository> { ImeUserRepositoryImpl(get(), get(), get()) }
    single<LinksRepository> { LinksRepositoryImpl(get(), get(), get()) }
    single<NetHealthRepository> { NetHealthRepositoryImpl(get(), get(), get()) }
    single<NewsRepository> { NewsRepositoryImpl(get(), get(), get(), get()) }
    single<NotificationsRepository> { NotificationsRepositoryImpl(get(), get(), get(), get()) }
    single<RecognitionRepository> { RecognitionRepositoryImpl(get(), get(), get()) }
    single<PinnedChatsRepository> { PinnedChatsRepositoryImpl(get(), get(), get(), get()) }
    single<ProxyRepository> { ProxyRepositoryImpl(get(), get(), get(), get()) }
    single<ReferralRepository> { ReferralRepositoryImpl(get(), get(), get()) }
    single<SafeStarsRepository> { SafeStarsRepositoryImpl(get(), get(), get()) }
    single<StyledProfilesRepository> { StyledProfilesRepositoryImpl(get(), get()) }
    // Six lookups, all resolved on the first request for TranslationRepository, together with any
    // definitions they in turn need.
    single<TranslationRepository> { TranslationRepositoryImpl(get(), get(), get(), get(), get(), get()) }
    single<TextToSpeechRepository> { TextToSpeechRepositoryImpl(get(), get(), get(), get(), get()) }
}
