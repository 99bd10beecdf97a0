/*
 * Report request body whose uuid property is serialized under the name customer_id, alongside a
 * free-text reason.
 */
package com.dalsaLix.storage.data.network.model.request.klipy

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class SendReportRequest(
    @SerialName("customer_id")
    private val uuid: String,
    private val reason: String
)
