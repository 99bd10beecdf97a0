package com.dalsaLix.storage.common

import com.dalsaLix.storage.data.manager.common.EnvironmentManager
import com.dalsaLix.storage.domain.model.todo.ToDoSortOption
import com.dalsaLix.storage.domain.storage.AppConfigPreferenceHelper
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Built-in settings of the app. The backend's address is a setting: the system property
 * "app.api.url", by default a server on this machine.
 */
object AppConfiguration {

    object Api {
        private const val API_URL_PROPERTY = "app.api.url"
        private const val DEFAULT_API_URL = "http://127.0.0.1:8080/"

        private val baseUrl: String
            get() = System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL)!!.let { if (it.endsWith("/")) it else "$it/" }

        val mainApiBaseUrl: String get() = "${baseUrl}api/"
        val appUpdateApiBaseUrl: String get() = "${baseUrl}app-update/"
        val miniAppsApiUrl: String get() = "${baseUrl}mini-apps/"
        val configApiUrl: String get() = "${baseUrl}config/"
        val newsApiUrl: String get() = "${baseUrl}news/"
        val premiumApiBaseUrl: String get() = "${baseUrl}premium-media/"

        /** Keys of the translation service; none is built in, the service's own setting gives them. */
        val googleTranslateApiKey: String get() = System.getProperty("app.translate.key", "")!!
        val googleTranslateHtmlApiKey: String get() = System.getProperty("app.translate.html.key", "")!!

        val host: String get() = java.net.URI(baseUrl).host.orEmpty()

        /**
         * An outside service's address, "<host>/<path>", as served by the backend's address: the
         * system property "app.outside.url", by default "<app.api.url>ext/", then the host and path.
         */
        fun outsideUrl(hostAndPath: String): String =
            System.getProperty("app.outside.url", "${baseUrl}ext/")!!.let { if (it.endsWith("/")) it else "$it/" } + hostAndPath
    }

    object Bots : KoinComponent {
        private val appConfigPreferenceHelper: AppConfigPreferenceHelper by inject()

        @get:JvmName("premiumBotUsernameValue")
        val premiumBotUsername: String
            get() = appConfigPreferenceHelper.premiumBotUsername

        fun getPremiumBotUsername(): String = premiumBotUsername

        val authBotUsername: String
            get() = appConfigPreferenceHelper.authBotUsername

        /** Bots whose star payments are let through without the balance check: the remote config's whitelisted_bot_ids. */
        fun getWhitelistedBotIds(): Set<Long> = appConfigPreferenceHelper.whitelistedBotIds.toSet()

        object Premium {
            val restrictedUserIds: List<Long> = emptyList()
        }
    }

    object Ads {
        val FORCE_HIDE_CONSENT_DIALOG_COUNTRIES: List<String> = emptyList()
        val FORCE_HIDE_CONSENT_DIALOG_LANGUAGES: List<String> = emptyList()
    }

    object AdsPlatform {
        fun getBotUsername(): String =
            if (EnvironmentManager.isProductionActive()) "acme_pay_helper" else "acme_pay_test_helper"

        fun getAppLink(): String = "https://t.me/${getBotUsername()}/app?startapp=ref_android"
    }

    object ToDo {
        val DEFAULT_SORT_OPTION: ToDoSortOption = ToDoSortOption.CUSTOM
    }

    object DailyCheckIn {
        /** Days the daily check-in stays hidden after the user has ticked "don't show" n times. */
        val SKIP_DAYS_BY_DISMISSAL_COUNT: Map<Int, Long> = mapOf(1 to 1L, 2 to 3L, 3 to 7L)
    }

    object StableConnection {
        val ELIGBLE_COUNTRIES: List<String> = emptyList()
    }

    object NodeRecords {
        /**
         * Public keys (hex) that node records must be signed with; remote config may replace them.
         * They come from the setting "app.node.signing.keys" (comma-separated), none unless set.
         */
        val NODE_SIGNING_KEYS: List<String>
            get() = System.getProperty("app.node.signing.keys", "")!!.split(',').filter { it.isNotEmpty() }
    }

    object DeepLink {
        val LINK_HOSTS_PRODUCTION: Set<String> get() = setOf(Api.host)
        val LINK_HOSTS_STAGE: Set<String> get() = setOf(Api.host)
        val TELEGRAM_LINK_HOSTS: Set<String> = setOf("t.me", "telegram.me", "telegram.dog")
    }

    object Billing {
        fun getPlayStoreSubscriptionUrl(productId: String): String =
            "https://play.google.com/store/account/subscriptions?sku=$productId"
    }
}
