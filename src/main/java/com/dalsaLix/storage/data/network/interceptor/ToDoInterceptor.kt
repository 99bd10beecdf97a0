package com.dalsaLix.storage.data.network.interceptor

import com.dalsaLix.storage.data.network.handlers.ToDoTokenManager
import com.dalsaLix.storage.domain.gateway.TelegramGateway
import com.dalsaLix.storage.domain.storage.ForkPremiumPreferenceHelper
import okhttp3.Interceptor
import okhttp3.Response
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ToDoInterceptor : Interceptor, KoinComponent {

    private val telegramGateway: TelegramGateway by inject()
    private val forkPremiumHelper: ForkPremiumPreferenceHelper by inject()

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val isIssueSyncToken = originalRequest.url.encodedPath.endsWith("todo/issueSyncToken")

        // addHeader appends rather than replaces, so any same-named headers already on the request
        // stay alongside these.
        val requestBuilder = originalRequest.newBuilder()
            .addHeader("x-uid", telegramGateway.getSelectedAccountId().toString())
            .addHeader("x-device-id", telegramGateway.getExtendedDeviceId())

        if (!isIssueSyncToken && !forkPremiumHelper.isPremium) {
            val token = ToDoTokenManager.readSyncToken()
            // An empty stored token means the request goes out with no x-sync-token header at all.
            if (token.isNotEmpty()) {
                requestBuilder.addHeader("x-sync-token", token)
            }
        }

        return chain.proceed(requestBuilder.build())
    }
}
