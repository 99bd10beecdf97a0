package com.dalsaLix.storage.data.network.api.own

/** The own backend's automatic translation; the network module provides it and no call is made through it yet. */
interface AutoTranslationApi
