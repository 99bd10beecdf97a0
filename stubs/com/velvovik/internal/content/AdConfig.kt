// Stand-in for the CAS mediation SDK's AdConfig, written from its callers (the bid sources): a
// bidding network's settings for a CAS ID, its app id and parameters.
package com.velvovik.internal.content

import com.velvovik.internal.main.ConfigParameters

class AdConfig(val appId: String, private val parameters: ConfigParameters) {
    fun getParameter(key: String): Any? = parameters.getParameter(key)
}
