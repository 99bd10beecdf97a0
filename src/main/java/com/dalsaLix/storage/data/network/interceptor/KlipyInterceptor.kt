/*
 * Rewrites each outgoing OkHttp request before passing it on. GET requests get OS, hardware and
 * advertising-id query parameters appended, and then every request gets its User-Agent header set
 * from the provider, or removed. Both providers are resolved lazily through Koin on first use.
 */
package com.dalsaLix.storage.data.network.interceptor

import android.os.Build
import com.dalsaLix.storage.data.utils.system.AdIdProvider
import com.dalsaLix.storage.data.utils.system.UserAgentProvider
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class KlipyInterceptor : Interceptor, KoinComponent {

    private val adIdProvider: AdIdProvider by inject()
    private val userAgentProvider: UserAgentProvider by inject()

    override fun intercept(chain: Interceptor.Chain): Response {
        var mainRequest: Request = chain.request()
        val userAgentString = userAgentProvider.getUserAgent()

        if (mainRequest.method == "GET") {
            // GET requests carry device and advertising id details as query parameters
            val newUrl = mainRequest.url.newBuilder().addQueryParameter("ad-os", "android")
                .addQueryParameter("ad-osv", Build.VERSION.RELEASE).addQueryParameter("ad-hwv", Build.HARDWARE)
                .addQueryParameter("ad-make", Build.MANUFACTURER).addQueryParameter("ad-model", Build.MODEL)
                .addQueryParameter("ad-ifa", adIdProvider.getAdId())
                .build()

            // Only the URL changes here; the method, headers and body carry over into the rebuilt
            // request.
            mainRequest = mainRequest.newBuilder().url(newUrl).build()
        }

        val builder: Request.Builder = mainRequest.newBuilder()
        if (userAgentString != null) {
            builder.header("User-Agent", userAgentString)
        } else {
            // A null user agent strips any User-Agent the caller had set rather than leaving it in
            // place.
            builder.removeHeader("User-Agent")
        }

        return chain.proceed(builder.build())
    }
}
