package com.dalsaLix.storage.data.network.utils

import kotlin.random.Random

/** A browser User-Agent for the translation service, picked once per app run from a few common ones. */
class UserAgentRandomizer {
    val googleTranslateUserAgent: String = USER_AGENTS[Random.nextInt(USER_AGENTS.size)]

    private companion object {
        val USER_AGENTS = listOf(
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Safari/537.36",
            "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.0 Safari/605.1.15",
            "Mozilla/5.0 (X11; Linux x86_64; rv:121.0) Gecko/20100101 Firefox/121.0",
            "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36",
        )
    }
}
