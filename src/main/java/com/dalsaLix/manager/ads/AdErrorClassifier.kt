/*
 * Sorts ad load failures into AdErrorClass values, by provider error code for CAS and by error
 * status for the app's own ads.
 */
package com.dalsaLix.manager.ads

import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.model.error.IErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.AdvertisementErrorStatus
import com.dalsaLix.storage.data.network.model.error.firebase.ErrorStatus
import com.dalsaLix.storage.domain.model.advertisement.AdErrorClass
import com.dalsaLix.storage.domain.model.advertisement.AdsProvider

object AdErrorClassifier {

    fun forProvider(provider: AdsProvider?, errorNumber: Int?): AdErrorClass = when (provider) {
        // Only CAS codes are mapped; any other or null provider gives UNKNOWN without reading the
        // code.
        AdsProvider.AdsProviderCas -> forCas(errorNumber)
        else -> AdErrorClass.UNKNOWN
    }

    fun forOwn(status: IErrorStatus?): AdErrorClass = when (status) {
        // A null or unlisted status falls to BACKEND, not UNKNOWN.
        AdvertisementErrorStatus.ERR_NO_ADS_AVAILABLE -> AdErrorClass.NO_FILL
        ApiErrorHandler.ErrorStatus.NO_CONNECTION -> AdErrorClass.NETWORK
        ErrorStatus.UNAUTHORIZED -> AdErrorClass.AUTH
        else -> AdErrorClass.BACKEND
    }

    // Maps CAS error codes to ad error classes
    fun forCas(errorNumber: Int?): AdErrorClass = when (errorNumber) {
        // A null or unlisted code gives UNKNOWN.
        3 -> AdErrorClass.NO_FILL
        9 -> AdErrorClass.NETWORK
        10, 7, 1 -> AdErrorClass.CONFIG
        0 -> AdErrorClass.BACKEND
        else -> AdErrorClass.UNKNOWN
    }

    /**
     * True only when the provider is CAS and the code is 13, a code that forCas maps to UNKNOWN.
     */
    fun isAppNotForeground(provider: AdsProvider?, errorNumber: Int?): Boolean =
        provider == AdsProvider.AdsProviderCas && errorNumber == 13
}
