package com.dalsaLix.di

import com.dalsaLix.billing.data.di.billingModule
import com.dalsaLix.storage.data.di.dataModules
import com.dalsaLix.storage.domain.di.getDomainModules
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.parameter.parametersOf
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.telegram.ui.LaunchActivity

/** The app starts Koin with the modules its configuration names; each data, domain and billing definition resolves there. */
@RunWith(RobolectricTestRunner::class)
class KoinModulesTest {

    @Test
    fun theAppsKoinResolvesEveryDataDomainAndBillingDefinition() {
        // The window opens once the screen modules have loaded in the background.
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        val koin = GlobalContext.get()

        val definitions = (dataModules + getDomainModules() + billingModule)
            .flatMap { module -> module.mappings.values.map { it.beanDefinition } }
            .distinct()
        // The scoped preference factories take the account's user id; the other definitions ignore it.
        val failures = definitions.mapNotNull { definition ->
            runCatching { koin.get<Any>(definition.primaryType, definition.qualifier) { parametersOf(1L) } }
                .exceptionOrNull()
                ?.let { "${definition.primaryType.simpleName} ${definition.qualifier ?: ""}: $it" }
        }

        assertEquals(emptyList<String>(), failures)
    }
}
