/*
 * Registers with Koin how to build each screen presenter, plus ChatContextManager, that the views
 * request. Every definition is a factory, so each request yields a new instance. Values a screen
 * supplies at runtime, such as ids, users, folders and flags, arrive as Koin parameters read by
 * position. Services, preference helpers, schedulers and gateways are resolved with get() by the
 * type each constructor parameter declares. Callers must pass parameters in exactly the order each
 * lambda reads them, and build a ChatContextManager from a dialog id before handing it to the chat
 * presenters.
 */
package com.dalsaLix.di.module

import com.dalsaLix.billing.data.manager.AiCreditsBillingManager
import com.dalsaLix.billing.data.manager.PremiumBillingManager
import com.dalsaLix.billing.domain.interactor.PremiumInteractor
import com.dalsaLix.billing.domain.model.premium.WelcomeOfferData
import com.dalsaLix.common.IdFabric.Message
import com.dalsaLix.feature.profile.GroupMembershipUseCase
import com.dalsaLix.feature.profile.ProfileData
import com.dalsaLix.feature.profile.ProfilePresenter
import com.dalsaLix.feature.profile.ProfileUseCase
import com.dalsaLix.gateway.TelegramControllersGateway
import com.dalsaLix.manager.TelegramApi
import com.dalsaLix.manager.ads.redirect.AdRedirectManager
import com.dalsaLix.manager.chat.ChatContextManager
import com.dalsaLix.manager.dialogs.DialogsBannerManager
import com.dalsaLix.manager.multireply.MultiReplyInteractor
import com.dalsaLix.model.common.deeplink.DeepLinkParams
import com.dalsaLix.model.messages_filter.MessagesFilterExtended
import com.dalsaLix.model.todo.CreateTaskOptions
import com.dalsaLix.model.translation.TranslationArgs
import com.dalsaLix.model.tts.TextToSpeechStyle
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.interactor.ai.AiChatInteractor
import com.dalsaLix.storage.domain.interactor.ai.AiSummaryInteractor
import com.dalsaLix.storage.domain.interactor.firebase.RemoteConfigInteractor
import com.dalsaLix.storage.domain.interactor.google.RecognitionInteractor
import com.dalsaLix.storage.domain.interactor.klipy.KlipyInteractor
import com.dalsaLix.storage.domain.interactor.mini_apps.MiniAppsInteractor
import com.dalsaLix.storage.domain.interactor.profile_mark.ProfileMarkInteractor
import com.dalsaLix.storage.domain.interactor.referral.ReferralInteractor
import com.dalsaLix.storage.domain.interactor.todo.ToDoInteractor
import com.dalsaLix.storage.domain.interactor.translate.TranslationInteractor
import com.dalsaLix.storage.domain.interactor.tts.TextToSpeechInteractor
import com.dalsaLix.storage.domain.model.analytics.AnalyticsEvent
import com.dalsaLix.storage.domain.model.todo.SmartFolder
import com.dalsaLix.storage.domain.model.todo.ToDoFolder
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import com.dalsaLix.storage.domain.storage.ForkPremiumPreferenceHelper
import com.dalsaLix.storage.domain.storage.HintsPreferenceHelper
import com.dalsaLix.storage.domain.storage.PreferenceHelper
import com.dalsaLix.storage.domain.storage.TextToSpeechPreferenceHelper
import com.dalsaLix.storage.domain.storage.ToDoPreferenceHelper
import com.dalsaLix.storage.domain.utils.rx.RxEventBus
import com.dalsaLix.storage.domain.utils.rx.SchedulersProvider
import com.dalsaLix.storage.domain.utils.system.ResourceManager
import com.dalsaLix.ui.ai.AiCreditsPurchasePresenter
import com.dalsaLix.ui.bookmarks.BookmarksIntroPresenter
import com.dalsaLix.ui.chat.ChatPresenter
import com.dalsaLix.ui.chat.ai.ChatAiPresenter
import com.dalsaLix.ui.deleteownmessages.settings.DeleteOwnMessagesPresenter
import com.dalsaLix.ui.dialogs.DialogsPresenter
import com.dalsaLix.ui.export.progress.ChatHistoryExportProgressPresenter
import com.dalsaLix.ui.export.settings.ChatHistoryExportPresenter
import com.dalsaLix.ui.klipy.EmojiViewPresenter
import com.dalsaLix.ui.messages_filter.MessagesFiltersPresenter
import com.dalsaLix.ui.messages_filter.details.MessagesFilterDetailsPresenter
import com.dalsaLix.ui.messages_filter.filter_word.FilterWordPresenter
import com.dalsaLix.ui.mini_apps.all.MiniAppsAllPresenter
import com.dalsaLix.ui.mini_apps.recent.MiniAppsRecentPresenter
import com.dalsaLix.ui.mini_apps.root.MiniAppsRootPresenter
import com.dalsaLix.ui.premium.gift.GiftForkPremiumPresenter
import com.dalsaLix.ui.premium.gift.chat.GiftForkPremiumChatPresenter
import com.dalsaLix.ui.premium.gift.preview.GiftForkPremiumPreviewPresenter
import com.dalsaLix.ui.premium.gift.user.GiftForkUserSelectorPresenter
import com.dalsaLix.ui.premium.subscription.PremiumSubscriptionPresenter
import com.dalsaLix.ui.profile_mark.PeerColorPresenter
import com.dalsaLix.ui.recognition.PhotoViewerPresenter
import com.dalsaLix.ui.settings.SettingsPresenter
import com.dalsaLix.ui.todo.folder.ToDoFolderWithTasksPresenter
import com.dalsaLix.ui.todo.folder.picker.ToDoFolderPickerPresenter
import com.dalsaLix.ui.todo.folder.settings.ToDoFoldersSettingsPresenter
import com.dalsaLix.ui.todo.folder.settings.folder.ToDoFolderPresenter
import com.dalsaLix.ui.todo.root.ToDoRootPresenter
import com.dalsaLix.ui.todo.schedule.ToDoScheduleOptionsPresenter
import com.dalsaLix.ui.translate.TranslationPresenter
import com.dalsaLix.ui.tts.settings.TextToSpeechSettingsPresenter
import com.dalsaLix.ui.tts.settings.style.TextToSpeechStyleSettingsPresenter
import org.koin.dsl.module
import org.telegram.tgnet.TLRPC

/**
 * With createdAtStart = false nothing here is built when Koin starts, so a dependency that cannot
 * be resolved shows up only when that screen first requests its presenter.
 */
val presentationPresenterModule = module(createdAtStart = false) {

    // TranslationArgs is the only positional parameter and goes in as the first constructor
    // argument; the other four are resolved by type.
    factory { (args: TranslationArgs) ->
        TranslationPresenter(
            args,
            schedulersProvider = get(),
            resourceManager = get(),
            telegramGateway = get(),
            interactor = get()
        )
    }

    // Each request builds a separate manager for the given dialog id, so two requests with the
    // same id give two managers; state is shared only when the caller keeps one instance and
    // passes it on.
    factory { (dialogId: Long) ->
        ChatContextManager(
            dialogId,
            telegramControllersGateway = get(),
        )
    }

    // The manager arrives as a parameter rather than through get(), so the caller can give the
    // chat screen and its AI presenter the same instance; the twelve named dependencies come from
    // the container.
    factory { (chatContextManager: ChatContextManager) ->
        ChatPresenter(
            chatContextManager,
            appConfigPreference = get(),
            hintsPreferenceHelper = get(),
            multiReplyInteractor = get(),
            preferenceHelper = get(),
            recognitionInteractor = get(),
            remoteConfigInteractor = get(),
            resourceManager = get(),
            schedulersProvider = get(),
            telegramGateway = get(),
            toDoInteractor = get(),
            translationInteractor = get(),
        )
    }

    // Reads two positional values, the manager and then a nullable Message. A null message falls
    // back to Message referenced as a value, so messageIdFabric is never null.
    factory { (chatContextManager: ChatContextManager, message: Message?) ->
        ChatAiPresenter(
            chatContextManager = chatContextManager,
            messageIdFabric = message ?: Message,
            appConfigPreferenceHelper = get(),
            aiChatInteractor = get(),
            aiSummaryInteractor = get(),
            hintsPreferenceHelper = get(),
            resourceManager = get(),
            schedulersProvider = get(),
            telegramControllersGateway = get(),
            telegramGateway = get(),
        )
    }

    factory {
        // Takes no parameters, so a plain get or inject with no parametersOf is enough; all three
        // dependencies are resolved by type.
        PhotoViewerPresenter(
            recognitionInteractor = get(),
            resourceManager = get(),
            schedulersProvider = get()
        )
    }

    // The caller's ProfileData becomes profileData; the use cases, premium interactor, gateway and
    // schedulers come from the container.
    factory {(profile: ProfileData) ->
        ProfilePresenter(
            profileData = profile,
            groupMembershipUseCase = get(),
            premiumInteractor = get(),
            profileUseCase = get(),
            telegramGateway = get(),
            schedulersProvider = get(),
        )
    }

    // A new presenter is built on each request from two resolved dependencies and no caller
    // parameters.
    factory { EmojiViewPresenter(klipyInteractor = get(), schedulersProvider = get()) }

    // Three positional values are read in this order: name, nullable welcome offer, gifts flag. A
    // caller that leaves out a null offer and passes only the name and the flag moves the flag
    // into the offer slot, and resolution fails.
    factory {(
        name: String,
        welcomeOffer: WelcomeOfferData?,
        giftsEnabled: Boolean,
        ) ->
        PremiumSubscriptionPresenter(
            name,
            welcomeOffer,
            giftsEnabled,
            appConfigPreferenceHelper = get(),
            billingManager = get(),
            premiumPreferenceHelper = get(),
            resourceManager = get(),
            schedulersProvider = get(),
            telegramControllersGateway = get(),
        )
    }

    factory {
        // Takes no parameters; both the premium billing manager and the premium interactor are
        // resolved by type.
        GiftForkUserSelectorPresenter(
            premiumBillingManager = get(),
            premiumInteractor = get(),
            resourceManager = get(),
            schedulersProvider = get(),
        )
    }

    // The TLRPC.User supplied by the caller is the only positional value; billing, schedulers and
    // resources are resolved.
    factory {(user: TLRPC.User) ->
        GiftForkPremiumPresenter(
            user = user,
            billingManager = get(),
            schedulersProvider = get(),
            resourceManager = get()
        )
    }

    // Reads params without destructuring. component1 is given the User type explicitly, while
    // component2 takes its type from the constructor's gifts parameter, so the caller must pass
    // the user first and the gifts second.
    factory { params ->
        GiftForkPremiumPreviewPresenter(
            user = params.component1<TLRPC.User>(),
            gifts = params.component2(),
        )
    }

    factory {
        // Takes no parameters; both interactors and the schedulers are resolved by type.
        GiftForkPremiumChatPresenter(
            premiumInteractor = get(),
            remoteConfigInteractor = get(),
            schedulersProvider = get(),
        )
    }

    factory {
        // Takes no parameters; the ad redirect and banner managers come from the container.
        DialogsPresenter(
            adRedirectManager = get(),
            dialogsBannerManager = get(),
            schedulersProvider = get()
        )
    }

    factory {
        // Takes no parameters; the profile mark interactor and the Telegram gateway are resolved
        // alongside resources and schedulers.
        PeerColorPresenter(
            profileMarkInteractor = get(),
            schedulersProvider = get(),
            resourceManager = get(),
            telegramGateway = get(),
        )
    }

    // Needs only resources and schedulers; the caller passes nothing.
    factory {
        MessagesFiltersPresenter(resourceManager = get(), schedulersProvider = get())
    }

    // The nullable filter is passed straight through as filterExtended, so null is accepted.
    factory { (filter: MessagesFilterExtended?) ->
        MessagesFilterDetailsPresenter(
            filterExtended = filter,
            resourceManager = get(),
            telegramControllersGateway = get(),
        )
    }

    // The nullable string becomes originalWord unchanged, including when it is null.
    factory { (filter: String?) ->
        FilterWordPresenter(
            originalWord = filter,
            resourceManager = get(),
        )
    }

    factory {
        // Takes no parameters; all four dependencies are resolved by type.
        SettingsPresenter(
            premiumInteractor = get(),
            referralInteractor = get(),
            resourceManager = get(),
            schedulersProvider = get(),
        )
    }

    factory {
        // This and the next two mini apps factories take no parameters and resolve the same four
        // kinds of dependency.
        MiniAppsRootPresenter(
            miniAppsInteractor = get(),
            resourceManager = get(),
            schedulersProvider = get(),
            telegramApi = get(),
        )
    }

    factory {
        MiniAppsAllPresenter(
            miniAppsInteractor = get(),
            resourceManager = get(),
            schedulersProvider = get(),
            telegramApi = get(),
        )
    }

    // The first argument is named interactor here and is resolved by the type that constructor
    // parameter declares.
    factory {
        MiniAppsRecentPresenter(
            interactor = get(),
            resourceManager = get(),
            schedulersProvider = get(),
            telegramApi = get(),
        )
    }

    // The deep link parameters may be null; RxEventBus, like the helpers and interactor, comes
    // from the container.
    factory { (deepLinkParams: DeepLinkParams.ToDoParams?) ->
        ToDoRootPresenter(
            deepLinkParams = deepLinkParams,
            hintsPreferenceHelper = get(),
            resourceManager = get(),
            schedulersProvider = get(),
            toDoInteractor = get(),
            toDoPreferenceHelper = get(),
            rxEventBus = get(),
        )
    }

    // The folder is required and goes in first by position; the rest are resolved, including
    // RxEventBus.
    factory { (folder: ToDoFolder) ->
        ToDoFolderWithTasksPresenter(
            folder,
            schedulersProvider = get(),
            toDoInteractor = get(),
            resourceManager = get(),
            toDoPreferenceHelper = get(),
            rxEventBus = get(),
        )
    }

    // Nullable task options become createTaskOptions as given.
    factory { (options: CreateTaskOptions?) ->
        ToDoScheduleOptionsPresenter(
            createTaskOptions = options,
            resourceManager = get(),
        )
    }

    // Six positional values are read by index and class: Int, Long, Long, String, Int, Source. For
    // example, passing 42 at index 1 boxes an Int, which is not a Long, so resolution fails; the
    // caller must pass 42L. Nothing checks this at compile time.
    factory { params ->
        ChatHistoryExportPresenter(
            params.elementAt(0, Int::class),
            params.elementAt(1, Long::class),
            params.elementAt(2, Long::class),
            params.elementAt(3, String::class),
            params.elementAt(4, Int::class),
            params.elementAt(5, AnalyticsEvent.ChatHistoryExport.Source::class),
            resourceManager = get(),
            telegramApi = get(),
            schedulersProvider = get(),
        )
    }

    factory {
        // Needs only the resource manager and no caller parameters.
        ChatHistoryExportProgressPresenter(
            resourceManager = get(),
        )
    }

    // Five positional values are read by index: Int, Long, String, Int, Boolean. Unlike the export
    // factory, a String follows the single Long, so a caller reusing the export order breaks here.
    factory { params ->
        DeleteOwnMessagesPresenter(
            params.elementAt(0, Int::class),
            params.elementAt(1, Long::class),
            params.elementAt(2, String::class),
            params.elementAt(3, Int::class),
            params.elementAt(4, Boolean::class),
            resourceManager = get(),
            telegramApi = get(),
            schedulersProvider = get(),
        )
    }

    // Three values are taken by position: the source, the recommended smart folders, then the
    // folders, as ToDoFoldersSettingsFragment passes them.
    factory { (source: AnalyticsEvent.TodoFoldersOpened.Companion.TodoFoldersOpenedSource, recommendedFolders: List<SmartFolder>, folders: List<ToDoFolder>) ->
        ToDoFoldersSettingsPresenter(
            source = source,
            recommendedFolders = recommendedFolders,
            folders = folders,
            toDoInteractor = get(),
            resourceManager = get(),
            schedulersProvider = get(),
        )
    }

    // Reads the mode first and the folder second, the reverse of the named constructor order; the
    // mode becomes source, and a null folder is accepted.
    factory { (mode: AnalyticsEvent.TodoFolderCreated.Companion.TodoFolderCreatedSource, folder: ToDoFolder?) ->
        ToDoFolderPresenter(
            folder = folder,
            source = mode,
            toDoInteractor = get(),
            resourceManager = get(),
            schedulersProvider = get(),
        )
    }

    factory {
        // Takes no parameters; the schedulers, to-do interactor and resources are resolved by
        // type.
        ToDoFolderPickerPresenter(
            schedulersProvider = get(),
            toDoInteractor = get(),
            resourceManager = get(),
        )
    }

    // The changeTab flag is the only positional parameter; billing and credits dependencies are
    // resolved.
    factory { (changeTab: Boolean) ->
        AiCreditsPurchasePresenter(
            changeTab,
            billingManager = get(),
            aiCreditsInteractor = get(),
            resourceManager = get(),
            schedulersProvider = get(),
        )
    }

    // The isFromSettings flag goes in first by position; the preference helper, resources and
    // schedulers come from the container.
    factory { (isFromSettings: Boolean) ->
        BookmarksIntroPresenter(
            isFromSettings,
            preferenceHelper = get(),
            resourceManager = get(),
            schedulersProvider = get(),
        )
    }

    // style is the only parameter the caller passes, even though it is written last among the
    // named arguments.
    factory { (style: TextToSpeechStyle) ->
        TextToSpeechStyleSettingsPresenter(
            resourceManager = get(),
            schedulersProvider = get(),
            textToSpeechInteractor = get(),
            textToSpeechPreferenceHelper = get(),
            style = style,
        )
    }

    // The source is the single caller parameter; the four text-to-speech dependencies match the
    // style settings factory above.
    factory { (source: AnalyticsEvent.TTSSettingsOpened.Source) ->
        TextToSpeechSettingsPresenter(
            resourceManager = get(),
            schedulersProvider = get(),
            textToSpeechInteractor = get(),
            textToSpeechPreferenceHelper = get(),
            source = source,
        )
    }
}
