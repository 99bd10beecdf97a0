/*
 * Fixed build constants for this SDK: version string, target platform, script environment name and
 * the two bundle base URLs.
 */
package com.solrivia.mobile

object BuildKonfig {
    val VERSION: String = "3.0.2"
    val PLATFORM: String = "android"
    val JS_ENV: String = "prod"
    val BUNDLE_URL: String = "https://sdk.vendor.example"
    val BUNDLE_URL_DEV: String = "https://sdk.vendor.example"
}
