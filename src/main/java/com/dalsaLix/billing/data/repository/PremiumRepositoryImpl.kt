/*
 * Implements the premium repository by calling PremiumApi endpoints and wrapping each outcome in a
 * Result. Every public method follows one pipeline: the API Observable emits an ApiBaseResponse,
 * the private decodeFromResponse extension turns its JSON payload into a response model, and a
 * non-null decode is mapped to a domain value in Result.success. A null decode becomes
 * Result.error built by firebaseErrorHandler from the same response. Failures raised inside the
 * stream are converted by onErrorReturn through errorHandler, so callers receive errors as Result
 * values instead of a terminated stream.
 */
package com.dalsaLix.billing.data.repository

import com.dalsaLix.billing.data.mapper.premium.mapToDomain
import com.dalsaLix.billing.data.network.api.PremiumApi
import com.dalsaLix.billing.data.network.model.request.CheckGiftRequest
import com.dalsaLix.billing.data.network.model.request.CheckPurchaseRequest
import com.dalsaLix.billing.data.network.model.request.ClaimDemoPremiumRequest
import com.dalsaLix.billing.data.network.model.request.ClaimDemoPremiumWebhookRequest
import com.dalsaLix.billing.data.network.model.request.PurchaseRequest
import com.dalsaLix.billing.data.network.model.request.UserSubscriptionStatusRequest
import com.dalsaLix.billing.data.network.model.response.CheckPurchaseResponse
import com.dalsaLix.billing.data.network.model.response.SubscriptionPurchaseOptionResponse
import com.dalsaLix.billing.data.network.model.response.SubscriptionPurchaseOptionsListResponse
import com.dalsaLix.billing.data.network.model.response.SubscriptionStatusResponse
import com.dalsaLix.billing.domain.model.premium.SubscriptionPurchaseOption
import com.dalsaLix.billing.domain.model.premium.SubscriptionPurchaseOptionsBundle
import com.dalsaLix.billing.domain.model.premium.SubscriptionStatus
import com.dalsaLix.billing.domain.repository.PremiumRepository
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.error.ErrorModel
import com.dalsaLix.storage.data.network.model.response.base.ApiBaseResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.premium.PremiumStatusTier
import com.dalsaLix.storage.domain.utils.extensions.timberErr

import io.reactivex.Observable

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Two error handlers split the failure cases: firebaseErrorHandler receives the ApiBaseResponse
 * when it was unsuccessful or undecodable, while errorHandler receives Throwables from the stream.
 * The injected json is only passed to mapToDomain; response payloads are decoded with
 * JsonHelper.globalJson.
 */
class PremiumRepositoryImpl(
    private val errorHandler: ApiErrorHandler,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
    private val json: Json,
    private val premiumApi: PremiumApi
) : PremiumRepository {
    
    /**
     * Returns main and lite options together in one bundle, both mapped from a single response.
     */
    override fun getPurchaseOptions(): Observable<Result<SubscriptionPurchaseOptionsBundle>> {
        return premiumApi.getPurchaseOptions()
            .map {
                // If decoding yields null, the whole bundle becomes an error; a partial bundle is
                // never emitted.
                JsonHelper.globalJson.decodeFromResponse<SubscriptionPurchaseOptionsListResponse>(it)?.let {
                    val mainOptions = it.options.map {
                        it.mapToDomain(json)
                    }
                    // A missing liteOptions field maps to an empty list, so the bundle's
                    // liteOptions list is never null.
                    val liteOptions = it.liteOptions.orEmpty().map {
                        it.mapToDomain(json)
                    }
                    Result.success(
                        SubscriptionPurchaseOptionsBundle(
                            mainOptions = mainOptions,
                            liteOptions = liteOptions
                        )
                    )
                } ?: Result.error(firebaseErrorHandler.handleError(it))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
    }
    
    /**
     * Same flow as getPurchaseOptions, but the payload holds a single option.
     */
    override fun getWelcomePurchaseOption(): Observable<Result<SubscriptionPurchaseOption>> {
        return premiumApi.getWelcomePurchaseOption()
            .map {
                JsonHelper.globalJson.decodeFromResponse<SubscriptionPurchaseOptionResponse>(it)?.let {
                    Result.success(it.mapToDomain(json))
                } ?: Result.error(firebaseErrorHandler.handleError(it))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
    }
    
    /**
     * Maps the full SubscriptionStatusResponse to the domain SubscriptionStatus for the current
     * user.
     */
    override fun getOwnSubscriptionStatus(): Observable<Result<SubscriptionStatus>> {
        return premiumApi.getOwnSubscriptionStatus()
            .map {
                JsonHelper.globalJson.decodeFromResponse<SubscriptionStatusResponse>(it)?.let {
                    Result.success(it.mapToDomain())
                } ?: Result.error(firebaseErrorHandler.handleError(it))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
    }
    
    /**
     * The Long id is sent as a string; only the response's active flag reaches the caller.
     */
    override fun getUserSubscriptionStatus(userId: Long): Observable<Result<Boolean>> {
        return premiumApi.getUserSubscriptionStatus(UserSubscriptionStatusRequest(userId.toString()))
            .map {
                JsonHelper.globalJson.decodeFromResponse<SubscriptionStatusResponse>(it)?.let {
                    Result.success(it.active)
                } ?: Result.error(firebaseErrorHandler.handleError(it))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
    }
    
    /**
     * Calls the same endpoint as getUserSubscriptionStatus but keeps only the tier from the mapped
     * status. Each call makes its own request, and results are not shared.
     */
    override fun getUserSubscriptionTier(userId: Long): Observable<Result<PremiumStatusTier>> {
        return premiumApi.getUserSubscriptionStatus(UserSubscriptionStatusRequest(userId.toString()))
            .map {
                JsonHelper.globalJson.decodeFromResponse<SubscriptionStatusResponse>(it)?.let {
                    Result.success(it.mapToDomain().tier)
                } ?: Result.error(firebaseErrorHandler.handleError(it))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
    }
    
    /**
     * The purchase token is sent as transactionId. A decoded response with success=false is
     * reported as an error, not as a successful Unit.
     */
    override fun sendPurchase(token: String, productId: String): Observable<Result<Unit>> {
        return premiumApi.sendPurchase(
            CheckPurchaseRequest(
                purchase = PurchaseRequest(
                    transactionId = token,
                    productId = productId
                )
            )
        ).map {
                // Inside this let, it still refers to the outer ApiBaseResponse, so the code in
                // the error message is the envelope's code, not a field of the decoded response.
                JsonHelper.globalJson.decodeFromResponse<CheckPurchaseResponse>(it)?.let { response ->
                    if (response.success) Result.success(Unit)
                    else Result.error(ErrorModel(
                        ApiErrorHandler.ErrorStatus.BAD_RESPONSE,
                        IllegalStateException("submitSubscription returned success=false | code: ${it.code}")
                    ))
                } ?: Result.error(firebaseErrorHandler.handleError(it))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
    }
    
    /**
     * Unlike sendPurchase, a decoded response with success=false is returned as
     * Result.success(false), so callers must check the Boolean.
     */
    override fun sendGift(userId: Long, token: String, productId: String): Observable<Result<Boolean>> {
        return premiumApi.sendGift(
            CheckGiftRequest(
                userId = userId.toString(),
                purchase = PurchaseRequest(
                    transactionId = token,
                    productId = productId
                )
            )
        )
            .map {
                JsonHelper.globalJson.decodeFromResponse<CheckPurchaseResponse>(it)?.let {
                    Result.success(it.success)
                } ?: Result.error(firebaseErrorHandler.handleError(it))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
    }
    
    /**
     * Reuses CheckPurchaseResponse and passes its success flag through unchanged.
     */
    override fun initiateRefund(): Observable<Result<Boolean>> {
        return premiumApi.initiateRefund()
            .map {
                JsonHelper.globalJson.decodeFromResponse<CheckPurchaseResponse>(it)?.let {
                    Result.success(it.success)
                } ?: Result.error(firebaseErrorHandler.handleError(it))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
    }

    /**
     * adsProvider is sent as referralId.
     */
    override fun claimDemoPremium(adsProvider: String, userId: Long): Observable<Result<Unit>> {
        return premiumApi.claimDemoPremium(ClaimDemoPremiumRequest(
            referralId = adsProvider,
            userId = userId
        ))
            .map {
                // The payload is decoded only as a JsonObject to confirm that a JSON object came
                // back, and its content is discarded. A payload that is not an object throws
                // inside decodeFromResponse, which returns null, so the error path is taken.
                JsonHelper.globalJson.decodeFromResponse<JsonObject>(it)?.let {
                    Result.success(Unit)
                } ?: Result.error(firebaseErrorHandler.handleError(it))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
    }
    
    /**
     * adsProvider is sent in the request's value field, and the temporary id is passed through as
     * a string.
     */
    override fun claimDemoPremiumWebhook(adsProvider: String, temporaryUserId: String, customData: String): Observable<Result<Unit>> {
        return premiumApi.claimDemoPremiumWebhook(
            ClaimDemoPremiumWebhookRequest(
            value = adsProvider,
            temporaryUserId = temporaryUserId,
            customData = customData
        )
        )
            .map {
                JsonHelper.globalJson.decodeFromResponse<JsonObject>(it)?.let {
                    Result.success(Unit)
                } ?: Result.error(firebaseErrorHandler.handleError(it))
            }
            .onErrorReturn { Result.error(errorHandler.handleError(it)) }
    }

    // Decodes the payload of a successful response; yields null when the call failed,
    // the payload is missing or it cannot be parsed.
    private inline fun <reified T> Json.decodeFromResponse(response: ApiBaseResponse<*>): T? =
        try {
            // An unsuccessful response skips decoding entirely.
            if (response.isSuccess) {
                // The target type is nullable, so an explicit JSON null payload also gives null
                // instead of throwing.
                response.payload?.let { decodeFromJsonElement<T?>(it) }
            } else {
                null
            }
        } catch (e: Exception) {
            // The exception is logged and swallowed, so the caller takes its firebaseErrorHandler
            // branch and does not go through onErrorReturn.
            e.timberErr()
            null
        }

}
