/*
 * Registers Koin factories for RecyclerView item providers and for the six list adapters built
 * from them. Adapters pull their providers with typed get calls, so a provider class used by
 * several adapters is declared once. For example, GlobalStateProvider serves the mini-app, recent
 * mini-app and to-do adapters. Nothing is built until an adapter is requested, so a missing
 * dependency only shows up then and not when the module loads.
 */
package com.dalsaLix.di.module

import com.dalsaLix.ui.adapter.FiltersRecycleAdapter
import com.dalsaLix.ui.adapter.provider.ExcludedChatProvider
import com.dalsaLix.ui.adapter.provider.FeatureEnabledToggleProvider
import com.dalsaLix.ui.adapter.provider.GlobalStateProvider
import com.dalsaLix.ui.adapter.provider.HeaderProvider
import com.dalsaLix.ui.adapter.provider.HeaderWithCounterProvider
import com.dalsaLix.ui.adapter.provider.MessagesFilterActionProvider
import com.dalsaLix.ui.adapter.provider.MessagesFilterNameProvider
import com.dalsaLix.ui.adapter.provider.MessagesFilterProvider
import com.dalsaLix.ui.adapter.provider.MessagesFilterWordProvider
import com.dalsaLix.ui.adapter.provider.MiniAppPinnedProvider
import com.dalsaLix.ui.adapter.provider.MiniAppPlaceholderProvider
import com.dalsaLix.ui.adapter.provider.MiniAppProvider
import com.dalsaLix.ui.adapter.provider.MiniAppRecentProvider
import com.dalsaLix.ui.adapter.provider.RedTextActionProvider
import com.dalsaLix.ui.adapter.provider.SectionDescriptionProvider
import com.dalsaLix.ui.adapter.provider.SectionSpaceProvider
import com.dalsaLix.ui.adapter.provider.SimpleAnimatedHeaderProvider
import com.dalsaLix.ui.adapter.provider.SuggestedMessagesFilterProvider
import com.dalsaLix.ui.adapter.provider.ToDoItemPlaceholderProvider
import com.dalsaLix.ui.adapter.provider.ToDoItemProvider
import com.dalsaLix.ui.messages_filter.adapter.MessagesFiltersRecycleAdapter
import com.dalsaLix.ui.messages_filter.details.adapter.MessagesFilterDetailsRecycleAdapter
import com.dalsaLix.ui.mini_apps.all.adapter.MiniAppsRecentRecycleAdapter
import com.dalsaLix.ui.mini_apps.all.adapter.MiniAppsRecycleAdapter
import com.dalsaLix.ui.todo.folder.adapter.ToDoTasksRecycleAdapter

import org.koin.dsl.module

val presentationAdapterModule = module {

    // The item providers; each adapter gets its own instances.
    factory { SimpleAnimatedHeaderProvider() }
    factory { MessagesFilterActionProvider() }
    factory { MessagesFilterProvider() }
    factory { HeaderProvider() }
    factory { HeaderWithCounterProvider() }
    factory { SuggestedMessagesFilterProvider() }
    factory { SectionSpaceProvider() }
    factory { FeatureEnabledToggleProvider() }
    factory { ExcludedChatProvider() }
    factory { RedTextActionProvider() }
    factory { SectionDescriptionProvider() }
    factory { MessagesFilterWordProvider() }
    // This is one of three providers that ask for a resource manager. That binding has to come
    // from another loaded module, or Koin fails when an adapter needing this provider is created.
    factory { MessagesFilterNameProvider(resourceManager = get()) }
    factory { MiniAppPinnedProvider(resourceManager = get()) }
    factory { MiniAppProvider() }
    factory { MiniAppRecentProvider() }
    factory { MiniAppPlaceholderProvider() }
    factory { GlobalStateProvider() }
    factory { ToDoItemProvider(resourceManager = get()) }
    factory { ToDoItemPlaceholderProvider() }

    // Built from seven providers. MessagesFilterActionProvider, HeaderProvider,
    // HeaderWithCounterProvider and SectionSpaceProvider are also requested by the details adapter
    // below.
    factory {
        MessagesFiltersRecycleAdapter(
            get<SimpleAnimatedHeaderProvider>(),
            get<MessagesFilterActionProvider>(),
            get<MessagesFilterProvider>(),
            get<HeaderProvider>(),
            get<HeaderWithCounterProvider>(),
            get<SuggestedMessagesFilterProvider>(),
            get<SectionSpaceProvider>()
        )
    }

    // Uses ten providers, the largest set here. Through MessagesFilterNameProvider, creating this
    // adapter also needs the resource manager binding.
    factory {
        MessagesFilterDetailsRecycleAdapter(
            get<FeatureEnabledToggleProvider>(),
            get<ExcludedChatProvider>(),
            get<MessagesFilterActionProvider>(),
            get<HeaderProvider>(),
            get<HeaderWithCounterProvider>(),
            get<RedTextActionProvider>(),
            get<SectionDescriptionProvider>(),
            get<SectionSpaceProvider>(),
            get<MessagesFilterWordProvider>(),
            get<MessagesFilterNameProvider>()
        )
    }

    // MiniAppPinnedProvider pulls in the resource manager, so this adapter cannot be built without
    // that binding.
    factory {
        MiniAppsRecycleAdapter(
            get<MiniAppPinnedProvider>(),
            get<MiniAppProvider>(),
            get<GlobalStateProvider>(),
            get<MiniAppPlaceholderProvider>()
        )
    }

    // Shares GlobalStateProvider and MiniAppPlaceholderProvider with the full mini-app adapter. In
    // place of the pinned and regular item providers it uses MiniAppRecentProvider.
    factory {
        MiniAppsRecentRecycleAdapter(
            get<MiniAppRecentProvider>(),
            get<GlobalStateProvider>(),
            get<MiniAppPlaceholderProvider>(),
        )
    }

    factory {
        ToDoTasksRecycleAdapter(
            get<GlobalStateProvider>(),
            get<ToDoItemProvider>(),
            get<ToDoItemPlaceholderProvider>()
        )
    }

    // Takes no providers, so it resolves without using any binding above.
    factory {
        FiltersRecycleAdapter()
    }

}
