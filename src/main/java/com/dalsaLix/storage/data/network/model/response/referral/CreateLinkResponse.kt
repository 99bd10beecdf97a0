/*
 * Serializable holder for one required link string; decoding fails if it is absent.
 */
package com.dalsaLix.storage.data.network.model.response.referral

import kotlinx.serialization.Serializable

@Serializable
class CreateLinkResponse(val link: String)
