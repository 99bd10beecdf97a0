/*
 * Serializable request body with no properties, so an instance encodes as an empty object.
 */
package com.dalsaLix.storage.data.network.model.request.shop

import kotlinx.serialization.Serializable

@Serializable
class GetOffersRequest
