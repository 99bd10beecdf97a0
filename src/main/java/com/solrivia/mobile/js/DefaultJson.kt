package com.solrivia.mobile.js

import kotlinx.serialization.json.Json

/** The JSON settings of the bridge: unknown keys from the bundle are skipped, defaults are written. */
val defaultJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}
