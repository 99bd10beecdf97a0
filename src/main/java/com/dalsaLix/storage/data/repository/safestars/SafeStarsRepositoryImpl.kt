/*
 * Fetches shop offers, subscriptions and a purchase redirect from ShopApi and turns each reply
 * into a domain Result. Each method follows the same pipeline: the JSON payload is decoded with
 * JsonHelper.globalJson only when isSuccess is true, and the decoded model is mapped to its domain
 * type. If there is no decoded model, the raw response goes to firebaseErrorHandler. Throwables
 * emitted by the upstream Observable are converted by errorHandler in onErrorReturn, so
 * subscribers receive an error Result instead of an error signal.
 */
package com.dalsaLix.storage.data.repository.safestars

import com.dalsaLix.storage.data.mapper.shop.mapToApi
import com.dalsaLix.storage.data.mapper.shop.mapToDomain
import com.dalsaLix.storage.data.network.api.own.ShopApi
import com.dalsaLix.storage.data.network.handlers.impl.ApiErrorHandler
import com.dalsaLix.storage.data.network.handlers.impl.FirebaseFunctionsErrorHandler
import com.dalsaLix.storage.data.network.model.request.shop.GetOffersRequest
import com.dalsaLix.storage.data.network.model.request.shop.GetShopUrlRequest
import com.dalsaLix.storage.data.network.model.request.shop.GetSubscriptionsRequest
import com.dalsaLix.storage.data.network.model.response.shop.GetShopUrlResponse
import com.dalsaLix.storage.data.network.model.response.shop.GetSubscriptionsResponse
import com.dalsaLix.storage.data.network.model.response.shop.ShopOfferResponse
import com.dalsaLix.storage.data.utils.serialization.JsonHelper
import com.dalsaLix.storage.domain.model.Result
import com.dalsaLix.storage.domain.model.safestars.SafeStarsBuyParams
import com.dalsaLix.storage.domain.model.safestars.ShopOffer
import com.dalsaLix.storage.domain.model.safestars.ShopRedirect
import com.dalsaLix.storage.domain.model.safestars.ShopSubscription
import com.dalsaLix.storage.domain.repository.safestars.SafeStarsRepository
import com.dalsaLix.storage.domain.utils.extensions.timberErr
import io.reactivex.Observable
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * The two handlers split failures: firebaseErrorHandler gets responses that arrived but were
 * unsuccessful or undecodable, while errorHandler gets throwables from the stream.
 */
class SafeStarsRepositoryImpl(
    private val shopApi: ShopApi,
    private val errorHandler: ApiErrorHandler,
    private val firebaseErrorHandler: FirebaseFunctionsErrorHandler,
) : SafeStarsRepository {

    companion object {
        /**
         * Sent as the method field of every shop URL request built in resolveBuyRedirect.
         */
        const val CHANNEL = "miniapp"
    }

    override fun getOffers(): Observable<Result<List<ShopOffer>>> =
        shopApi.getOffers(GetOffersRequest())
            .map { response ->
                // Payload is only decoded for successful responses; decoding failures are logged and treated as errors
                val result = try {
                    if (response.isSuccess) {
                        response.payload?.let {
                            // The target type is nullable, so a JSON null payload decodes to null
                            // and falls through to the error branch instead of becoming an empty
                            // success.
                            JsonHelper.globalJson.decodeFromJsonElement<List<ShopOfferResponse>?>(it)
                        }
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    // The exception is logged and swallowed here, so a malformed payload reaches
                    // the caller only as a firebaseErrorHandler error.
                    e.timberErr()
                    null
                }
                // Three cases land in the else branch: a non-success response, a success with no
                // payload, or a decode failure.
                if (result != null) {
                    // mapNotNull drops offers whose mapping returns null, so three decoded offers
                    // with one unmappable yield a success of two; an empty list is still a
                    // success.
                    Result.success(
                        result.mapNotNull { it.mapToDomain() }
                    )
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn {
                // Covers errors emitted by shopApi and exceptions thrown inside map, such as a
                // throwing mapToDomain.
                Result.error(errorHandler.handleError(error = it))
            }

    /**
     * Same flow as getOffers, except the payload is one GetSubscriptionsResponse object whose
     * mapToDomain produces the whole list.
     */
    override fun getSubscriptions(): Observable<Result<List<ShopSubscription>>> {
        return shopApi.getSubscriptions(GetSubscriptionsRequest())
            .map { response ->
                val result = try {
                    if (response.isSuccess) {
                        response.payload?.let {
                            JsonHelper.globalJson.decodeFromJsonElement<GetSubscriptionsResponse?>(it)
                        }
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    e.timberErr()
                    null
                }
                // A decoded but empty subscriptions object still counts as success here.
                if (result != null) {
                    Result.success(
                        result.mapToDomain()
                    )
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn {
                Result.error(errorHandler.handleError(error = it))
            }

    }

    /**
     * Builds the request from params, converting product and source to their API forms and fixing
     * method to CHANNEL.
     */
    override fun resolveBuyRedirect(params: SafeStarsBuyParams): Observable<Result<ShopRedirect>> =
        shopApi.getShopUrl(
            GetShopUrlRequest(
                product = params.product.mapToApi(),
                username = params.username,
                method = CHANNEL,
                gift = params.gift,
                amount = params.amount,
                months = params.months,
                source = params.source.mapToApi(),
            )
        )
            .map { response ->
                val result = try {
                    if (response.isSuccess) {
                        response.payload?.let {
                            JsonHelper.globalJson.decodeFromJsonElement<GetShopUrlResponse?>(it)
                        }
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    e.timberErr()
                    null
                }
                if (result != null) {
                    // On success the decoded shop URL response is mapped into a ShopRedirect.
                    Result.success(result.mapToDomain())
                } else {
                    Result.error(firebaseErrorHandler.handleError(response))
                }
            }
            .onErrorReturn {
                // As in the other methods, transport or mapping throwables become an error Result
                // here.
                Result.error(errorHandler.handleError(error = it))
            }
}
