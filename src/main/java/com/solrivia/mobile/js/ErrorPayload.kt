package com.solrivia.mobile.js

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The bridge's reply for a failed call: `{"error": "..."}`. */
fun errorPayload(error: String?): String =
    buildJsonObject { put("error", error ?: "unknown error") }.toString()
