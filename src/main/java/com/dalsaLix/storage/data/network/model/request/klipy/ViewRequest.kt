/*
 * View request body holding only uuid, which is serialized under the name customer_id.
 */
package com.dalsaLix.storage.data.network.model.request.klipy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class ViewRequest(
    @SerialName("customer_id")
    private val uuid: String
)
